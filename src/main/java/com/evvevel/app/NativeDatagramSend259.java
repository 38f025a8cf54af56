/*
 * Sends datagrams for NativeSendResourceGate through a native call on a duplicated socket
 * descriptor, counting attempts, accepted sends and failures in atomic counters. send can report
 * wall and thread-CPU time for each call to a FrameTiming, and close closes the duplicated
 * descriptor. As shown, prepare returns false and both constructors throw IOException.
 */
package com.evvevel.app;

import android.os.Debug;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

final class NativeDatagramSend259 implements NativeSendResourceGate.Backend {
    private static boolean loaded, loadAttempted;
    /**
     * Atomic, so other threads can read the counts while send runs.
     */
    final AtomicLong attempts = new AtomicLong(), accepted = new AtomicLong(),
            failures = new AtomicLong();
    private ParcelFileDescriptor duplicate; private int family, ipv4, port;

    /**
     * Returns false on every call, under the class lock.
     */
    static boolean prepare() {
        synchronized (NativeDatagramSend259.class) {
            return false;
        }
    }
    /**
     * Delegates with requireSocketBinding set to false.
     */
    NativeDatagramSend259(ParcelFileDescriptor socket, InetSocketAddress destination,
                          InetSocketAddress local) throws IOException {
        this(socket, destination, local, false);
    }
    NativeDatagramSend259(ParcelFileDescriptor socket, InetSocketAddress destination,
                          InetSocketAddress local, boolean requireSocketBinding) throws IOException {
        throw new IOException("native destination or local socket unknown");
    }

    int socketFamily() { return family; }
    static int addressBits(Inet4Address address) {
        byte[] value = address.getAddress();
        return ((value[0] & 0xFF) << 24) | ((value[1] & 0xFF) << 16)
                | ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
    }
    /**
     * Maps a negative reading or any listed throwable to -1, so timing gets -1 rather than an
     * exception.
     */
    private static long cpu() {
        try { long value = Debug.threadCpuTimeNanos(); return value >= 0L ? value : -1L; }
        catch (RuntimeException | LinkageError | OutOfMemoryError ignored) { return -1L; }
    }
    /**
     * attempts always rises first, and failures rises in finally whenever sent is false. A short
     * write becomes an IOException, and runtime or linkage errors are wrapped as an
     * outcome-unknown IOException. A null timing skips both clock reads. Errors from the timing
     * callback are swallowed, so they cannot hide the send result.
     */
    @Override public void send(byte[] packet, PacketFanout.FrameTiming timing) throws IOException {
        attempts.incrementAndGet();
        long begin = timing == null ? 0L : System.nanoTime();
        long cpuBegin = timing == null ? 0L : cpu();
        boolean sent = false;
        try {
            int written = nativeSend(duplicate.getFd(), packet, ipv4, port, family);
            if (written != packet.length) throw new IOException("native socket non-success result=" + written);
            accepted.incrementAndGet(); sent = true;
        } catch (RuntimeException | LinkageError failure) {
            throw new IOException("native socket outcome unknown", failure);
        } finally {
            if (!sent) failures.incrementAndGet();
            if (timing != null) try { timing.platformCall(begin, System.nanoTime(),
                    cpuBegin, cpu(), sent, false, false); }
                    catch (RuntimeException | LinkageError | OutOfMemoryError
                            | AssertionError ignoredTiming) {}
        }
    }
    @Override public void close() throws IOException {
        duplicate.close();
    }
    private static native int nativeVersion();
    private static native int nativeProbe(int fileDescriptor, int expectedFamily, int expectedPort);
    private static native int nativeSend(int descriptor, byte[] packet, int destination,
                                         int port, int family);
}

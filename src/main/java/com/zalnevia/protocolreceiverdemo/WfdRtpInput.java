/*
 * Receives UDP datagrams from a single peer on its own thread and cuts out the payload range
 * reported by NativeProtocol. Copies of the payloads go into a queue capped at 2 MiB that drops
 * the oldest entries when full. Reader instances, which are media3 data sources, drain that queue
 * one packet at a time. The input's monitor guards the queue, the generation, failure and closed,
 * and notifyAll wakes both blocked readers and usesAvcDelimiters. restartAtLiveEdge or close bumps
 * the generation, which empties the queue and sends older readers to end of input.
 */
package com.zalnevia.protocolreceiverdemo;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Arrays;

final class WfdRtpInput implements AutoCloseable {
    private static final String TAG = "ProtocolDemo";
    private static final int MAX_BUFFER_BYTES = 2 * 1024 * 1024;
    private final DatagramSocket socket;
    private final InetAddress peer;
    private final ArrayDeque<byte[]> packets = new ArrayDeque<>();
    private final WfdAvcFraming framing = new WfdAvcFraming();
    /**
     * Incremented by restartAtLiveEdge; a Reader whose epoch differs from it returns end of input.
     */
    private long generation;
    private int bufferedBytes;
    private IOException failure;
    private boolean closed;
    /**
     * Counters are volatile so other threads can read them without the lock; consumed is updated
     * by readers under the lock.
     */
    volatile long received;
    volatile long videoPacketsStarted;
    volatile long discarded;
    volatile long consumed;

    WfdRtpInput(DatagramSocket socket, InetAddress peer) {
        this.socket = socket;
        this.peer = peer;
        // The receive thread starts in the constructor and runs until the socket is closed or
        // throws.
        Thread thread = new Thread(this::receive, "Muplex WFD RTP");
        thread.start();
    }

    private void receive() {
        byte[] buffer = new byte[65_535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        SparseIntArray pids = new SparseIntArray();
        try {
            while (!socket.isClosed()) {
                // receive shrinks the packet length to the last datagram's size, so it is reset to
                // the full buffer before each call.
                packet.setLength(buffer.length);
                socket.receive(packet);
                // Datagrams from any address other than peer are silently dropped.
                if (!peer.equals(packet.getAddress())) continue;
                // The result packs the payload start into the upper 16 bits and its end into the
                // lower 16, and 0 means skip: for example 0x000C0530 gives offset 12 and end 1328.
                int codedRange = NativeProtocol.wfdPayload(buffer, packet.getLength());
                if (codedRange == 0) continue;
                int offset = codedRange >>> 16;
                int end = codedRange & 0xffff;
                videoPacketsStarted += framing.inspect(buffer, offset, end);
                // A copy is queued because buffer is overwritten by the next receive.
                byte[] payload = Arrays.copyOfRange(buffer, offset, end);
                synchronized (this) {
                    if (closed) return;
                    // Oldest packets are evicted until the new one fits: with 2,097,000 bytes
                    // queued and a 1316-byte payload the total of 2,098,316 exceeds 2,097,152, so
                    // packets are removed and counted in discarded.
                    while (bufferedBytes + payload.length > MAX_BUFFER_BYTES) {
                        bufferedBytes -= packets.removeFirst().length;
                        discarded++;
                    }
                    packets.addLast(payload);
                    bufferedBytes += payload.length;
                    received++;
                    notifyAll();
                }
                if (received <= 256) {
                    // For the first 256 packets the payload is walked in 188-byte transport stream
                    // packets, and each 13-bit PID from bytes 1 and 2 is tallied for the log lines
                    // below.
                    for (int pid = offset; pid < end; pid += 188) {
                        int value = ((buffer[pid + 1] & 0x1f) << 8) | (buffer[pid + 2] & 0xff);
                        pids.put(value, pids.get(value) + 1);
                    }
                    if (received == 1) {
                        Log.i(TAG, "MIRACAST_RTP_FIRST payload_bytes=" + payload.length);
                    }
                    if (received == 1 || received == 16 || received == 256) {
                        Log.i(TAG, "MIRACAST_RTP_PACKETS " + received + " ts_pids=" + pids);
                    }
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                // An exception caused by close() closing the socket is not recorded, so readers
                // see end of input rather than an error after a normal shutdown.
                if (!closed) failure = e;
            }
        } finally {
            synchronized (this) {
                // Marking closed and notifying lets blocked readers wake and return end of input
                // or the stored failure.
                closed = true;
                notifyAll();
            }
        }
    }

    /**
     * Readers created before this call return end of input, so the consumer must call reader()
     * again to read from the packets that arrive next.
     */
    synchronized void restartAtLiveEdge() {
        generation++;
        packets.clear();
        bufferedBytes = 0;
        notifyAll();
    }

    synchronized Reader reader() {
        return new Reader(generation);
    }

    long videoGaps() {
        return framing.videoGaps;
    }

    synchronized boolean hasUnreadPackets() {
        return !packets.isEmpty();
    }

    synchronized boolean usesAvcDelimiters() {
        // Waits at most 150 ms for the framing check to decide; each packet's notifyAll wakes this
        // wait to check again.
        long deadline = SystemClock.elapsedRealtime() + 150L;
        while (!closed && framing.hasAud == null) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0L) break;
            try {
                wait(remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Missing evidence is treated the same way as "not AUD".
        boolean aud = Boolean.TRUE.equals(framing.hasAud);
        Log.i(TAG, "MIRACAST_AVC_FRAMING " + (aud ? "AUD" : "slice"));
        return aud;
    }

    @Override
    public synchronized void close() {
        // closed is set before the restart so the receive thread's IOException from socket.close
        // is not stored as a failure.
        closed = true;
        restartAtLiveEdge();
        socket.close();
    }

    final class Reader extends BaseDataSource {
        private final long epoch;
        private byte[] current;
        private int offset;
        private Uri uri;

        Reader(long epoch) {
            super(/* isNetwork= */ true);
            this.epoch = epoch;
        }

        @Override public long open(DataSpec dataSpec) {
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            transferStarted(dataSpec);
            return C.LENGTH_UNSET;
        }

        @Override public int read(byte[] target, int targetOffset, int length)
                throws IOException {
            // Packets remain queued until the first read, because open does not touch the queue.
            if (length == 0) return 0;
            // current holds a packet that was only partly copied: a 1316-byte packet read with
            // length 1000 returns 1000, and the next call returns the remaining 316 without taking
            // the lock.
            if (current == null) {
                synchronized (WfdRtpInput.this) {
                    while (!closed && epoch == generation && packets.isEmpty()) {
                        try {
                            WfdRtpInput.this.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }
                    // A generation change wins over a stored failure, and an empty queue after
                    // closing means end of input.
                    if (epoch != generation) return C.RESULT_END_OF_INPUT;
                    if (failure != null) throw failure;
                    if (packets.isEmpty()) return C.RESULT_END_OF_INPUT;
                    current = packets.removeFirst();
                    bufferedBytes -= current.length;
                    consumed++;
                    offset = 0;
                }
            }
            int read = Math.min(length, current.length - offset);
            System.arraycopy(current, offset, target, targetOffset, read);
            offset += read;
            if (offset == current.length) current = null;
            bytesTransferred(read);
            return read;
        }

        @Override public Uri getUri() {
            return uri;
        }

        @Override public void close() {
            // Only an opened reader ends its transfer, so repeated close calls are harmless.
            if (uri == null) return;
            uri = null;
            current = null;
            transferEnded();
        }
    }
}

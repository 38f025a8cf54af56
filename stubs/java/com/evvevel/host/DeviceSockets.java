/*
 * Shadows libcore's Linux, BlockGuardOs and ParcelFileDescriptor so that socket calls reach this
 * machine's kernel through native methods, with each descriptor they create recorded in OPEN;
 * reads, writes, close, dup and getFd check that set to choose between the native path and
 * Robolectric's own behaviour for any other descriptor.
 */
package com.evvevel.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructPollfd;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device kernel's sockets as the app reaches them through android.system.Os (libcore's Linux under
 * BlockGuardOs) and ParcelFileDescriptor.dup, for the Robolectric host (tests and the start): Robolectric has no
 * socket calls (Os.socket answers null, bind does nothing, dup copies files only). These shadows make the calls on
 * this machine's kernel through libdevice_sockets (stubs/native/device_sockets.c), so a device's sockets are real
 * sockets of its network namespace with real descriptor numbers. Descriptors that these calls did not make (the
 * JDK's files) are left as Robolectric has them. Registered in robolectric.properties and on DeviceHost.
 */
public final class DeviceSockets {
    /** The descriptor numbers these calls made and have not closed. */
    private static final Set<Integer> OPEN = ConcurrentHashMap.newKeySet();

    static {
        System.loadLibrary("device_sockets");
    }

    private DeviceSockets() {
    }

    private static native int fdOf(FileDescriptor fd);
    private static native FileDescriptor descriptor(int fd);
    private static native int close(FileDescriptor fd);
    private static native int socket(int domain, int type, int protocol);
    private static native int bind(int fd, byte[] address, int port, int scope);
    private static native int connect(int fd, byte[] address, int port, int scope);
    private static native int listen(int fd, int backlog);
    private static native int accept(int fd);
    private static native int name(int fd, boolean peer, byte[] address, int[] portScope);
    private static native int setsockopt(int fd, int level, int option, int value);
    private static native int fcntl(int fd, int command, int argument);
    private static native int poll(int[] fds, short[] events, short[] revents, int timeoutMs);
    private static native int transfer(int fd, boolean out, Object buffer, int offset, int count);

    static boolean owns(FileDescriptor fd) {
        return fd != null && OPEN.contains(fdOf(fd));
    }

    private static int check(String call, int result) throws ErrnoException {
        if (result < 0) throw new ErrnoException(call, -result);
        return result;
    }

    private static FileDescriptor opened(String call, int result) throws ErrnoException {
        OPEN.add(check(call, result));
        return descriptor(result);
    }

    private static int scope(InetAddress address) {
        return address instanceof Inet6Address v6 ? v6.getScopeId() : 0;
    }

    private static SocketAddress name(String call, FileDescriptor fd, boolean peer) throws ErrnoException {
        byte[] address = new byte[16];
        int[] portScope = new int[2];
        int length = check(call, name(fdOf(fd), peer, address, portScope));
        try {
            InetAddress host = length == 4 ? InetAddress.getByAddress(Arrays.copyOf(address, 4))
                    : portScope[1] == 0 ? InetAddress.getByAddress(address)
                    : Inet6Address.getByAddress(null, address, portScope[1]);
            return new InetSocketAddress(host, portScope[0]);
        } catch (UnknownHostException e) {
            throw new ErrnoException(call, OsConstants.EAFNOSUPPORT, e);
        }
    }

    /** libcore.io.Linux: the socket calls on the kernel. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Kernel extends ShadowLinux {
        @Implementation
        public FileDescriptor socket(int domain, int type, int protocol) throws ErrnoException {
            return opened("socket", DeviceSockets.socket(domain, type, protocol));
        }

        @Implementation
        public void bind(FileDescriptor fd, InetAddress address, int port) throws ErrnoException {
            check("bind", DeviceSockets.bind(fdOf(fd), address.getAddress(), port, scope(address)));
        }

        @Implementation
        public void connect(FileDescriptor fd, InetAddress address, int port) throws ErrnoException {
            check("connect", DeviceSockets.connect(fdOf(fd), address.getAddress(), port, scope(address)));
        }

        @Implementation
        public void listen(FileDescriptor fd, int backlog) throws ErrnoException {
            check("listen", DeviceSockets.listen(fdOf(fd), backlog));
        }

        @Implementation
        public FileDescriptor accept(FileDescriptor fd, SocketAddress peer) throws ErrnoException {
            // The peer argument is ignored and never filled here, unlike libcore's Linux.accept,
            // which writes the connecting peer's address into it when it is given.
            return opened("accept", DeviceSockets.accept(fdOf(fd)));
        }

        @Implementation
        public SocketAddress getsockname(FileDescriptor fd) throws ErrnoException {
            return name("getsockname", fd, false);
        }

        @Implementation
        public SocketAddress getpeername(FileDescriptor fd) throws ErrnoException {
            return name("getpeername", fd, true);
        }

        @Implementation
        public void setsockoptInt(FileDescriptor fd, int level, int option, int value) throws ErrnoException {
            check("setsockopt", setsockopt(fdOf(fd), level, option, value));
        }

        @Implementation
        public int poll(StructPollfd[] set, int timeoutMs) throws ErrnoException {
            int[] fds = new int[set.length];
            short[] events = new short[set.length], revents = new short[set.length];
            for (int i = 0; i < set.length; i++) {
                fds[i] = fdOf(set[i].fd);
                events[i] = set[i].events;
            }
            int ready = check("poll", DeviceSockets.poll(fds, events, revents, timeoutMs));
            for (int i = 0; i < set.length; i++) set[i].revents = revents[i];
            return ready;
        }

        @Implementation
        protected int readBytes(FileDescriptor fd, Object buffer, int offset, int count) throws ErrnoException {
            if (!owns(fd)) return reflector(Original.class, this).readBytes(fd, buffer, offset, count);
            return check("read", transfer(fdOf(fd), false, buffer, offset, count));
        }

        @Implementation
        protected int writeBytes(FileDescriptor fd, Object buffer, int offset, int count) throws ErrnoException {
            if (!owns(fd)) return reflector(Original.class, this).writeBytes(fd, buffer, offset, count);
            return check("write", transfer(fdOf(fd), true, buffer, offset, count));
        }
    }

    /** Linux as Robolectric has it, for descriptors these calls did not make. */
    @ForType(className = "libcore.io.Linux")
    interface Original {
        @Direct int readBytes(FileDescriptor fd, Object buffer, int offset, int count);
        @Direct int writeBytes(FileDescriptor fd, Object buffer, int offset, int count);
    }

    /** libcore.io.BlockGuardOs: close reaches the kernel for the sockets; Robolectric's does nothing. */
    @Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
    public static class Closer extends ShadowBlockGuardOs {
        @Override
        @Implementation
        protected void close(FileDescriptor fd) throws ErrnoException {
            // Descriptors not in OPEN are left open here, unlike the device's BlockGuardOs, which
            // closes any descriptor it is given.
            if (fd != null && OPEN.remove(fdOf(fd))) check("close", DeviceSockets.close(fd));
        }
    }

    /** ParcelFileDescriptor: dup of a socket duplicates the descriptor (close-on-exec), as the device does. */
    @Implements(ParcelFileDescriptor.class)
    public static class Descriptors extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
            if (!owns(fd)) return ShadowParcelFileDescriptor.dup(fd);
            try {
                return new ParcelFileDescriptor(opened("fcntl", fcntl(fdOf(fd), OsConstants.F_DUPFD_CLOEXEC, 0)));
            } catch (ErrnoException e) {
                throw e.rethrowAsIOException();
            }
        }

        @Override
        @Implementation
        protected int getFd() {
            FileDescriptor fd = getFileDescriptor();
            return owns(fd) ? fdOf(fd) : super.getFd();
        }
    }
}

/*
 * Loads the optional native library once, at class initialization. consume duplicates the given
 * descriptor, passes the duplicate's integer fd to the native prepareFd and wraps it in Owned. The
 * input descriptor is closed whether this succeeds or fails, so the caller gets back either an
 * Owned or an exception and keeps nothing.
 */
package com.evvevel.app;

import android.os.ParcelFileDescriptor;
import android.system.Os;

import java.io.FileDescriptor;
import java.io.IOException;

/** Takes over a descriptor and hands back a duplicate prepared by an optional native library. */
final class RelaySocketFlags {
    /**
     * When false, every consume call fails, after closing its input.
     */
    private static final boolean AVAILABLE;

    static {
        boolean loaded;
        try {
            System.loadLibrary("flexgo_relay_fd");
            loaded = true;
        } catch (LinkageError | SecurityException ignored) {
            loaded = false;
        }
        AVAILABLE = loaded;
    }

    static Owned consume(FileDescriptor input) throws Exception {
        ParcelFileDescriptor duplicate = null;
        Owned owned;
        try {
            if (!AVAILABLE) {
                throw new IOException("OPTIONAL_RELAY_FD_LIBRARY_UNAVAILABLE");
            }
            duplicate = ParcelFileDescriptor.dup(input);
            int result;
            try {
                result = prepareFd(duplicate.getFd());
            } catch (LinkageError missingSymbol) {
                throw new IOException("OPTIONAL_RELAY_FD_SYMBOL_UNAVAILABLE", missingSymbol);
            }
            // A nonzero native result is added to the exception message.
            if (result != 0) {
                throw new IOException("OPTIONAL_RELAY_FD_FLAGS_" + result);
            }
            owned = new Owned(duplicate);
        } catch (Throwable failure) {
            // The input is consumed on every path.
            try {
                Os.close(input);
            } finally {
                // The finally block closes the duplicate even when closing the input throws.
                if (duplicate != null) {
                    duplicate.close();
                }
            }
            throw failure;
        }
        try {
            Os.close(input);
            return owned;
        } catch (Exception closeFailure) {
            // If closing the input fails on the success path, the new duplicate is closed before
            // rethrowing, so neither descriptor is left open.
            owned.close();
            throw closeFailure;
        }
    }

    private static native int prepareFd(int fd);

    private RelaySocketFlags() {
    }

    static final class Owned implements AutoCloseable {
        final FileDescriptor fd;
        private final ParcelFileDescriptor owner;
        /**
         * Guarded by the synchronized close, so the owner is closed at most once; an IOException
         * from that close is swallowed.
         */
        private boolean closed;

        Owned(ParcelFileDescriptor owner) {
            this.owner = owner;
            this.fd = owner.getFileDescriptor();
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                try {
                    owner.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

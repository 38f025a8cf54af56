/*
 * Validates media names, extensions and declared lengths, and budgets disk space for media writes.
 * storage() keeps one Storage per absolute directory, so callers for the same directory share one
 * reservation count. A Storage admits bytes only while usable space minus a fixed headroom covers
 * every outstanding reservation plus the new bytes. Each Lease grows its reservation before a
 * chunk is written, shrinks it by what was written, and returns the rest on close.
 */
package com.evvevel.app;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

final class MediaFilePolicy {
    static final long WORKING_SPACE_BYTES = 16L * 1024L * 1024L;
    private static Storage storage;
    private static File directory;

    private MediaFilePolicy() {
    }

    static boolean extension(String value) {
        return value != null && value.matches("[a-z0-9]{1,16}");
    }

    static boolean ownedName(String value) {
        return value != null && value.toLowerCase(Locale.US)
                .matches("relay-[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}\\.[a-z0-9]{1,16}");
    }

    static boolean streamName(String value) {
        return value != null && value.matches("stream_[a-f0-9]{32}\\.[a-zA-Z0-9]{1,16}");
    }

    static long contentLength(String value) throws IOException {
        try {
            long length = Long.parseLong(value);
            if (length > 0L) {
                return length;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new IOException("invalid media length");
    }

    static synchronized Storage storage(File directory) {
        File absolute = directory.getAbsoluteFile();
        // A different directory replaces the cached Storage and drops its reservation count. The
        // space callback rereads usable space on each check.
        if (storage == null || !absolute.equals(MediaFilePolicy.directory)) {
            MediaFilePolicy.directory = absolute;
            storage = new Storage(() -> absolute.getUsableSpace(), WORKING_SPACE_BYTES);
        }
        return storage;
    }

    interface Space {
        long available();
    }

    static final class Storage {
        private final Space space;
        private final long headroom;
        private long reserved;

        Storage(Space space, long headroom) {
            if (space == null || headroom < 0L) {
                throw new IllegalArgumentException("storage budget");
            }
            this.space = space;
            this.headroom = headroom;
        }

        synchronized Lease reserve(long bytes) throws IOException {
            if (bytes < 0L) {
                throw new IOException("invalid media length");
            }
            check(bytes);
            reserved += bytes;
            return new Lease(this, bytes);
        }

        private void check(long bytes) throws IOException {
            // Negative readings count as zero, and the comparisons are ordered so that no
            // subtraction goes below zero. With 100 MiB usable, 16 MiB headroom and 50 MiB
            // reserved, at most 34 MiB more is admitted.
            long available = Math.max(0L, space.available());
            if (available < headroom || available - headroom < reserved || bytes > available - headroom - reserved) {
                throw new IOException("insufficient media storage");
            }
        }

        private synchronized void prepare(Lease lease, int bytes) throws IOException {
            if (lease.closed || bytes < 0) {
                throw new IOException("media transfer closed");
            }
            long requested = bytes;
            // Only the part of a chunk beyond what the lease still holds is reserved. A lease
            // holding 10 bytes that writes 25 reserves 15 more, and one holding 40 reserves
            // nothing.
            long additional = Math.max(0L, requested - lease.remaining);
            check(additional);
            reserved += additional;
            lease.remaining += additional;
        }

        private synchronized void written(Lease lease, int bytes) {
            // Written bytes stop counting as reserved, because they now show up in the
            // usable-space reading.
            lease.remaining -= bytes;
            reserved -= bytes;
        }

        private synchronized void close(Lease lease) {
            if (lease.closed) {
                return;
            }
            // Whatever the lease still holds returns to the shared pool, and a second close does
            // nothing.
            reserved -= lease.remaining;
            lease.remaining = 0L;
            lease.closed = true;
        }
    }

    static final class Lease implements AutoCloseable {
        private final Storage owner;
        private long remaining;
        private boolean closed;

        private Lease(Storage owner, long remaining) {
            this.owner = owner;
            this.remaining = remaining;
        }

        void write(OutputStream output, byte[] data, int bytes) throws IOException {
            if (data == null || bytes < 0 || bytes > data.length) {
                throw new IllegalArgumentException("media chunk");
            }
            // The space check runs before the output is touched, so a chunk over budget throws
            // without writing anything.
            owner.prepare(this, bytes);
            output.write(data, 0, bytes);
            owner.written(this, bytes);
        }

        @Override
        public void close() {
            owner.close(this);
        }
    }
}

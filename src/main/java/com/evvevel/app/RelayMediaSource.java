/*
 * Serves one media item from either a File or the byte range of an AssetFileDescriptor, giving a
 * MediaExtractor or an InputStream access to the same bytes. File sources record length and
 * modification time when built, and available() rejects the file once either changes. Asset
 * sources stay available until close() drops the descriptor. Asset streams read through pread on
 * their own duplicated descriptor, so they neither move the shared file position nor depend on the
 * source staying open.
 */
package com.evvevel.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Local media source backed either by a file or by a range of an asset descriptor. */
final class RelayMediaSource implements AutoCloseable {
    private final File file;
    private final long modified;
    private AssetFileDescriptor asset;
    final long length;

    RelayMediaSource(File file) {
        this.file = file;
        this.length = file.length();
        this.modified = file.lastModified();
    }

    private RelayMediaSource(AssetFileDescriptor asset, long length) {
        this.file = null;
        this.modified = 0;
        this.asset = asset;
        this.length = length;
    }

    /** Returns null unless {@code asset} has a seekable, nonempty, overflow-safe file range. */
    static RelayMediaSource seekable(AssetFileDescriptor asset) {
        long length = asset.getLength();
        // The range end, start offset plus length, must fit in a long.
        if (length <= 0 || asset.getStartOffset() > Long.MAX_VALUE - length) return null;
        try {
            // Seeking by zero from the current position tests seekability without moving it; a
            // pipe or socket fails here and the asset is refused.
            Os.lseek(asset.getFileDescriptor(), 0, OsConstants.SEEK_CUR);
            return new RelayMediaSource(asset, length);
        } catch (ErrnoException error) {
            return null;
        }
    }

    boolean descriptor() { return file == null; }
    synchronized boolean available() {
        return file == null ? asset != null
                : file.isFile() && file.canRead() && file.length() == length
                        && file.lastModified() == modified && length > 0;
    }

    void configureExtractor(MediaExtractor extractor) throws IOException {
        if (file != null) {
            extractor.setDataSource(file.getAbsolutePath());
            return;
        }
        final ParcelFileDescriptor descriptor;
        final long offset;
        // The descriptor is duplicated under the lock so close() cannot drop the asset between the
        // null check and the dup. The copy is closed once setDataSource returns.
        synchronized (this) {
            if (asset == null) throw new IOException("media unavailable");
            descriptor = ParcelFileDescriptor.dup(asset.getFileDescriptor());
            offset = asset.getStartOffset();
        }
        try (descriptor) { extractor.setDataSource(descriptor.getFileDescriptor(), offset, length); }
    }

    synchronized InputStream open(long offset) throws IOException {
        // An offset equal to length is allowed and gives a stream that is already at its end.
        if (offset < 0 || offset > length || !available()) throw new IOException("media unavailable");
        if (file != null) {
            FileInputStream stream = new FileInputStream(file);
            try { stream.getChannel().position(offset); return stream; }
            catch (IOException error) { stream.close(); throw error; }
        }
        ParcelFileDescriptor duplicate = ParcelFileDescriptor.dup(asset.getFileDescriptor());
        long relativeOffset = asset.getStartOffset();
        return new InputStream() {
            private long position = offset;
            private final byte[] single = new byte[1];

            @Override public int read() throws IOException {
                // Masking maps the byte to 0..255 so a 0xFF byte is not mistaken for end of
                // stream.
                return read(single, 0, 1) == -1 ? -1 : single[0] & 0xff;
            }

            @Override public int read(byte[] bytes, int location, int requested) throws IOException {
                if (requested == 0) return 0;
                if (position == length) return -1;
                try {
                    FileDescriptor target = duplicate.getFileDescriptor();
                    // Reads never go past the range: with length 1000, position 990 and 64
                    // requested, at most 10 bytes are read at file offset start + 990.
                    int count = Os.pread(target, bytes, location,
                            (int) Math.min(requested, length - position), relativeOffset + position);
                    // A zero count from pread is treated as end of data.
                    if (count == 0) return -1;
                    position += count;
                    return count;
                } catch (ErrnoException error) {
                    throw new IOException("cannot read media range", error);
                }
            }

            @Override public void close() throws IOException { duplicate.close(); }
        };
    }

    @Override public synchronized void close() throws IOException {
        AssetFileDescriptor current = asset;
        asset = null;
        if (current != null) current.close();
    }
}

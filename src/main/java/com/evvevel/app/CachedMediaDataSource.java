/*
 * Serves media bytes to a Media3 player from a SparseMediaCache. open() checks the start position
 * against the cache length and sets how many bytes may be read. read() copies chunks of at most
 * 128 KiB and advances the position. close() resets state. The transfer callbacks fire in order:
 * initializing, started, then per-read bytes, then ended.
 */
package com.evvevel.app;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

final class CachedMediaDataSource extends BaseDataSource {
    private final SparseMediaCache cache;
    private Uri uri;
    private long position;
    private long remaining;

    CachedMediaDataSource(SparseMediaCache cache) {
        // The flag is BaseDataSource's isNetwork argument, so listeners treat these transfers as
        // network reads.
        super(true);
        this.cache = cache;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        // A position equal to the cache length is allowed; remaining is then 0 and the first read
        // returns end of input.
        if (spec.position > cache.length()) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
        uri = spec.uri;
        position = spec.position;
        remaining = cache.length() - position;
        if (spec.length != C.LENGTH_UNSET) remaining = Math.min(remaining, spec.length);
        transferStarted(spec);
        // When the spec sets a length, that value is returned unchanged, while reads stop at the
        // clamped remaining.
        return spec.length == C.LENGTH_UNSET ? remaining : spec.length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // The cast is safe because count never exceeds the int length.
        int count = (int) Math.min(remaining, Math.min(length, 128 * 1024));
        int result = cache.read(position, buffer, offset, count);
        // End of input from the cache is passed on without moving the position or reporting bytes.
        if (result == C.RESULT_END_OF_INPUT) return result;
        position += result;
        remaining -= result;
        bytesTransferred(result);
        return result;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        // Closing a source that is not open does nothing, so transferEnded() runs once per open.
        if (uri == null) return;
        uri = null;
        remaining = 0;
        transferEnded();
    }

}

package com.evvevel.app;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

/** File lease checked against its expected session, revision, length and SHA-256. */
interface LocalVideoVerifiedLease {
    interface Registration extends AutoCloseable {
        @Override void close();
    }

    long sessionId();
    long revision();
    String fileId();
    String sha256();
    long lengthBytes();
    /**
     * The overlay controller checks this together with every identity field before each step.
     */
    boolean current();
    ParcelFileDescriptor openReadOnly() throws IOException;
    Registration onRevoked(Runnable callback);
}

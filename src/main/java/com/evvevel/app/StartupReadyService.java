package com.evvevel.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Bound only to signal that the app can host a Service; starts no media. */
public final class StartupReadyService extends Service {
    /**
     * The binder has no methods. A completed connection is the only signal.
     */
    private final Binder ready = new Binder();

    @Override public IBinder onBind(Intent intent) {
        return ready;
    }
}

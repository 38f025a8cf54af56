/*
 * Contract between the overlay controller and a playback backend: open, schedule a start, take
 * texture updates, report a snapshot, close, and confirm detach through the listener.
 */
package com.evvevel.app;

import org.json.JSONObject;

/** A local playback backend with a detach confirmation hook. */
interface LocalVideoPlayback extends AutoCloseable {
    interface Listener { void onState(String state, String reason, int width, int height); void onSchedule(long reservationId, String state, long targetNs, long startReturnedNs); void onDetached(boolean confirmed); void onTextureObserved(long timestamp, long callbackNs, long afterTargetDecode, String maps); }
    void open();
    long scheduleStart(long targetNs, long reservationEpochNs);
    void textureUpdated(long surfaceTextureTimestampNs, long callbackNs);
    JSONObject snapshot();
    @Override void close();
}

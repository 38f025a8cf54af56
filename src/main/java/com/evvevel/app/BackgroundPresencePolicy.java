/*
 * Keeps per-window presence state and a change counter that gates delayed show requests, plus
 * helpers that clamp a horizontal position on screen. Windows and outgoing owners are tracked by
 * reference in three sets: started, visible and sending. The generation counter rises on opened(),
 * on exit(), and on every call that actually changes the visible or sending set. A caller reads
 * generation(), and later show() succeeds only if that value still matches, the policy is not
 * stopped and the caller's permission flag is true.
 */
package com.evvevel.app;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class BackgroundPresencePolicy {
    /**
     * Built on IdentityHashMap, so windows match by reference and never by equals().
     */
    private final java.util.Set<Object> started = Collections.newSetFromMap(new IdentityHashMap<>());
    private final java.util.Set<Object> visible = Collections.newSetFromMap(new IdentityHashMap<>());
    private final java.util.Set<Object> sending = Collections.newSetFromMap(new IdentityHashMap<>());
    private long generation;
    private boolean stopped;

    void opened() {
        stopped = false;
        generation++;
    }

    void started(Object window) {
        windowStarted(window, false);
    }

    void windowStarted(Object window, boolean inPictureInPicture) {
        if (window != null) {
            started.add(window);
            if (inPictureInPicture) {
                // A window that starts in picture-in-picture counts as started but not visible;
                // the counter rises only if it had been visible.
                if (visible.remove(window)) generation++;
            } else if (visible.add(window)) generation++;
        }
    }

    void hidden(Object window) {
        started.remove(window);
        if (visible.remove(window)) generation++;
    }

    void pictureInPicture(Object window, boolean active) {
        if (active) {
            if (visible.remove(window)) generation++;
        } else if (started.contains(window) && visible.add(window)) {
            generation++;
        }
    }

    void outgoing(Object owner, boolean active) {
        // add and remove report whether the set changed, so repeating the same flag for one owner
        // leaves the counter alone; a null owner is ignored.
        if (owner != null && (active ? sending.add(owner) : sending.remove(owner))) generation++;
    }

    boolean sending() {
        return !sending.isEmpty();
    }

    void exit() {
        stopped = true;
        sending.clear();
        generation++;
    }

    boolean stopped() {
        return stopped;
    }

    long generation() {
        return generation;
    }

    int visibleCount() {
        return visible.size();
    }

    boolean show(long requestedGeneration, boolean permitted) {
        return requestedGeneration == generation && !stopped && permitted;
    }

    static int horizontal(int anchor, float dragged, int screen, int size) {
        double value = (double) anchor + dragged;
        // The upper bound is screen minus size, floored at 0; for example anchor 100, dragged
        // 50.5, screen 1080, size 200 gives bound 880 and value 150.5, which rounds to 151.
        int bounded = Math.max(0, Math.max(0, screen - Math.max(0, size)));
        value = Math.max(0d, Math.min(bounded, Double.isFinite(value) ? value : anchor));
        return (int) Math.round(value);
    }

    static int fromFraction(float fraction, int screen, int size) {
        // A NaN or infinite fraction becomes the centre; fraction 0.25 with screen 1080 and size
        // 200 gives 0.25 * 880 = 220.
        float clamped = Float.isFinite(fraction) ? Math.max(0f, Math.min(1f, fraction)) : .5f;
        return horizontal(0, clamped * Math.max(0, screen - size), screen, size);
    }

}

/*
 * Tracks which peer, if any, is focused, matching peers by reference rather than equals. Controls
 * holds the auto-hide state for on-screen controls as a visibility flag, a deadline and a
 * generation counter.
 */
package com.evvevel.app;

import java.util.Collection;

final class MirrorRoomPresentation<T> {
    private T focused;
    T focused() { return focused; }
    /**
     * Refuses a null target or one not present by reference in peers, leaving the current focus
     * unchanged.
     */
    boolean focus(T target, Collection<T> peers) {
        if (target == null ||
            !containsIdentity(peers, target)) return false;
        focused = target;
        return true;
    }
    boolean showAll() {
        boolean changed = focused != null;
        focused = null;
        return changed;
    }
    /**
     * Drops focus only when the focused peer is no longer present, and returns true exactly then.
     */
    boolean reconcile(Collection<T> peers) {
        return focused != null &&
            !containsIdentity(peers, focused) && showAll();
    }
    private static boolean containsIdentity(
        Collection<?> peers, Object target) {
        for (Object tracked : peers) if (tracked == target) return true;
        return false;
    }
    static final class Controls {
        static final long DISPLAY_MS = 3000;
        private long generation;
        private long deadline;
        private boolean visible;
        long generation() { return generation; }
        long deadline() { return deadline; }
        boolean visible() { return visible; }
        /**
         * Each reveal bumps the generation, so expiry checks scheduled earlier go stale; the
         * deadline saturates at Long.MAX_VALUE instead of overflowing.
         */
        boolean reveal(long now) {
            boolean wasVisible = visible;
            visible = true;
            generation++;
            deadline = now > Long.MAX_VALUE - DISPLAY_MS
                ? Long.MAX_VALUE : now + DISPLAY_MS;
            return wasVisible;
        }
        /**
         * Hides only for the current generation, once the deadline has passed and the controls are
         * still visible.
         */
        boolean expire(long expectedGeneration, long now) {
            if (!visible || expectedGeneration != generation || now < deadline)
                return false;
            hide();
            return true;
        }
        void hide() {
            visible = false;
            generation++;
        }
    }
}

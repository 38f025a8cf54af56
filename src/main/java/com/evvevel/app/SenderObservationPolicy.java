/*
 * Stages per-stream observation overrides for the detailed and anchor flags until encoder input
 * consumes them. Choice is an immutable pair in which a null field inherits the current setting.
 * Stage keeps one pending Choice under its monitor, so stage, peek, consume and clear see a single
 * value. A successful consume resets it to INHERIT, so each staged choice is handed out once.
 */
package com.evvevel.app;

/** Staged live observation overrides. */
final class SenderObservationPolicy {
    /** A null value inherits the current setting; a Boolean is an explicit override. */
    static final class Choice {
        static final Choice INHERIT = new Choice(null, null);
        final Boolean detailed;
        final Boolean anchor;
        Choice(Boolean detailed, Boolean anchor) {
            this.detailed = detailed;
            this.anchor = anchor;
        }
        boolean detailedEnabled(boolean currentEffective) {
            // Null falls back to the caller's current effective value; a Boolean replaces it.
            return detailed == null ? currentEffective : detailed;
        }
        /**
         * Anchor is on only for an explicit TRUE; null and FALSE both read as off.
         */
        boolean anchorEnabled() { return Boolean.TRUE.equals(anchor); }
        boolean explicit() { return detailed != null || anchor != null; }
        static String name(Boolean value) { return value == null ? "inherit" : value.toString(); }
    }

    /** Owns pending state under one monitor. */
    static final class Stage {
        private Choice next = Choice.INHERIT;

        synchronized boolean stage(boolean current, boolean generationChanged,
                                   Boolean detailed, Boolean anchor) {
            // Calls are rejected when the caller is not current, the generation changed, or both
            // arguments are null.
            if (!current || generationChanged || (detailed == null && anchor == null)) return false;
            // Merges into the pending choice: staging (true, null) and then (null, false) leaves
            // (true, false).
            next = new Choice(detailed == null ? next.detailed : detailed,
                    anchor == null ? next.anchor : anchor);
            return true;
        }

        synchronized Choice peek() { return next; }

        /** Hands out the staged choice and resets it, only when both conditions hold. */
        synchronized Choice consume(boolean ownsInput, boolean encoderAccepted) {
            // When either condition fails, the pending choice is kept for a later consume.
            if (!ownsInput || !encoderAccepted) return Choice.INHERIT;
            Choice submitted = next;
            next = Choice.INHERIT;
            return submitted;
        }

        synchronized boolean clear(boolean current, boolean generationChanged) {
            if (!current || generationChanged) return false;
            next = Choice.INHERIT;
            return true;
        }
    }
}

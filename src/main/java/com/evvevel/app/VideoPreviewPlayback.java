package com.evvevel.app;

/** Keeps the preview's desired play state separate from prepare and foreground timing. */
final class VideoPreviewPlayback {
    enum Command {
        NONE,
        PLAY,
        PAUSE
    }

    private boolean desiredPlaying;
    private boolean foreground;
    private boolean prepared;

    VideoPreviewPlayback(boolean initiallyPlaying) {
        desiredPlaying = initiallyPlaying;
    }

    boolean desiredPlaying() {
        return desiredPlaying;
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * Plays only when the preview is also in the foreground; otherwise the intent waits until
     * foreground() is called.
     */
    Command onPrepared() {
        prepared = true;
        if (foreground && desiredPlaying) {
            return Command.PLAY;
        }
        return Command.NONE;
    }

    Command foreground() {
        foreground = true;
        if (prepared && desiredPlaying) {
            return Command.PLAY;
        }
        return Command.NONE;
    }

    /**
     * Pauses whenever prepared but leaves desiredPlaying untouched, so a later foreground()
     * resumes playback.
     */
    Command background() {
        foreground = false;
        if (prepared) {
            return Command.PAUSE;
        }
        return Command.NONE;
    }

    /**
     * Does nothing until prepared. Turning play on while backgrounded records the intent without
     * playing.
     */
    Command toggle() {
        if (!prepared) return Command.NONE;
        desiredPlaying = !desiredPlaying;
        if (desiredPlaying) {
            return foreground ? Command.PLAY : Command.NONE;
        }
        return Command.PAUSE;
    }

    /** Applies an explicit play/pause intent once the player is prepared. */
    Command setDesired(boolean play) {
        if (!prepared) return Command.NONE;
        desiredPlaying = play;
        if (play) return foreground ? Command.PLAY : Command.NONE;
        return Command.PAUSE;
    }

    /**
     * Clears the intent so a later foreground() or onPrepared() does not restart playback.
     */
    void completed() {
        desiredPlaying = false;
    }

    /**
     * Also clears prepared, so toggle() and setDesired() return NONE until onPrepared() runs
     * again.
     */
    void failed() {
        desiredPlaying = false;
        prepared = false;
    }

    /** Returns the position only when both duration and position are non-negative. */
    static Integer readPosition(PositionReader player) {
        if (player == null) return null;
        try {
            // A negative duration rejects the sample before position is read. Any RuntimeException
            // from the reader also yields null.
            if (player.duration() < 0) return null;
            int position = player.position();
            return position >= 0 ? position : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Uses the live position when it is safe to sample, otherwise the fallback; never negative. */
    static int positionForSave(int fallbackMs, int livePositionMs, boolean playbackSafe) {
        // Example: (5000, -1, true) gives 0, and (5000, 1200, false) gives 5000.
        return Math.max(0, playbackSafe ? livePositionMs : fallbackMs);
    }

    /** Retains a frame only for the surface and pause epoch that started its copy. */
    static final class PausedFrameGate {
        /**
         * Tokens are compared by reference, so each fresh epoch object from paused() or playing()
         * outdates every earlier token.
         */
        private Object epoch = new Object();
        private Object pausedSurface;
        private Object inFlight;
        private Object inFlightSurface;
        private boolean paused;
        private boolean cached;
        private boolean needsRecovery;
        private boolean closed;

        /** Starts a new pause epoch for the given surface. */
        void paused(Object currentSurface) {
            if (closed) return;
            epoch = new Object();
            paused = true;
            needsRecovery = false;
            cached = false;
            pausedSurface = currentSurface;
        }

        /** Marks a paused gate as needing its cached frame shown again. */
        void backgrounded() {
            if (!closed && paused) needsRecovery = true;
        }

        /** Starts a new epoch so no copy begun while paused can be cached. */
        void playing() {
            epoch = new Object();
            paused = false;
            needsRecovery = false;
            cached = false;
            pausedSurface = null;
        }

        /** Retires the gate permanently. */
        void close() {
            // playing() resets the pause state first. After closed is set, paused() and
            // beginCopy() do nothing and finished() ignores every result.
            playing();
            closed = true;
        }

        /** Issues one token per pause epoch for the paused surface. */
        Object beginCopy(Object currentSurface) {
            // Allows at most one copy in flight and none once a frame is cached. The surface must
            // be the one recorded at pause.
            if (closed || !paused || cached || inFlight != null
                    || currentSurface == null || pausedSurface != currentSurface) {
                return null;
            }
            inFlight = epoch;
            inFlightSurface = currentSurface;
            return inFlight;
        }

        /** Caches only a complete copy from the current pause epoch and the exact surface. */
        Finish finished(Object token, boolean complete, Object currentSurface) {
            // An unknown token returns early without clearing the copy that is actually in flight.
            if (token == null || token != inFlight) return Finish.IGNORE;
            Object copySurface = inFlightSurface;
            inFlight = null;
            inFlightSurface = null;
            // The in-flight slot is already cleared here, so a new copy can begin whatever the
            // outcome.
            if (closed || !paused) return Finish.IGNORE;
            // A copy from an earlier epoch while still paused asks for a retry in the new epoch,
            // unless a frame is already cached.
            if (token != epoch) return cached ? Finish.IGNORE : Finish.RETRY;
            // A partial copy, or a surface change since beginCopy or since the pause, is
            // discarded.
            if (!complete || copySurface != currentSurface || pausedSurface != currentSurface) {
                return Finish.IGNORE;
            }
            cached = true;
            return Finish.ACCEPT;
        }

        boolean shouldShow(boolean ready) {
            // True only after the paused gate was backgrounded and holds a cached frame.
            return !closed && paused && needsRecovery && cached && ready;
        }

        enum Finish { ACCEPT, IGNORE, RETRY }
    }

    interface PositionReader {
        int duration();

        int position();
    }
}

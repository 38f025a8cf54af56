/*
 * Tracks which player object the metrics belong to. A generation goes up with each new player, and
 * a revision goes up on every change, including counter discontinuities. counters accepts readings
 * only for the current player and generation, remembers the last non-null value of each counter,
 * and treats any decrease as a discontinuity. Once either number would pass Long.MAX_VALUE, the
 * state is exhausted for good: no player is current and revision reads -1.
 */
package com.evvevel.app;

/** Tracks the current player's generation, revision and last metric counters. */
final class DebugPlayerMetricsState {
    private Object player;
    private long generation;
    private long revision;
    private boolean exhausted;
    private Long lastPlayed;
    private Long lastDropped;
    private Long lastPlaying;

    void prepared(Object newPlayer) {
        if (newPlayer == null || exhausted) return;
        // Exhausting the state instead of incrementing avoids wrapping to a negative value, and
        // nothing here resets exhausted.
        if (generation == Long.MAX_VALUE || revision == Long.MAX_VALUE) {
            exhausted = true;
            player = null;
            return;
        }
        generation++;
        revision++;
        player = newPlayer;
        clearCounters();
    }

    void invalidate() {
        // Invalidating when no player is held changes nothing, including the revision.
        if (player == null) return;
        if (revision == Long.MAX_VALUE) exhausted = true;
        else revision++;
        player = null;
        clearCounters();
    }

    void discontinuity() {
        // Unlike invalidate, this keeps the player, so the same player and generation stay current
        // with cleared counters.
        if (exhausted) return;
        if (revision == Long.MAX_VALUE) {
            exhausted = true;
            player = null;
        } else revision++;
        clearCounters();
    }

    boolean current(Object values, long valuesGeneration) {
        // values must be the very object passed to prepared, compared by identity. Generation 0,
        // which is reported when no player is held, never matches.
        return !exhausted && values != null && values == player &&
                generation == valuesGeneration && valuesGeneration > 0;
    }

    Object player() { return exhausted ? null : player; }
    long generation() { return player == null || exhausted ? 0 : generation; }
    long revision() { return exhausted ? -1 : revision; }

    Counters counters(Object values, long valuesGeneration,
            Long played, Long dropped, Long queuedPlaying) {
        if (!current(values, valuesGeneration)) return null;
        // For example, last played 120 and a new reading of 100 trigger a discontinuity and a
        // regression result with null counters. The next reading is then accepted as the new
        // baseline.
        if (regressed(played, lastPlayed) || regressed(dropped, lastDropped) ||
                regressed(queuedPlaying, lastPlaying)) {
            discontinuity();
            return new Counters(null, null, null, true);
        }
        // A null reading keeps the previous value, so a later drop below that value is still
        // caught.
        if (played != null) lastPlayed = played;
        if (dropped != null) lastDropped = dropped;
        if (queuedPlaying != null) lastPlaying = queuedPlaying;
        return new Counters(played, dropped, queuedPlaying, false);
    }

    private static boolean regressed(Long next, Long previous) {
        return next != null && previous != null && next < previous;
    }

    private void clearCounters() {
        lastPlayed = null;
        lastDropped = null;
        lastPlaying = null;
    }

    static final class Counters {
        final Long played;
        final Long dropped;
        final Long playing;
        final boolean regression;

        Counters(Long played, Long dropped, Long playing, boolean regression) {
            this.played = played;
            this.dropped = dropped;
            this.playing = playing;
            this.regression = regression;
        }
    }
}

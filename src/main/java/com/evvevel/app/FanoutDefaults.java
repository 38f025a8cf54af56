package com.evvevel.app;

/**
 * Resolves advisory fanout preferences. Stored fields are nullable; an absent value falls back
 * to a computed default.
 */
final class FanoutDefaults {
    static final int MAX_PEERS = 8;

    private FanoutDefaults() {
    }

    /** Uses the stored value once migrated; otherwise the opposite of viewerOnly. */
    static boolean source(boolean migrated, Boolean stored, boolean viewerOnly) {
        // A stored value counts only after migration. Until then, viewer-only users default to
        // false and everyone else to true.
        if (migrated && stored != null) return stored.booleanValue();
        return !viewerOnly;
    }

    /** Defaults to true unless a migrated value is stored. */
    static boolean viewer(boolean migrated, Boolean stored) {
        if (!migrated || stored == null) return true;
        return stored.booleanValue();
    }
}

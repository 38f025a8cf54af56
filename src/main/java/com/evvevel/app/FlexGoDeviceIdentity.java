package com.evvevel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Process-wide Muplex identity: a persisted random install ID, the persisted name generation
 * derived from it, and a random per-process instance ID.
 */
final class FlexGoDeviceIdentity {
    private static final String PREFS = "evvevel_device_identity";
    private static final String ID = "install_id";
    private static final String GENERATION = "name_generation";
    // Random per-process instance ID, generated once when this class is loaded.
    private static final String INSTANCE = randomId();

    private static String cachedId;
    private static int cachedGeneration;
    private static Long launchGeneration;

    private FlexGoDeviceIdentity() {}

    private static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void load(Context context) {
        // Runs at most once per process; afterwards the cached values win over preferences. It is
        // unsynchronized, so it is only called from the synchronized methods below.
        if (cachedId != null) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String storedId = preferences.getString(ID, "");
        int storedGeneration = preferences.getInt(GENERATION, 0);
        // A stored ID that is not 32 lowercase hex digits, or a negative generation, is replaced
        // by a fresh random ID at generation 0.
        boolean valid = storedId != null && storedId.matches("[0-9a-f]{32}") && storedGeneration >= 0;
        if (!valid) {
            storedId = randomId();
            storedGeneration = 0;
            // The commit result is not checked; the new ID is cached either way, so the name stays
            // stable for this process.
            preferences.edit().putString(ID, storedId).putInt(GENERATION, storedGeneration).commit();
        }
        cachedId = storedId;
        cachedGeneration = storedGeneration;
    }

    static synchronized String name(Context context) {
        if (context == null) return FlexGoName.BRAND;
        load(context);
        return FlexGoName.forIdentity(cachedId, cachedGeneration);
    }

    static synchronized String installId(Context context) {
        if (context == null) return "";
        load(context);
        return cachedId;
    }

    /** Process-lifetime instance ID; it is never persisted. */
    static String instanceId() {
        return INSTANCE;
    }

    /**
     * Advances the persisted process generation once per process and caches the result.
     * Returns 0 when no context is given or the generation cannot be stored.
     */
    static synchronized long launchGeneration(Context context) {
        if (context == null) return 0L;
        if (launchGeneration != null) return launchGeneration;
        try {
            load(context);
            SharedPreferences preferences =
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long stored = preferences.getLong("process_generation", 0L);
            // A negative or saturated counter yields 0 rather than overflowing.
            if (stored < 0L || stored == Long.MAX_VALUE) return launchGeneration = 0L;
            long next = stored + 1L;
            // 0 is cached on a failed commit too, so each process makes at most one increment
            // attempt.
            return launchGeneration = preferences.edit().putLong("process_generation", next).commit()
                    ? next : 0L;
        } catch (RuntimeException ignored) {
            return launchGeneration = 0L;
        }
    }

    /** Current committed name generation, or -1 without a context. */
    static synchronized int generation(Context context) {
        if (context == null) return -1;
        load(context);
        return cachedGeneration;
    }

    /**
     * Advances the name generation when another instance with the same name wins the key
     * ordering. Returns true only if the new generation was committed.
     */
    static synchronized boolean observe(Context context, String peerName, String peerId,
                                        String peerInstanceId) {
        if (context == null) return false;
        load(context);
        // Our own announcement seen again never changes the generation.
        if (INSTANCE.equals(peerInstanceId)) return false;
        String localName = FlexGoName.forIdentity(cachedId, cachedGeneration);
        // The install ID plus the instance ID (64 hex chars) keeps two processes of one install
        // distinct in the ordering.
        String localKey = cachedId + INSTANCE;
        String remoteKey = peerId != null && peerId.matches("[0-9a-f]{32}")
                && peerInstanceId != null && peerInstanceId.matches("[0-9a-f]{32}")
                ? peerId + peerInstanceId : "";
        if (!FlexGoName.shouldYield(localName, localKey, peerName, remoteKey)) return false;
        // Stops rather than wrapping to a negative generation, which forIdentity rejects.
        if (cachedGeneration == Integer.MAX_VALUE) return false;
        int next = cachedGeneration + 1;
        // The cache is advanced only after a successful commit, so memory and storage keep the
        // same generation.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(GENERATION, next).commit()) return false;
        cachedGeneration = next;
        return true;
    }
}

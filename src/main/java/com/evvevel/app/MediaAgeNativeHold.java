/*
 * Gates a single native hold on an action identity: beginAccepted arms it when every condition is
 * met, retain re-checks it on each later use and counts successful uses, and clear drops it and
 * records why. Arming, retaining and clearing all run under the instance lock and share the held
 * identity, its deadline and the counters, so a dump built from snapshot sees one consistent
 * state. The identity armed most recently cannot be armed again until a different identity has
 * been armed in between.
 */
package com.evvevel.app;

import java.io.PrintWriter;

/**
 * Holds at most one accepted action identity until it is released, counting arms, exercised
 * retains and releases for the dump.
 */
final class MediaAgeNativeHold {
    /**
     * Immutable key of one action; same() matches instances field by field, so a fresh object
     * describing the same action still matches the held one.
     */
    static final class Identity {
        final long actionId;
        final long tierCreatedMs;
        final int width;
        final int height;
        final long session;
        final long cohort;
        final int epoch;
        final int generation;
        Identity(long actionId, long tierCreatedMs, int width, int height,
                long session, long cohort, int epoch, int generation) {
            this.actionId = actionId;
            this.tierCreatedMs = tierCreatedMs;
            this.width = width;
            this.height = height;
            this.session = session;
            this.cohort = cohort;
            this.epoch = epoch;
            this.generation = generation;
        }
        /**
         * Requires a positive action id, creation time, size and session, while cohort, epoch and
         * generation may be zero.
         */
        private boolean valid() {
            return actionId > 0 && tierCreatedMs > 0 && width > 0 && height > 0
                    && session > 0 && cohort >= 0 && epoch >= 0 && generation >= 0;
        }
        /**
         * Compares all eight fields. A null argument never matches, so calling retain with null
         * releases the hold as an identity mismatch.
         */
        boolean same(Identity other) {
            return other != null && actionId == other.actionId
                    && tierCreatedMs == other.tierCreatedMs
                    && width == other.width && height == other.height
                    && session == other.session && cohort == other.cohort
                    && epoch == other.epoch && generation == other.generation;
        }
    }

    /**
     * Counters and last values copied under the lock, so dump can format them without holding it.
     */
    static final class Snapshot {
        final boolean active;
        final long arms;
        final long exercised;
        final long releases;
        final long deadlineNs;
        final Identity lastIdentity;
        final String lastReleaseReason;
        private Snapshot(boolean active, long arms, long exercised, long releases,
                long deadlineNs, Identity lastIdentity, String lastReleaseReason) {
            this.active = active;
            this.arms = arms;
            this.exercised = exercised;
            this.releases = releases;
            this.deadlineNs = deadlineNs;
            this.lastIdentity = lastIdentity;
            this.lastReleaseReason = lastReleaseReason;
        }
    }

    private Identity active;
    /**
     * Set only when arming and not reset by clear, so snapshots keep reporting the last deadline
     * after a release.
     */
    private long deadlineNs;
    private long arms;
    private long exercised;
    private long releases;
    /**
     * Remembers the most recently armed identity across releases; beginAccepted refuses to arm an
     * identity equal to it.
     */
    private Identity lastIdentity;
    /**
     * Stays "none" until a held identity is first released.
     */
    private String lastReleaseReason = "none";

    /**
     * Returns true when the identity is held and usable. If the held identity matches, it rechecks
     * the deadline, pending state and selection, clearing on any failure, and otherwise returns
     * the hardware flag while keeping the hold. A different identity first releases the old one as
     * superseded and then goes through the arming checks.
     */
    synchronized boolean beginAccepted(boolean enabled, Identity identity, long nowNs,
            long candidateDeadlineNs, boolean selected, boolean fullActionHardware,
            boolean activeExternalShortfall) {
        // Disabling releases any hold at once; with nothing held, clear leaves the counters and
        // the reason untouched.
        if (!enabled) {
            clear("disabled");
            return false;
        }
        if (active != null) {
            if (active.same(identity)) {
                // The held identity is seen again: keep it only while still pending and in time.
                if (nowNs >= deadlineNs) {
                    clear("timeout");
                    return false;
                }
                if (!activeExternalShortfall) {
                    clear("action-no-longer-pending");
                    return false;
                }
                if (!selected) {
                    clear("not-exact-native");
                    return false;
                }
                // Missing full hardware reports false here but keeps the hold, so a later call
                // before the deadline can still succeed.
                return fullActionHardware;
            }
            clear("superseded");
        }
        // Arming needs a strictly future deadline: with nowNs 100, a candidate of 100 is rejected
        // and 101 is accepted. The lastIdentity check blocks re-arming: after A is armed and
        // released, A is refused until B has been armed.
        if (identity == null || !identity.valid() || !activeExternalShortfall
                || !selected || !fullActionHardware
                || candidateDeadlineNs <= nowNs
                || (lastIdentity != null && lastIdentity.same(identity))) {
            return false;
        }
        lastIdentity = identity;
        active = identity;
        deadlineNs = candidateDeadlineNs;
        arms++;
        return true;
    }

    /**
     * Called for each use of the held identity; true means the hold stays and the use counts as
     * exercised. The checks run in a fixed order and the first one that fails names the release
     * reason, so a cancelled action that is also past its deadline is released as
     * action-cancelled.
     */
    synchronized boolean retain(Identity current, long nowNs, boolean activeExternalShortfall,
            boolean backendSettled, boolean backendCancelled, boolean hardLifecycleChange,
            boolean selected, boolean hardwareAvailable) {
        // With nothing held it returns false and counts no release.
        if (active == null) return false;
        // Equality is by action identity fields, not object reference.
        if (!active.same(current)) {
            clear("identity-mismatch");
            return false;
        }
        if (hardLifecycleChange) {
            clear("hard-pressure");
            return false;
        }
        if (backendCancelled) {
            clear("action-cancelled");
            return false;
        }
        if (backendSettled) {
            clear("action-settled");
            return false;
        }
        if (!activeExternalShortfall) {
            clear("action-no-longer-pending");
            return false;
        }
        if (nowNs >= deadlineNs) {
            clear("timeout");
            return false;
        }
        if (!selected) {
            clear("not-exact-native");
            return false;
        }
        // Unavailable hardware refuses this use but, unlike the checks above, keeps the hold.
        if (!hardwareAvailable) return false;
        exercised++;
        return true;
    }

    /**
     * Releases the held identity and counts one release; a null or empty reason is stored as
     * "cleared".
     */
    synchronized void clear(String reason) {
        // Further clears after a release change nothing, so the reason of the first release is
        // kept.
        if (active == null) return;
        active = null;
        releases++;
        lastReleaseReason = reason == null || reason.isEmpty() ? "cleared" : reason;
    }

    synchronized void clear() {
        clear("cleared");
    }

    synchronized Identity held() {
        return active;
    }

    /**
     * Fields are copied under the lock; the identity reference can be shared because its fields
     * are final.
     */
    synchronized Snapshot snapshot() {
        return new Snapshot(active != null, arms, exercised, releases, deadlineNs,
                lastIdentity, lastReleaseReason);
    }

    /**
     * Not synchronized itself, but it reads a single snapshot, so every printed value comes from
     * the same moment. If no identity was ever armed, each identity field prints -1; the session
     * value is printed under the normalStartToken key.
     */
    void dump(PrintWriter pw) {
        Snapshot s = snapshot();
        Identity id = s.lastIdentity;
        // Backslashes in the release reason are escaped first so that the later escapes are not
        // doubled: a reason a"b prints as "a\"b".
        pw.println(new StringBuilder()
                .append("mediaAgeNativeHold selected=true active=").append(s.active)
                .append(" arms=").append(s.arms)
                .append(" exercised=").append(s.exercised)
                .append(" releases=").append(s.releases)
                .append(" deadlineNs=").append(s.deadlineNs)
                .append(" actionId=").append(id == null ? -1 : id.actionId)
                .append(" tierCreatedMs=").append(id == null ? -1 : id.tierCreatedMs)
                .append(" width=").append(id == null ? -1 : id.width)
                .append(" height=").append(id == null ? -1 : id.height)
                .append(" normalStartToken=").append(id == null ? -1 : id.session)
                .append(" cohort=").append(id == null ? -1 : id.cohort)
                .append(" epoch=").append(id == null ? -1 : id.epoch)
                .append(" generation=").append(id == null ? -1 : id.generation)
                .append(" lastReleaseReason=\"")
                .append(s.lastReleaseReason
                        .replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\r", "\\r").replace("\n", "\\n"))
                .append("\"").toString());
    }
}

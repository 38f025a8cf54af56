/*
 * Decides when the encoder may move from a legacy configuration to a native target that
 * CommonAvcFormat.intersection reports for the current viewers at exactly the capture size, and
 * when it must fall back. The caller reports the source through source() and then calls update()
 * repeatedly with viewer capabilities and health; a returned Envelope carries a new revision with
 * either a native target or a null (legacy) target. accept() confirms which revision the encoder
 * applied, and reject() or rejectPeer() record failures that make legacy sticky for the session or
 * for the failing viewers. Each non-static method except rejectInternal is synchronized on the
 * instance, so all this state is read and changed under one lock.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class CommonNativeGeometryGate {
    /**
     * The length of an unbroken healthy period that update() requires before it advertises a
     * native target. The shorter clean-start value is used only when every cleanStartCapable
     * condition holds.
     */
    static final long HEALTHY_MS = 10_000L;
    static final long HEALTHY_MS_CLEAN_START = 4_000L;

    // True only when the caller reports a complete set of stable viewer
    // identities; only then can a rejection be attributed to one viewer.
    private boolean stableIdentitiesComplete;
    /**
     * An announcement of the configuration to use, where a null target means legacy. Each new
     * announcement has the previous revision plus one, except completeInitialLegacy, which keeps
     * the revision and only sets initialComplete.
     */
    final static class Envelope {
        final long revision;
        final CommonAvcFormat.Target target;
        final boolean initialComplete;
        Envelope(long revision, CommonAvcFormat.Target target) {
            this(revision, target, false);
        }
        Envelope(long revision, CommonAvcFormat.Target target,
            boolean initialComplete) {
            this.revision = revision;
            this.target = target;
            this.initialComplete = initialComplete;
        }
    }
    /**
     * Stays at unknown caps until source() is called, so intersections taken before then are
     * computed against an unknown source.
     */
    private CommonAvcFormat.Caps source = CommonAvcFormat.unknown("source-unobserved");
    private int sourceWidth;
    private int sourceHeight;
    /**
     * These hold the audience size and the count of null or unknown caps from the last update().
     * They feed the clean-start check and dump().
     */
    private int members;
    private int unknown;
    private String cohort = "";
    /**
     * When true, no native target is chosen. update() recomputes it from permanentFailure and the
     * failed viewer identities, and an accepted rejection sets it directly.
     */
    private boolean stickyLegacy;
    /**
     * Set by any accepted rejection that cannot be tied to a viewer in the complete current
     * identity set. Nothing clears it, so from then on update() keeps stickyLegacy true.
     */
    private boolean permanentFailure;
    private boolean sawPressure;
    private boolean actualNative;
    /**
     * True after the gate withdraws native in favour of a legacy envelope. While it is set,
     * update() advertises nothing, until accept() confirms the current revision.
     */
    private boolean paused;
    private boolean debugStartupFastAvailable;
    private boolean debugStartupFastSelected;
    private boolean debugStartupFastUsed;
    private long acceptedRevision;
    private long transitions;
    private long failures;
    /**
     * A value of -1 means the health window has not started. Any event that disqualifies native
     * resets it to -1, so the full window must be observed again.
     */
    private long healthySince = -1L;
    /**
     * The window chosen at the last health check. It is kept only for dump().
     */
    private long windowMs = HEALTHY_MS;
    /**
     * The session starts at revision 0 with a legacy target, so the first native announcement is
     * revision 1.
     */
    private Envelope envelope = new Envelope(0L, null);
    private CommonNativeDiagnostics.ConfigHistory configHistory;
    private JSONObject firstRejectedEvidence;
    interface RejectSnapshot { JSONObject capture() throws Exception; }
    /**
     * Holds -1 until the first accepted rejection. Only that first rejection's revision and reason
     * are kept.
     */
    private long firstRejectedRevision = -1L;
    /**
     * Bounds the per-viewer failure history. Once 512 distinct viewers have failed, a rejection
     * from a viewer not already recorded sets permanentFailure instead.
     */
    private static final int MAX_FAILED_IDENTITIES = 512;

    private Set<String> stableIdentities = Collections.emptySet();
    /**
     * Viewers whose rejection was kept per-viewer. While any of them is present, or while presence
     * cannot be checked, update() keeps legacy sticky.
     */
    private final Set<String> failedViewerIdentities = new HashSet<>();

    private String reason = "legacy-initial";

    synchronized void debugSelectStartupFast(boolean enabled) {
        // Startup-fast selection is disabled.
    }

    synchronized void debugDisqualifyStartupFast() {
    }

    synchronized boolean debugStartupFastAvailable() {
        return false;
    }

    synchronized JSONObject debugStartupFastSnapshot() throws JSONException {
        return new JSONObject()
            .put("selected", debugStartupFastSelected)
            .put("available", debugStartupFastAvailable)
            .put("used", debugStartupFastUsed)
            .put("scope", "one-initial-trial-not-4k-capacity-proof");
    }
    /**
     * Only a change of width or height restarts the health window. New caps at the same size, for
     * example 3840x2160 reported again with different caps, keep healthySince.
     */
    synchronized void source(CommonAvcFormat.Caps value, int width, int height) {
        boolean captureChanged = sourceWidth != width || sourceHeight != height;
        if (captureChanged) {
            healthySince = -1L;
            reason = "capture-changed";
        }
        source = value;
        sourceWidth = width;
        sourceHeight = height;
    }
    /**
     * Compares the targets field by field. Two nulls are equal, a single null is not, and fps is
     * compared with ==.
     */
    static boolean same(CommonAvcFormat.Target a, CommonAvcFormat.Target b) {
        return a == b || (a != null && b != null &&
            a.width == b.width && a.height == b.height && a.fps == b.fps &&
            a.profile == b.profile && a.level == b.level);
    }
    /**
     * A revision of 0 or less is left out of the message, while a null target is still written as
     * JSON null.
     */
    static void annotateConfig(JSONObject message, long revision,
            CommonAvcFormat.Target target, int timelineFps) throws JSONException {
        if (revision > 0L) message.put("common_geometry_revision", revision);
        message.put("common_geometry_target", target == null ?
            JSONObject.NULL : target.toJson());
        message.put("common_geometry_fps", timelineFps);
    }
    /**
     * The shorter overloads pass an empty identity set marked incomplete and give no clean-start
     * report. A viewer rejection made under these defaults therefore sets permanentFailure.
     */
    synchronized Envelope update(String sourceCohort,
            List<CommonAvcFormat.Caps> caps, boolean healthy,
            long nowMs) {
        return update(sourceCohort, caps, Collections.emptySet(), false,
            healthy, nowMs);
    }

    synchronized Envelope update(String sourceCohort,
            List<CommonAvcFormat.Caps> caps, Set<String> currentIdentities,
            boolean stableIdentifiersComplete, boolean healthy,
            long nowMs) {
        return update(sourceCohort, caps, currentIdentities,
            stableIdentifiersComplete, healthy, nowMs, false);
    }

    synchronized Envelope update(String sourceCohort,
            List<CommonAvcFormat.Caps> caps, Set<String> currentIdentities,
            boolean stableIdentifiersComplete, boolean healthy,
            long nowMs, boolean startupBurstObserved) {
        return update(sourceCohort, caps, currentIdentities,
            stableIdentifiersComplete, healthy, nowMs, startupBurstObserved,
            null);
    }

    /**
     * Each call refreshes the audience and sticky state and looks for an exact-size target. It
     * then withdraws native with a new legacy envelope, holds by returning null, or, once the
     * health window has elapsed, returns a new native envelope. After a null return, reason says
     * why nothing was announced.
     */
    synchronized Envelope update(String sourceCohort,
            List<CommonAvcFormat.Caps> caps, Set<String> currentIdentities,
            boolean stableIdentifiersComplete, boolean healthy,
            long nowMs, boolean startupBurstObserved,
            Boolean peerCleanStartReported) {
        if (Boolean.FALSE.equals(peerCleanStartReported) &&
            envelope.revision == 0L) {
            // A reported unclean start before the first revision rules out
            // the shorter clean-start health window from now on.
            sawPressure = true;
        }
        // members counts null entries as well, and unknown counts entries that are null or not
        // known.
        members = caps.size();
        unknown = 0;
        for (CommonAvcFormat.Caps peer : caps) if (peer == null || !peer.known) unknown++;
        // Identities count as complete only when the caller says so and also supplies a set. The
        // set is copied into a new HashSet, so later changes by the caller do not affect the
        // checks.
        stableIdentitiesComplete = stableIdentifiersComplete &&
            currentIdentities != null;
        stableIdentities = stableIdentitiesComplete ?
            new HashSet<>(currentIdentities) : Collections.emptySet();
        // Legacy stays sticky while a failed viewer is still in the complete set, or while the set
        // is incomplete. Once every failed viewer has left a complete set, the flag clears unless
        // permanentFailure is set.
        boolean identityCapacityLost = !failedViewerIdentities.isEmpty() &&
            (!stableIdentitiesComplete ||
                !Collections.disjoint(failedViewerIdentities,
                    stableIdentities));
        boolean wasStickyLegacy = stickyLegacy;
        stickyLegacy = permanentFailure || identityCapacityLost;
        // Any change of the sticky state restarts the health window.
        if (stickyLegacy != wasStickyLegacy) healthySince = -1L;
        // A cohort change restarts the health window, even when the exact target is unchanged.
        if (!cohort.equals(sourceCohort)) { cohort = sourceCohort; healthySince = -1L; }
        CommonAvcFormat.Target intersection = null;
        // Takes the first listed common target whose size equals the capture size, so a scaled
        // target is never chosen here.
        if (!stickyLegacy) {
            for (CommonAvcFormat.Target target :
                    CommonAvcFormat.intersection(source, caps)) {
                if (target.width == sourceWidth
                        && target.height == sourceHeight) {
                    intersection = target;
                    break;
                }
            }
        }
        // Native cannot continue when there is no exact target, or when the exact target differs
        // from the one advertised. A live native envelope is then replaced by a paused legacy one;
        // otherwise the call only holds.
        if (intersection == null || (envelope.target != null &&
                !same(intersection, envelope.target))) {
            healthySince = -1L;
            if (envelope.target != null) {
                envelope = new Envelope(envelope.revision + 1L, null);
                paused = true;
                transitions++;
                reason = stickyLegacy ? "sticky-legacy" :
                    "cohort-or-capture-requires-legacy";
                return envelope;
            }
            reason = stickyLegacy ? "sticky-legacy" : "no-exact-common-native";
            return null;
        }
        // A matching native target is already advertised, so there is nothing new to announce.
        if (envelope.target != null) return null;
        // While a legacy switch is unconfirmed or the viewers are unhealthy, the window is reset
        // rather than paused. Health must therefore be continuous.
        if (paused || !healthy) {
            healthySince = -1L;
            reason = paused ? "awaiting-legacy-config" : "awaiting-common-health";
            return null;
        }
        // For example, if the first healthy call is at 1000 ms, the default window yields the
        // native envelope at the first call with nowMs of 11000 or more. With a clean start, that
        // becomes 5000 or more.
        if (healthySince < 0L) healthySince = nowMs;
        // The shorter window applies only to a first, never-native episode
        // with a reported clean start, no pressure, a complete identity set
        // and a fully known, non-empty audience.
        boolean cleanStartCapable =
            Boolean.TRUE.equals(peerCleanStartReported) &&
            !sawPressure && stableIdentifiersComplete &&
            stableIdentitiesComplete && unknown == 0 && members > 0 &&
            !stickyLegacy && envelope.revision == 0L && !actualNative &&
            transitions == 0L;
        windowMs = cleanStartCapable ? HEALTHY_MS_CLEAN_START :
            HEALTHY_MS;
        if (nowMs - healthySince < windowMs) {
            reason = "common-health-window";
            return null;
        }
        // A new native envelope resets the window, so a later withdrawal and recovery must wait
        // out a full window again.
        envelope = new Envelope(envelope.revision + 1L, intersection);
        transitions++;
        healthySince = -1L;
        reason = "advertised-common-native-trial";
        return envelope;
    }
    /**
     * Without a viewer id, an accepted rejection always sets permanentFailure.
     */
    synchronized Envelope reject(long revision, String why) {
        return rejectInternal(revision, why, null, false, null);
    }

    /**
     * The rejection can stay per-viewer only if viewerId is in the complete identity set from the
     * last update().
     */
    synchronized Envelope rejectPeer(long revision, String why, String viewerId,
            RejectSnapshot snapshot) {
        return rejectInternal(revision, why, viewerId, true, snapshot);
    }

    private Envelope rejectInternal(long revision, String why, String viewerId,
            boolean peerScoped, RejectSnapshot snapshot) {
        // Only a rejection of the current positive revision counts, and only while legacy is not
        // already sticky. Stale or repeated reports are therefore ignored, and failures is not
        // incremented for them.
        if (stickyLegacy || revision <= 0L || revision != envelope.revision) return null;
        boolean first = firstRejectedRevision < 0L;
        // A rejection by a viewer in the complete current identity set is
        // remembered for that viewer while the bounded history has room;
        // any other rejection makes legacy permanent for the session.
        if (peerScoped && stableIdentitiesComplete && viewerId != null &&
                stableIdentities.contains(viewerId) &&
                (failedViewerIdentities.size() < MAX_FAILED_IDENTITIES ||
                    failedViewerIdentities.contains(viewerId))) {
            failedViewerIdentities.add(viewerId);
        } else permanentFailure = true;
        // Only the session's first accepted rejection is recorded for dump(). A null reason is
        // stored as UNKNOWN.
        if (first) {
            firstRejectedRevision = revision;
            firstRejectedWhy = why != null ? why : "UNKNOWN";
        }
        stickyLegacy = true; healthySince = -1L; failures++;
        reason = "rejected-" + why;
        // If no native target is advertised and no native configuration is applied, there is
        // nothing to withdraw. The state becomes sticky legacy, but no envelope is returned.
        if (envelope.target == null && !actualNative) return null;
        // Otherwise a legacy envelope with the next revision is issued, and it stays paused until
        // accept() confirms it.
        envelope = new Envelope(envelope.revision + 1L, null);
        paused = true; transitions++;
        return envelope;
    }
    private String firstRejectedWhy = "UNKNOWN";

    synchronized Envelope reject(long revision, String why,
            RejectSnapshot snapshot) {
        return rejectInternal(revision, why, null, false, snapshot);
    }
    /**
     * Confirms that the encoder applied a revision at the given coded size, and returns whether
     * that confirmation counts. A size whose longer side is at most 1920 is treated as legacy: the
     * revision must lie between the last accepted revision and the current one, and must be
     * exactly the current one while paused. For example, when paused at revision 3, accept(2)
     * returns false and accept(3) returns true and unpauses.
     */
    synchronized boolean accept(long revision, CommonAvcFormat.Target wire, int sourceCodedWidth, int sourceCodedHeight) {
        if (sourceCodedWidth <= 0 || sourceCodedHeight <= 0) return false;
        if (Math.max(sourceCodedWidth, sourceCodedHeight) <= 1920) {
            if (revision < acceptedRevision || revision > envelope.revision ||
                    (paused && revision != envelope.revision)) return false;
            actualNative = false;
            acceptedRevision = revision;
            if (!paused || revision == envelope.revision) { paused = false; reason = "legacy-config"; }
            return !paused;
        }
        // A native confirmation must match the current revision, its target and the coded size
        // exactly. Because same() treats two nulls as equal, the wire == null test is what rejects
        // a native confirmation while legacy is announced.
        if (stickyLegacy || revision != envelope.revision ||
                !same(wire, envelope.target) || wire == null ||
                wire.width != sourceCodedWidth ||
                wire.height != sourceCodedHeight) return false;
        actualNative = true;
        acceptedRevision = revision;
        paused = false;
        reason = "native-config-advertised-not-measured";
        return true;
    }
    synchronized boolean paused() { return paused; }
    synchronized long revision() { return envelope.revision; }
    synchronized Envelope envelope() { return envelope; }
    /**
     * Runs the same exact-size search as update() but changes no state and applies no health
     * window.
     */
    synchronized boolean hasNativeCandidate(List<CommonAvcFormat.Caps> caps) {
        if (stickyLegacy) return false;
        for (CommonAvcFormat.Target target :
                CommonAvcFormat.intersection(source, caps)) {
            if (target.width == sourceWidth
                    && target.height == sourceHeight) return true;
        }
        return false;
    }
    /**
     * Marks the initial legacy phase complete without a new revision. This happens only while
     * nothing native is advertised or applied and nothing is paused, and a repeated call returns
     * null.
     */
    synchronized Envelope completeInitialLegacy() {
        if (envelope.target != null || actualNative || paused ||
                envelope.initialComplete) return null;
        envelope = new Envelope(envelope.revision, null, true);
        healthySince = -1L;
        reason = "initial-legacy-complete";
        return envelope;
    }
    synchronized boolean actualNative() { return actualNative; }
    synchronized void acceptedConfig(JSONObject message, long revision,
            int timelineFps, long ptsUs) {
    }
    /**
     * Writes one line. sessionSticky shows permanentFailure, and firstRejectRevision reads UNKNOWN
     * until a rejection is accepted.
     */
    synchronized void dump(java.io.PrintWriter writer) {
        StringBuilder sb = new StringBuilder()
            .append("commonNativeGeometry enabled=true revision=")
            .append(envelope.revision).append(" target=")
            .append(envelope.target == null ? "legacy" :
                envelope.target.width + "x" + envelope.target.height +
                    "@" + envelope.target.fps)
            .append(" profile=")
            .append(envelope.target == null ? "legacy" :
                String.valueOf(envelope.target.profile)).append(" source=")
            .append(sourceWidth).append("x").append(sourceHeight)
            .append(" members=").append(members)
            .append(" unknown=").append(unknown)
            .append(" sourceCapsKnown=").append(source.known)
            .append(" sourceCodec=").append(source.codec)
            .append(" sourceTargets=").append(source.targets.size())
            .append(" actualNative=").append(actualNative)
            .append(" paused=").append(paused)
            .append(" stickyLegacy=").append(stickyLegacy)
            .append(" sessionSticky=").append(permanentFailure)
            .append(" failedViewerIdentityCount=")
            .append(failedViewerIdentities.size())
            .append(" currentIdentitiesComplete=")
            .append(stableIdentitiesComplete)
            .append(" healthWindowMs=").append(windowMs)
            .append(" sawPressure=").append(sawPressure)
            .append(" healthySinceMs=").append(healthySince)
            .append(" transitions=").append(transitions)
            .append(" failures=").append(failures)
            .append(" reason=").append(reason)
            .append(" firstRejectRevision=")
            .append(firstRejectedRevision < 0L ? "UNKNOWN" :
                String.valueOf(firstRejectedRevision))
            .append(" firstRejectWhy=").append(firstRejectedWhy);
        writer.println(sb);
    }
}

/*
 * Plans and runs relay routes that carry a presenter's media to a set of receivers through peer
 * devices, with direct delivery from the source as the fallback. A process-wide precheck is
 * started and stopped through static methods. It surveys available peers every four seconds on one
 * scheduled thread, records each peer's capabilities and response timing, and drafts a plan
 * whenever two or more receivers are selected. Each instance then calls prepare, which reuses a
 * matching draft or plans again, reserves the chosen relays and possibly one standby. Next,
 * activate starts the relays parent-first and publishes an endpoint for each receiver. A watcher
 * thread polls relay health between 60 ms pauses and moves affected receivers to the standby or
 * back to the source when a relay fails; cancel and close stop this work and release every tracked
 * reservation.
 */
package com.evvevel.app;

import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PresenterRelayRoutes {
    /**
     * Status-call deadline for a relay with no established persistent control channel; once the
     * channel has observed anything, the shorter 120 ms deadline applies, so a stalled relay is
     * noticed sooner.
     */
    private static final int LEGACY_STATUS_DEADLINE_MS = 700;
    private static final int ESTABLISHED_STATUS_DEADLINE_MS = 120;
    /**
     * Media progress counts as recent up to these ages, the longer one for legacy relays; the
     * watcher also uses the established value to judge when a persistent channel's last
     * observation is stale.
     */
    private static final int LEGACY_MEDIA_FRESH_MS = 1_200;
    private static final int ESTABLISHED_MEDIA_FRESH_MS = 350;
    /**
     * Pause between health rounds in the watcher, applied after each round's checks and fallbacks.
     */
    private static final int ROUTE_WATCH_INTERVAL_MS = 60;

    /**
     * What the routes need from a receiver: its address, an optional wall id for layout
     * assignments, an optional source address used when falling back, the endpoint protocol
     * version (below 1 it only ever gets the plain source endpoint), and the request id and token
     * used to push route changes to it.
     */
    interface Audience {
        String address();
        String wallId();
        String sourceAddress();
        int endpointVersion();
        long request();
        String token();
    }

    /**
     * The single process-wide precheck, null while stopped; readers copy it into a local and
     * compare identities, so a stop or restart during a task makes that task drop its result.
     */
    private static volatile Precheck precheck;
    /**
     * Response-time statistics keyed by peerKey. They are shared across surveys and kept until
     * fifteen minutes pass without a sample or until the precheck stops.
     */
    private static final Map<String, LinkQuality> LINK_QUALITY = new ConcurrentHashMap<>();
    /**
     * Bumped on every network change; a survey recorded under an older revision no longer counts
     * as fresh and is not published if the bump happens while it runs.
     */
    private static final AtomicLong NETWORK_REVISION = new AtomicLong();

    /**
     * Idempotent under the class lock, so a second call while running does nothing. The first
     * refresh runs at once, then each later one starts four seconds after the previous one ended,
     * so slow surveys never overlap.
     */
    static synchronized void startPrecheck() {
        if (precheck != null) return;
        Precheck active = new Precheck();
        precheck = active;
        active.worker.scheduleWithFixedDelay(
                active::refresh, 0, 4, TimeUnit.SECONDS);
    }

    /**
     * Clearing the field first makes running refreshes and queued selection tasks see that they
     * are no longer current and drop their results; cancelling the scope then aborts their
     * in-flight requests.
     */
    static synchronized void stopPrecheck() {
        Precheck active = precheck;
        precheck = null;
        if (active == null) return;
        active.scope.cancel();
        active.worker.shutdownNow();
        LINK_QUALITY.clear();
    }

    /**
     * Only bumps the revision; the next freshness check or refresh notices the change.
     */
    static void precheckNetworkChanged() {
        NETWORK_REVISION.incrementAndGet();
    }

    /**
     * Records the receivers picked during selection and plans for them on the precheck thread. An
     * unchanged list is ignored, any change drops the previous draft, and fewer than two receivers
     * leave no draft because relaying needs at least two.
     */
    static void selectionChanged(JSONArray selected) {
        final Precheck active = precheck;
        if (active == null) return;
        final List<String> next = new ArrayList<>();
        for (int i = 0; i < selected.length(); i++)
            next.add(selected.optString(i));
        // Compares contents, so sending the same addresses again keeps the current draft.
        if (next.equals(active.selected)) return;
        active.selected = next;
        active.draft = null;
        // Returning here leaves draft null, so prepare plans on its own.
        if (next.size() < 2) return;
        try {
            active.worker.execute(() -> {
                // Compares identity: if a newer selection replaced this list before the task ran,
                // the task skips planning.
                if (active.selected == next) planSelection(active);
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Forgets the selection and its draft; the precheck keeps surveying.
     */
    static void clearSelection() {
        final Precheck active = precheck;
        if (active == null) return;
        active.selected = Collections.emptyList();
        active.draft = null;
    }

    /**
     * Asks the encoding profile for a starting bit rate from the real display size and the given
     * frame rate. If the window service is missing or the metrics stay zero, 6000 kbps is used.
     */
    private static int displayQualityKbps(int fps) {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windows = MainActivity.appContext().getSystemService(WindowManager.class);
        if (windows != null) windows.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels > 0 && metrics.heightPixels > 0
                ? FixedEncodingProfile.initialKbps(metrics.widthPixels, metrics.heightPixels, fps)
                : 6_000;
    }

    /**
     * Builds a Draft for the current selection from the latest survey, so prepare can reuse its
     * plan instead of planning again during startup.
     */
    private static void planSelection(Precheck active) {
        final Survey evidence = active.latest;
        final List<String> expected = active.selected;
        // Gives up unless this precheck is still current, the survey is fresh for the present
        // local address, at least two receivers are selected and every one is in the survey's
        // local address family.
        if (precheck != active || evidence == null
                || !evidence.fresh(RelayControlServer.localAddress())
                || expected.size() < 2 || expected.stream().anyMatch(
                        address -> !LanIp.sameFamily(address, evidence.localAddress)))
            return;
        // Candidates are matched against the selected receivers, so a peer that is itself a
        // receiver is identified by the selected address.
        final List<Candidate> chosen = candidates(
                availablePeers(evidence.localAddress),
                evidence.capabilities, expected);
        // Several announced interfaces of one relay collapse to the candidate
        // with the highest capacity.
        final Map<String, Candidate> uniqueChosen = uniqueCandidates(chosen);
        // Node order follows the first appearance of each relay id in the candidate list.
        final List<RelayTopologyPlanner.Node> draftNodes = new ArrayList<>();
        for (Candidate candidate : uniqueChosen.values()) draftNodes.add(candidate.node);
        // The startup frame rate and the display-based bit rate are the same inputs prepare uses,
        // which lets sameDecisionInputs match later.
        final int draftStartupFps = new SourceFrameRateStore(MainActivity.appContext()).startup();
        final RelayNetworkFacts.Snapshot draftFacts =
                RelayNetworkFacts.observe(MainActivity.appContext());
        final RelayNetworkFacts.Link draftOwner = draftFacts.owner(evidence.localAddress);
        // Draft runs the planner in its constructor, on this thread. The final true assumes
        // prepared media; prepare only reuses the plan if its own input makes the same decision.
        final Draft draft = new Draft(evidence, new RelayTopologyPlanner.Input(
                draftFacts.addressOwnerRoute(evidence.localAddress), expected, draftNodes,
                displayQualityKbps(draftStartupFps), draftStartupFps,
                draftOwner == null ? Double.NaN : draftOwner.phyMbps,
                RelayCalibration.measuredUpload(evidence.localAddress),
                existingEgress(draftOwner), true));
        // Store the draft only if the selection and the survey are unchanged.
        if (precheck == active && active.selected == expected && active.latest == evidence)
            active.draft = draft;
    }

    /**
     * Keeps one candidate per relay id, the one with the highest capacity; a tie keeps the first
     * seen, and ids stay in first-appearance order. Example: A(10), B(5), A(12) give A(12), B(5).
     */
    private static Map<String, Candidate> uniqueCandidates(List<Candidate> values) {
        final Map<String, Candidate> best = new LinkedHashMap<>();
        for (Candidate candidate : values) {
            final Candidate previous = best.get(candidate.id);
            if (previous == null || candidate.node.capacity() > previous.node.capacity())
                best.put(candidate.id, candidate);
        }
        return best;
    }

    /**
     * Media already leaving through a link, in Mbps: the relay payload reserved on its network
     * plus the estimated media payload on its addresses (negative estimates count as zero), both
     * in kbps, divided by 1000. Example: 2000 + 3500 kbps gives 5.5. A null link gives zero.
     */
    private static double existingEgress(RelayNetworkFacts.Link link) {
        if (link == null) return 0;
        return (WiredTcpRelay.reservedPayloadKbps(link.network)
                + Math.max(0L, ShareService.estimatedMediaPayloadKbps(link.addresses))) / 1_000.0;
    }

    /**
     * Refresh the precheck survey in the background unless a current one is
     * younger than two seconds.
     */
    static void refreshWhileChoosing() {
        // earlyRefresh lets only one early refresh be pending; it is cleared in finally, or at
        // once if the executor has shut down and rejects the task, so it cannot stay set.
        final Precheck active = precheck;
        if (active == null || !active.earlyRefresh.compareAndSet(false, true)) return;
        try {
            active.worker.execute(() -> {
                try {
                    final Survey evidence = active.latest;
                    // Refreshes when there is no survey, the network changed since it, or it is
                    // older than 2000 ms; otherwise the request is dropped.
                    if (evidence == null
                            || evidence.networkRevision != NETWORK_REVISION.get()
                            || SystemClock.elapsedRealtime() - evidence.measuredAt > 2_000L) {
                        active.refresh();
                    }
                } finally {
                    active.earlyRefresh.set(false);
                }
            });
        } catch (RejectedExecutionException ignored) {
            active.earlyRefresh.set(false);
        }
    }

    /**
     * Reports CHECKING until a survey is fresh for the current local address, then READY with its
     * age, its two best candidate addresses and how many peers answered. The candidate fields are
     * empty strings when the survey found fewer candidates.
     */
    static JSONObject precheckStatus() throws JSONException {
        final Precheck active = precheck;
        final Survey evidence = active == null ? null : active.latest;
        if (evidence == null || !evidence.fresh(RelayControlServer.localAddress())) {
            return new JSONObject().put("state", "CHECKING");
        }
        return new JSONObject()
                .put("state", "READY")
                .put("age_ms", SystemClock.elapsedRealtime() - evidence.measuredAt)
                .put("primary_candidate", evidence.preferred)
                .put("standby_candidate", evidence.standby)
                .put("capability_responses", evidence.capabilities.size());
    }

    /**
     * Filters the beacon's peer list to entries marked available and drops the entry whose address
     * is the local one; entries that are not objects are skipped.
     */
    private static List<JSONObject> availablePeers(String local) {
        final JSONArray all = RelayBeacon.peers();
        final List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            final JSONObject candidate = all.optJSONObject(i);
            if (candidate == null || !candidate.optBoolean("available")
                    || local.equals(candidate.optString("address"))) continue;
            result.add(candidate);
        }
        return result;
    }

    // One key per installation, process instance and announced address.
    private static String peerKey(JSONObject peer) {
        // A restarted peer gets a new instance id and therefore a new key, so its old capabilities
        // and link quality stop matching.
        return peer.optString("node_id") + "/" + peer.optString("instance_id")
                + "/" + peer.optString("address");
    }

    /**
     * Candidates from the latest survey for these receivers, or an empty list when there is no
     * survey or it is not fresh for this address. Peers are read from the beacon again, so a peer
     * that left since the survey drops out.
     */
    private static List<Candidate> currentPrecheck(
            String local, List<String> expected) {
        final Precheck active = precheck;
        final Survey evidence = active == null ? null : active.latest;
        return evidence == null || !evidence.fresh(local) ? Collections.emptyList()
                : candidates(availablePeers(local),
                        evidence.capabilities, expected);
    }

    /**
     * Turns each peer that has a capability reply and a link-quality record, and supports wired
     * forwarding version 1 or higher, into at most one Candidate. Every address of every
     * wired-candidate link is turned into a planner Node, and the best one by address family and
     * capacity is kept.
     */
    private static List<Candidate> candidates(List<JSONObject> peers,
            Map<String, JSONObject> capabilities, List<String> receiverAddresses) {
        final List<Candidate> result = new ArrayList<>();
        for (JSONObject peer : peers) {
            final String key = peerKey(peer);
            final JSONObject capability = capabilities.get(key);
            final LinkQuality measured = LINK_QUALITY.get(key);
            if (capability == null || measured == null
                    || capability.optInt("wired_bound_forwarding_version") < 1) continue;
            // One selected receiver may advertise several addresses for the
            // same device; identify the peer by the selected one.
            final String availableAddress = peer.optString("address");
            // Defaults to the announced address when the peer is not one of the receivers.
            String selectedAddress = availableAddress;
            for (String receiver : receiverAddresses) {
                if (receiver.equals(availableAddress)
                        || contains(peer.optJSONArray("addresses"), receiver)) {
                    selectedAddress = receiver;
                    break;
                }
            }
            final JSONArray links = capability.optJSONArray("links");
            if (links == null) continue;
            // With no receivers, as in a survey, the announced address stands in, and the family
            // filter below is skipped.
            final String firstReceiver = receiverAddresses.isEmpty()
                    ? availableAddress : receiverAddresses.get(0);
            Candidate best = null;
            // Delay, jitter and reliability from the peer's link quality, the same for all of its
            // addresses.
            final double[] measuredFacts = measured.facts();
            for (int i = 0; i < links.length(); i++) {
                final JSONObject link = links.optJSONObject(i);
                if (link == null || !link.optBoolean("wired_candidate")) continue;
                final JSONArray addresses = link.optJSONArray("addresses");
                if (addresses == null) continue;
                for (int j = 0; j < addresses.length(); j++) {
                    final String listenAddress =
                            LanIp.withoutZone(addresses.optString(j));
                    // Skips addresses that are not unicast and, when receivers are given,
                    // addresses in a different family from the first receiver.
                    if (!LanIp.unicast(listenAddress)
                            || (!receiverAddresses.isEmpty()
                            && !LanIp.sameFamily(firstReceiver, listenAddress))) {
                        continue;
                    }
                    // Reach the listen address through a peer address of the
                    // same family, falling back to the announced address.
                    String peerBinding = availableAddress;
                    // Example: a peer announced over IPv4 with an IPv6 listen address binds
                    // through its first IPv6 address, if it lists one.
                    final JSONArray peerAddresses = peer.optJSONArray("addresses");
                    if (!LanIp.sameFamily(availableAddress, listenAddress) && peerAddresses != null) {
                        for (int k = 0; k < peerAddresses.length(); k++) {
                            final String candidate = peerAddresses.optString(k);
                            if (LanIp.sameFamily(candidate, listenAddress)) {
                                peerBinding = candidate;
                                break;
                            }
                        }
                    }
                    final String bindingAddress = peerBinding;
                    final String canonicalListen;
                    try {
                        // Converts the wire form relative to the binding address; an address that
                        // cannot be resolved drops only this listen address.
                        canonicalListen = LanIp.fromWire(listenAddress, bindingAddress);
                    } catch (UnknownHostException ignored) {
                        continue;
                    }
                    // Without a measured interface payload, use the calibrated
                    // upload of the peer.
                    double payload = number(link, "measured_payload_mbps");
                    // A missing or non-numeric payload arrives here as NaN from number().
                    if (!Double.isFinite(payload)) {
                        payload = RelayCalibration.measuredPeerUpload(
                                peer.optString("node_id"), peer.optString("instance_id"),
                                addresses);
                    }
                    // True only when the selected address is one of the receivers, that is, when
                    // the peer is itself a receiver.
                    final boolean directToFirst =
                            receiverAddresses.contains(selectedAddress);
                    // Kbps fields are divided by 1000 to get Mbps and memory bytes by 1024 squared
                    // to get MiB; absent values stay NaN. The last three arguments are the delay,
                    // jitter and reliability read above.
                    final RelayTopologyPlanner.Node node = new RelayTopologyPlanner.Node(selectedAddress,
                            canonicalListen, directToFirst, true,
                            number(link, "negotiated_phy_mbps"),
                            payload, number(link, "non_relay_media_payload_kbps") / 1_000.0,
                            number(link, "relay_reserved_payload_kbps") / 1_000.0,
                            number(capability, "process_cpu_fraction"),
                            number(capability, "available_memory_bytes") / (1024.0 * 1024.0),
                            measuredFacts[0], measuredFacts[1], measuredFacts[2]);
                    // Because && binds tighter than ||, this replaces the best when there is none
                    // yet, when the new address matches the first receiver's family and the best
                    // does not, or when both share a family and the new node has more capacity.
                    // Example: receivers on IPv4, best on IPv6; an IPv4 listen address wins
                    // whatever its capacity.
                    if (best == null
                            || LanIp.sameFamily(firstReceiver, canonicalListen)
                                    && !LanIp.sameFamily(firstReceiver, best.address)
                            || (LanIp.sameFamily(canonicalListen, best.address)
                                    && node.capacity() > best.node.capacity())) {
                        // The candidate's id is the selected address, its control address is the
                        // binding address and its media address is the canonical listen address;
                        // relay control version 1 or higher turns on persistent control.
                        best = new Candidate(selectedAddress, bindingAddress, canonicalListen, node, measured,
                                capability.optInt("relay_control_version") >= 1, peer);
                    }
                }
            }
            // A peer with no usable wired address yields no candidate.
            if (best == null) continue;
            result.add(best);
        }
        return result;
    }

    /**
     * Read-only view of the audience passed in; its order decides the order of endpoint
     * publication and layout assignment.
     */
    private final List<? extends Audience> audience;
    /**
     * Combined with stopping in active(); once it reports false, reservation, activation,
     * alignment and the watcher stop.
     */
    private final BooleanSupplier owned;
    private final boolean mediaPrepared;
    /**
     * Remembers which request and endpoint generation each receiver has confirmed, so align skips
     * repeat pushes.
     */
    private final RelayRouteAcks acknowledgements = new RelayRouteAcks();
    /**
     * Scope of every owned request in this session; cancel aborts them, and controlsRetired waits
     * until none are in flight.
     */
    private final RelayNetworkClient.ControlScope work = new RelayNetworkClient.ControlScope();
    /**
     * Every reservation attempt, whether it succeeded or failed, primary or standby. It is
     * copy-on-write because the watcher, layout pushes and release iterate it while reservations
     * append to it.
     */
    private final List<Root> roots = new CopyOnWriteArrayList<>();
    /**
     * Planned relay id to its reserved root; filled only during prepare.
     */
    private final Map<String, Root> primary = new LinkedHashMap<>();
    /**
     * Relay id to the id of its parent relay from the plan; a missing or empty parent means the
     * relay pulls from the source.
     */
    private final Map<String, String> parent = new LinkedHashMap<>();
    /**
     * Parent-first order from the plan, followed by activate.
     */
    private List<String> activationOrder = java.util.Collections.emptyList();
    /**
     * Receiver address to the endpoint it should use; receivers missing here fall back to the
     * source in endpoint().
     */
    private final Map<String, RelayMediaEndpoint> endpoints = new ConcurrentHashMap<>();
    /**
     * Receiver address to the root now serving it; recoverAffected uses it to find the receivers
     * behind a failed relay.
     */
    private final Map<String, Root> current = new ConcurrentHashMap<>();
    /**
     * Failover generation for each receiver. Startup relay endpoints use 1, so the first failover
     * for a receiver gets 2, the next 3, and so on.
     */
    private final Map<String, Long> endpointGenerations = new ConcurrentHashMap<>();
    final RelayRoleRoster.Standby standbyRole = new RelayRoleRoster.Standby();
    /**
     * Code for the final routing decision, shown in snapshot.
     */
    private volatile String reason = "DIRECT_UNMEASURED";
    /**
     * Session stage for diagnostics, moving from PREPARING to RESERVED or DIRECT, then to an
     * active or fallback state.
     */
    private volatile String phase = "PREPARING";
    private volatile boolean prepared;
    private volatile boolean usedSelectionPlan;
    private volatile boolean stopping;
    private volatile String sourceHost;
    private volatile String sourceCode;
    /**
     * Returns the elapsed-realtime time of the last media progress for a role name; values of zero
     * or below count as unknown. The default reports unknown for every role.
     */
    private volatile ToLongFunction<String> mediaProgressAtMs = ignored -> -1;
    /**
     * Revision 0 means no layout was published yet; the watcher and handover only push layouts
     * once the revision is above zero.
     */
    private volatile Layout layout = new Layout(new JSONObject(), 0);
    /**
     * The route-health watcher, created only when prepare reserved relays.
     */
    private volatile Thread worker;
    // Preparation must finish before the controls count as retired.
    private volatile boolean preparing;
    private volatile boolean workerRetired;
    // The standby reservation runs on its own thread and is joined the same way.
    private volatile boolean reservingStandby;
    /**
     * Plan frozen by prepare, used for the source copy count and diagnostics.
     */
    private volatile RelayTopologyPlanner.Plan planned;
    /**
     * Startup caps derived from the frozen plan; the default applies until freeze runs.
     */
    private volatile StartupMediaBudget budget = StartupMediaBudget.DEFAULT;
    /**
     * The reserved standby, or null; recovery activates it when a primary fails.
     */
    private volatile Root backup;
    /**
     * Stream rate sent to relays when reserving; it starts at the display quality and becomes the
     * chosen plan's rate in freeze.
     */
    private int upperKbps;
    private volatile double sourceGoodput = Double.NaN;
    private volatile double sourceBudget = Double.NaN;
    private volatile double sourcePhy = Double.NaN;
    /**
     * Candidates considered during prepare, one per relay id, kept for snapshot.
     */
    private volatile List<Candidate> scoredCandidates = Collections.emptyList();
    /**
     * Set last in activate. Before that, watcher failures are recorded but not rerouted, and no
     * standby connection is opened.
     */
    private volatile boolean sourceReady;
    private volatile Consumer<String> retireSourceRoot;
    /**
     * Elapsed-realtime marks for diagnostics; the handover marks stay -1 until the first recovery.
     */
    private volatile long primaryReservedMs;
    private volatile long standbyFinishedMs;
    private volatile long handoverStartedAtMs = -1;
    private volatile long handoverSourceRetiredAtMs = -1;
    private volatile long handoverRouteUpdateStartedAtMs = -1;
    private volatile long handoverRoutesReturnedAtMs = -1;
    private volatile long handoverCommittedAtMs = -1;
    /**
     * Whether the last standby activation used a plain request or the preconnected one.
     */
    private volatile String handoverActivationConfirmation = "NONE";
    /**
     * At most one pending preconnected standby activation; read and replaced only while holding
     * this object's lock.
     */
    private volatile StandbyAttempt preparedActivation;
    // Serializes recovery from failed relays.
    private final Object routeRecovery = new Object();
    /**
     * Opener threads still running; controlsRetired waits until it is zero.
     */
    private final AtomicInteger openingStandby = new AtomicInteger();

    /**
     * Wraps the audience list read-only and freezes the set of receiver addresses; duplicate
     * addresses collapse and the first order is kept.
     */
    PresenterRelayRoutes(List<? extends Audience> audience,
                         BooleanSupplier owned, boolean mediaPrepared) {
        this.mediaPrepared = mediaPrepared;
        this.audience = Collections.unmodifiableList(audience);
        this.owned = owned;
        final Set<String> leaves = new LinkedHashSet<>();
        for (Audience item : audience) leaves.add(item.address());
        frozenAudience = Collections.unmodifiableSet(leaves);
    }

    /**
     * Receiver addresses fixed at construction; align ignores receivers outside this set.
     */
    private final Set<String> frozenAudience;

    /**
     * While an activated primary is in use, open the activation connection to
     * the reserved standby ahead of a possible failover.
     */
    private void prepareStandbyConnection(Root active) {
        // Copied once, since the field may change while the opener runs.
        final Root prepared = backup;
        // Only after activation, for an activated primary, and only with a backup that is live and
        // not yet activated.
        if (!sourceReady || !active.activated || active.standby || prepared == null
                || prepared.failed || prepared.retired || prepared.activated) return;
        final StandbyAttempt attempt;
        // Checking and publishing preparedActivation under the lock means concurrent watcher calls
        // for different primaries open at most one connection.
        synchronized (this) {
            if (!active() || preparedActivation != null) return;
            attempt = new StandbyAttempt(active, prepared);
            preparedActivation = attempt;
            openingStandby.incrementAndGet();
        }
        // The connection is opened on its own daemon thread so the health round is not delayed.
        final Thread opener = new Thread(() -> {
            try {
                final RelayNetworkClient.PreparedPost connection =
                        RelayNetworkClient.prepareActivation(prepared.candidate.control, work);
                // If the attempt was already taken or discarded, opened closes the connection
                // instead of storing it.
                attempt.opened(connection);
            } catch (IOException | RuntimeException ignored) {
                // Activation then uses an ordinary request.
            } finally {
                openingStandby.decrementAndGet();
            }
        }, "Muplex-standby-socket");
        opener.setDaemon(true);
        // If the thread cannot start, the counter and the attempt are undone before the error is
        // rethrown.
        try {
            opener.start();
        } catch (RuntimeException | Error failed) {
            openingStandby.decrementAndGet();
            discardPreparedStandby(active);
            throw failed;
        }
    }

    /**
     * Drops the pending attempt; with a primary, only when the attempt belongs to it, with null in
     * any case. close marks it finished, so a connection still being opened is closed when it
     * arrives.
     */
    private synchronized void discardPreparedStandby(Root primary) {
        final StandbyAttempt prepared = preparedActivation;
        if (prepared == null || primary != null && prepared.primary != primary) return;
        preparedActivation = null;
        prepared.close();
    }

    /**
     * Hands out the connection only when it was opened for this standby; the attempt is cleared
     * either way once it matches.
     */
    private synchronized RelayNetworkClient.PreparedPost takePreparedStandby(Root target) {
        final StandbyAttempt prepared = preparedActivation;
        if (prepared == null || prepared.spare != target) return null;
        preparedActivation = null;
        return prepared.take();
    }

    /**
     * Hand-off for one preconnected activation: the opener thread delivers a connection through
     * opened, and activation or a discard takes it once. The finished flag makes a late connection
     * close itself.
     */
    private static final class StandbyAttempt implements AutoCloseable {
        final Root primary;
        final Root spare;
        private RelayNetworkClient.PreparedPost ready;
        private long openedAtMs;
        private boolean finished;

        StandbyAttempt(Root primary, Root spare) {
            this.primary = primary;
            this.spare = spare;
        }

        /**
         * The time is recorded so take can reject a connection that has sat idle too long.
         */
        synchronized void opened(RelayNetworkClient.PreparedPost connection) {
            if (finished) connection.close();
            else {
                ready = connection;
                openedAtMs = SystemClock.elapsedRealtime();
            }
        }

        /**
         * A connection held for more than 1200 ms is closed and null is returned, so activation
         * falls back to an ordinary request. Example: opened at 10000, taken at 11500, so 1500 >
         * 1200 and it is closed.
         */
        synchronized RelayNetworkClient.PreparedPost take() {
            finished = true;
            final RelayNetworkClient.PreparedPost connection = ready;
            ready = null;
            if (connection == null) return null;
            if (SystemClock.elapsedRealtime() - openedAtMs > 1_200L) {
                connection.close();
                return null;
            }
            return connection;
        }

        /**
         * Takes the connection, even a fresh one, and closes it, so nothing stays open after a
         * discard.
         */
        @Override
        public void close() {
            final RelayNetworkClient.PreparedPost connection = take();
            if (connection != null) connection.close();
        }
    }

    /**
     * True until cancel runs and while the owner still owns the session.
     */
    private boolean active() {
        return !stopping && owned.getAsBoolean();
    }

    /**
     * Decides between direct and relayed delivery and reserves the relays. Every exit, including
     * the early returns, passes through finally, which publishes prepared and phase and starts the
     * watcher only when relays are reserved and the session is still active.
     */
    void prepare() {
        preparing = true;
        try {
            sourceHost = RelayControlServer.localAddress();
            if (!active() || sourceHost == null) {
                reason = "DIRECT_CANCELLED_OR_UNKNOWN_ADDRESS";
            } else if (mediaPrepared && frozenAudience.size() == 1) {
                reason = "DIRECT_SINGLE_PREPARED";
            } else if (Looper.myLooper() == Looper.getMainLooper()) {
                // No network survey on the main thread.
                reason = "DIRECT_MAIN_THREAD_DIAGNOSTIC";
            } else {
                // Reads the device's current links to find the route that owns the source address.
                final RelayNetworkFacts.Snapshot facts = RelayNetworkFacts.observe(MainActivity.appContext());
                final RelayTopologyPlanner.Route sourceRoute = facts.addressOwnerRoute(sourceHost);
                if (sourceRoute == RelayTopologyPlanner.Route.UNKNOWN) {
                    reason = "DIRECT_UNKNOWN_SOURCE_ROUTE";
                    // The finally block publishes the direct-session decision.
                    return;
                }
                // Frame rate and bit rate come from the same sources as the draft, so a draft plan
                // can match.
                final int startupFps = new SourceFrameRateStore(MainActivity.appContext()).startup();
                final int qualityKbps = displayQualityKbps(startupFps);
                upperKbps = qualityKbps;
                final List<String> receivers = new ArrayList<>();
                for (Audience audience : audience) receivers.add(audience.address());
                final String localAddress = sourceHost;
                // When several receivers share no family with the source address, the source
                // switches to one of its own addresses on the same route in the first receiver's
                // family. If no such address exists, it stays unchanged.
                if (receivers.size() > 1 && receivers.stream().noneMatch(address ->
                        LanIp.sameFamily(address, localAddress))) {
                    // Use an address of the source's own route in the
                    // receivers' address family.
                    for (RelayNetworkFacts.Link link : facts.links) {
                        if (link.route == sourceRoute && !link.carrierDown) {
                            for (String address : link.addresses) {
                                if (LanIp.sameFamily(address, receivers.get(0))) {
                                    sourceHost = address;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The possibly switched address is used for the link facts, calibration and the
                // family test below.
                final String sourceAddress = sourceHost;
                final RelayNetworkFacts.Link owner = facts.owner(sourceAddress);
                sourcePhy = owner == null ? Double.NaN : owner.phyMbps;
                final double existingEgress = existingEgress(owner);
                sourceGoodput = RelayCalibration.measuredUpload(sourceAddress);
                // Planning upload derived from the source route and measured goodput, kept for
                // diagnostics.
                sourceBudget = WifiAudienceBudget.uploadMbps(sourceRoute, sourceGoodput);
                // Relay candidates come from the precheck only with two or more receivers all in
                // the source's family; otherwise the planner sees no relays and plans direct
                // delivery.
                final List<Candidate> measured = receivers.size() < 2
                        || receivers.stream().anyMatch(address ->
                                !LanIp.sameFamily(address, sourceAddress))
                        ? Collections.emptyList()
                        : currentPrecheck(localAddress, receivers);
                // Stops before planning if the session was cancelled during the survey lookup.
                if (!active()) return;
                final Map<String, Candidate> unique = uniqueCandidates(measured);
                scoredCandidates = Collections.unmodifiableList(
                        new ArrayList<>(unique.values()));
                final List<RelayTopologyPlanner.Node> draftNodes = new ArrayList<>();
                for (Candidate candidate : unique.values()) draftNodes.add(candidate.node);
                RelayTopologyPlanner.Plan selectedPlan = null;
                RelayTopologyPlanner.Input selectedInput = null;
                Set<String> chain = Collections.emptySet();
                final Set<String> unreachable = new LinkedHashSet<>();
                // The source and every candidate relay are sent to each relay as allowed parents.
                final Set<String> visibleAddresses = new LinkedHashSet<>();
                visibleAddresses.add(sourceHost);
                for (Candidate candidate : unique.values())
                    visibleAddresses.add(candidate.address);
                // At most two planning rounds: the second plans again without the relays that
                // could not be reserved in the first.
                for (int notCompletelyReserved = 0; notCompletelyReserved < 2 && active();
                     notCompletelyReserved++) {
                    final List<RelayTopologyPlanner.Node> nodes = new ArrayList<>();
                    for (RelayTopologyPlanner.Node node : draftNodes)
                        if (!unreachable.contains(node.id)) nodes.add(node);
                    selectedInput = new RelayTopologyPlanner.Input(
                            sourceRoute, receivers, nodes,
                            qualityKbps, startupFps,
                            sourcePhy, sourceGoodput, existingEgress, mediaPrepared);
                    final Precheck running = precheck;
                    final Draft draft = running == null ? null : running.draft;
                    // The draft is reused only in the first round, only if it was built from the
                    // latest survey that is still fresh, and only if its input leads to the same
                    // decision; otherwise the planner runs again.
                    usedSelectionPlan = notCompletelyReserved == 0 && draft != null
                            && draft.survey == running.latest && draft.survey.fresh(localAddress)
                            && draft.input.sameDecisionInputs(selectedInput);
                    selectedPlan = usedSelectionPlan ? draft.plan
                            : RelayTopologyPlanner.choose(selectedInput);
                    // Freezing each round's plan makes the reservation below announce that plan's
                    // stream rate.
                    freeze(selectedInput, selectedPlan);
                    // A direct plan ends preparation with no relays.
                    if (!selectedPlan.relayed()) {
                        reason = "DIRECT_STARTUP_MODEL";
                        return;
                    }
                    chain = selectedPlan.relayIds();
                    for (String relayId : chain) {
                        final Candidate relay = unique.get(relayId);
                        // A planned relay missing from the candidates cannot be reserved and is
                        // excluded next round.
                        if (relay == null) {
                            unreachable.add(relayId);
                            continue;
                        }
                        // The relay's leaves are its planned receivers and the
                        // addresses of its planned child relays.
                        final Set<String> leaves = new LinkedHashSet<>();
                        for (Map.Entry<String, String> assignment : selectedPlan.audienceParent.entrySet())
                            if (relayId.equals(assignment.getValue())) leaves.add(assignment.getKey());
                        for (Map.Entry<String, String> assignment : selectedPlan.parent.entrySet())
                            if (relayId.equals(assignment.getValue())
                                    && unique.containsKey(assignment.getKey()))
                                leaves.add(unique.get(assignment.getKey()).address);
                        // A relay with nothing to feed is not reserved and counts as unreachable.
                        final Root reserved = leaves.isEmpty()
                                ? null : reserve(relay, leaves, visibleAddresses, false);
                        if (reserved == null) {
                            unreachable.add(relayId);
                        } else {
                            primary.put(relayId, reserved);
                        }
                    }
                    // Stops only when every planned relay was reserved.
                    if (primary.size() == chain.size()) break;
                    // Not every planned relay was reserved: release them all and
                    // replan without the unreachable ones.
                    releaseReserved();
                    // Planned relays are cleared before the next round; after the second round an
                    // empty map means a direct session.
                    primary.clear();
                }
                if (active() && selectedPlan != null) {
                    // Neither round reserved all planned relays, so the session goes direct.
                    if (primary.isEmpty()) {
                        reason = "DIRECT_RESERVATION_UNCONFIRMED";
                        primary.clear();
                        // Freeze the direct plan that will actually be used.
                        freeze(selectedInput, RelayTopologyPlanner.choose(
                                new RelayTopologyPlanner.Input(sourceRoute, receivers,
                                        Collections.emptyList(), qualityKbps,
                                        startupFps, sourcePhy, sourceGoodput, existingEgress,
                                        mediaPrepared)));
                    } else {
                        // Kept only for a successful reservation, for activation order and failure
                        // descent.
                        for (Map.Entry<String, String> assignment : selectedPlan.parent.entrySet())
                            parent.put(assignment.getKey(), assignment.getValue());
                        activationOrder = selectedPlan.activationOrder();
                        // Receivers whose planned parent is a reserved relay are served by it; the
                        // others stay with the source.
                        for (Audience item : audience) {
                            final Root root = primary.get(selectedPlan.audienceParent.get(item.address()));
                            if (root != null) current.put(item.address(), root);
                        }
                        // Standby order: relays the planner marked selected first, then higher
                        // capacity, then lower resource cost; then planned relays, unreachable
                        // ones and any the accepted input would reject are removed.
                        final List<Candidate> standbys = new ArrayList<>(unique.values());
                        standbys.sort(Comparator.comparingDouble((Candidate candidate) ->
                                        candidate.node.selected ? 0.0 : 1.0)
                                .thenComparingDouble(candidate ->
                                        -candidate.node.capacity())
                                .thenComparingDouble(candidate ->
                                        candidate.node.resourceCost()));
                        final Set<String> relayIds = chain;
                        final RelayTopologyPlanner.Input acceptedInput = selectedInput;
                        standbys.removeIf(candidate -> relayIds.contains(candidate.id)
                                || unreachable.contains(candidate.id)
                                || !acceptedInput.acceptsRelay(candidate.node));
                        primaryReservedMs = SystemClock.elapsedRealtime();
                        if (!standbys.isEmpty()) {
                            // With prepared media the standby is reserved on a separate thread, so
                            // startup does not wait for it; reservingStandby keeps controlsRetired
                            // false until it ends.
                            if (mediaPrepared) {
                                // Reserve the standby off the startup path.
                                reservingStandby = true;
                                final Thread standbyWorker = new Thread(() -> {
                                    try {
                                        reserveStandby(standbys, receivers, visibleAddresses);
                                    } finally {
                                        // Release anything reserved after a stop.
                                        if (stopping) releaseReserved();
                                        standbyFinishedMs = SystemClock.elapsedRealtime();
                                        reservingStandby = false;
                                    }
                                }, "Muplex-live-standby");
                                standbyWorker.setDaemon(true);
                                standbyWorker.start();
                            } else {
                                // Without prepared media the standby is reserved inline before
                                // preparation finishes.
                                reserveStandby(standbys, receivers, visibleAddresses);
                            }
                        }
                        reason = "FROZEN_WIRED_TOPOLOGY";
                    }
                }
            }
        } catch (Exception e) {
            reason = "DIRECT_OPTIONAL_ROUTE_PREPARATION_FAILED";
            primary.clear();
            current.clear();
        } finally {
            // With prepared media the selection and its draft are no longer needed once
            // preparation ends.
            if (mediaPrepared) clearSelection();
            // Releases failed or partial reservations when the session ends up direct.
            if (primary.isEmpty() && !roots.isEmpty()) releaseReserved();
            prepared = true;
            preparing = false;
            // The phase is DIRECT whenever no primary relay is held, even after a relayed plan was
            // chosen.
            phase = primary.isEmpty() ? "DIRECT" : "RESERVED";
            // Watch route health only while active with reserved relays.
            if (!active() || primary.isEmpty()) workerRetired = true;
            else {
                // Only a session that is still active and has reserved relays gets a health
                // watcher; otherwise workerRetired is set at once so controlsRetired can succeed.
                worker = new Thread(this::watch, "flexgo-presenter-route-health");
                worker.setDaemon(true);
                worker.start();
            }
        }
    }

    /**
     * Records the chosen plan and derives the startup budget: a limit is set only where the plan
     * is below the display quality, otherwise 0. Example: plan 4000 kbps at 30 fps against quality
     * 6000 at 60 gives 4000 and 30; a plan of 6000 at 60 gives 0 and 0.
     */
    private void freeze(RelayTopologyPlanner.Input input, RelayTopologyPlanner.Plan chosen) {
        planned = chosen;
        budget = new StartupMediaBudget(
                chosen.kbps < input.qualityKbps ? chosen.kbps : 0,
                chosen.fps < input.qualityFps ? chosen.fps : 0);
        upperKbps = chosen.kbps;
    }

    StartupMediaBudget budget() { return budget; }

    /**
     * Whether a fresh survey found the source and every peer on Wi-Fi without
     * a wired link, with the peers covering the whole audience.
     */
    boolean confirmedWifiOnlyLan() {
        final Precheck active = precheck;
        final Survey evidence = active == null ? null : active.latest;
        // sourceWifiOnly is set only when a survey saw seven or more peers, so smaller networks
        // always return false here.
        if (evidence == null || !evidence.sourceWifiOnly
                || !evidence.fresh(RelayControlServer.localAddress())) return false;
        final Set<String> peerAddresses = new HashSet<>();
        for (JSONObject peer : availablePeers(evidence.localAddress)) {
            final JSONObject capability = evidence.capabilities.get(peerKey(peer));
            if (capability == null
                    || !WifiAudienceBudget.wifiWithoutWired(capability.optJSONArray("links"))) {
                return false;
            }
            peerAddresses.add(peer.optString("address"));
            final JSONArray addresses = peer.optJSONArray("addresses");
            if (addresses != null) {
                for (int i = 0; i < addresses.length(); i++) {
                    peerAddresses.add(addresses.optString(i));
                }
            }
        }
        // Every audience address must be among the announced or extra addresses of these peers.
        return peerAddresses.containsAll(frozenAudience);
    }

    /**
     * Reserves one relay. A presence query confirms that the peer is still the same installation
     * and process instance; the reservation then posts the leaves, allowed parents and stream
     * rate. The root is returned only for an ok reply with a 64-character lowercase hex token, a
     * port from 1 to 65535 and no retired flag; any failure marks it failed and returns null.
     */
    private Root reserve(Candidate relay, Set<String> receivers, Set<String> nodeAddresses,
                         boolean standby) {
        if (!active()) return null;
        final Root root = new Root(relay, receivers, standby);
        // Track before the first network operation so that a later release
        // also covers a reservation whose response was lost.
        roots.add(root);
        try {
            final JSONObject identity = RelayNetworkClient.jsonOwned(relay.control, "GET",
                    "/api/presence", null, null, 800, work);
            if (!relay.installation.equals(identity.optString("node_id"))
                    || !relay.generation.equals(identity.optString("instance_id"))) {
                root.failed = true;
                root.reason = "RELAY_IDENTITY_CHANGED";
                return null;
            }
            // The invitation comes from the presence reply just received, so it belongs to the
            // identity checked above.
            final JSONObject request = new JSONObject()
                    .put("invitation", identity.optString("identity_invitation"))
                    .put("relay_id", root.id).put("listen_address", LanIp.withoutZone(relay.address))
                    .put("leaves", wireAddresses(receivers))
                    .put("parents", wireAddresses(nodeAddresses))
                    .put("stream_kbps", upperKbps);
            final JSONObject reply = RelayNetworkClient.jsonOwned(relay.control, "POST", "/api/relay/reserve", null,
                    request, 1_200, work);
            root.last = reply;
            if (!reply.optBoolean("ok")) {
                root.reason = reply.optString("reason", "RESERVE_REJECTED");
                root.failed = true;
                return null;
            }
            root.token = reply.optString("relay_token");
            root.port = reply.optInt("port");
            root.state = reply.optString("state", "UNKNOWN");
            // Example: a token of 63 characters or port 0 fails here even when the reply says ok.
            if (!root.token.matches("[0-9a-f]{64}") || root.port < 1 || root.port > 65_535
                    || reply.optBoolean("retired")) {
                root.failed = true;
                root.reason = "RESERVATION_SCOPE_UNKNOWN";
                return null;
            }
            // Only relays with relay control version 1 or higher get a persistent control channel;
            // the others are polled over HTTP.
            if (relay.persistentControl) {
                root.control = new RelayRootControl(relay.address, root.port, root.id,
                        root.token, work, () -> active() && !root.failed && !root.retired);
                root.control.start();
            }
            return root;
        } catch (Exception ambiguous) {
            // The root stays tracked so that the release sweep still reaches it.
            root.reason = "RESERVATION_IO_UNKNOWN";
            root.failed = true;
            return null;
        }
    }

    /** Reserve the first standby candidate that accepts and keep it as the backup. */
    private void reserveStandby(List<Candidate> standbys, List<String> receivers,
                                Set<String> nodeAddresses) {
        for (Candidate standby : standbys) {
            if (!active()) return;
            // Each standby is asked to feed every receiver, since it may replace any failed relay.
            final Root candidate = reserve(standby, new LinkedHashSet<>(receivers),
                    nodeAddresses, true);
            if (candidate == null) continue;
            if (!active()) return;
            // With prepared media, the standby's role is confirmed on the roster before it becomes
            // the backup.
            if (mediaPrepared) standbyRole.confirm("relay-" + candidate.id,
                    candidate.candidate.address);
            backup = candidate;
            return;
        }
    }

    /**
     * Live, reserved roots that count at startup; with prepared media, standbys are excluded
     * because they are reserved off the startup path.
     */
    private boolean initiallyReserved(Root root) {
        return (!mediaPrepared || !root.standby)
                && root.token != null && !root.retired && !root.failed;
    }

    /**
     * Media copies the source sends at startup: one per receiver when direct, otherwise the plan's
     * source copy count.
     */
    int initialSubscribers() {
        return primary.isEmpty() || planned == null
                ? frozenAudience.size() : planned.sourceCopies;
    }

    /** Audience addresses plus the relays reserved for startup. */
    Set<String> physicalAddresses() {
        final Set<String> out = new LinkedHashSet<>(frozenAudience);
        for (Root root : roots) {
            // Relays join the receiver addresses only while their reservation is live.
            if (initiallyReserved(root)) out.add(root.candidate.address);
        }
        return out;
    }

    /** Source subscriber roles of the relays reserved for startup. */
    Map<String, String> sourceRoles() {
        final Map<String, String> out = new LinkedHashMap<>();
        for (Root root : roots) {
            // The role name matches the one that relayMediaProgressAge and handover use.
            if (initiallyReserved(root))
                out.put("relay-" + root.id, root.candidate.address);
        }
        return out;
    }

    /**
     * Activate all reserved routes from parents to children. A relay whose
     * parent is not active fails without being contacted.
     */
    void activate(String source, String code, Consumer<String> retireSource,
            ToLongFunction<String> routeProgressAgeMs) {
        if (!active()) return;
        if (sourceHost == null) sourceHost = source;
        sourceCode = code;
        retireSourceRoot = retireSource;
        mediaProgressAtMs = routeProgressAgeMs;
        phase = "ACTIVATING";
        // Parents come before children in activationOrder, so an upstream root has its final state
        // when its children are reached.
        for (String id : activationOrder) {
            final Root root = primary.get(id);
            if (root == null) continue;
            final String parentId = parent.get(id);
            if (parentId == null || parentId.isEmpty()) {
                // Top-level relays pull from the source host on port 48765.
                activate(root, sourceHost, 48765);
                continue;
            }
            final Root upstream = primary.get(parentId);
            if (upstream == null || !upstream.activated || upstream.failed) {
                root.failed = true;
                root.reason = "UPSTREAM_RELAY_NOT_ACTIVE";
                continue;
            }
            // A child relay pulls from its parent relay's media address and reserved port.
            activate(root, upstream.candidate.address, upstream.port);
        }
        // Shares the lock with recoverAffected so endpoint publication and failover changes do not
        // interleave.
        synchronized (this) {
            for (Audience item : audience) {
                final Root upstream = current.get(item.address());
                if (upstream != null && upstream.activated && !upstream.failed) {
                    // Initial relay endpoints carry generation 1.
                    endpoints.put(item.address(), new RelayMediaEndpoint(
                            upstream.candidate.address, upstream.port, 1));
                }
            }
        }
        // Failed primaries are rerouted here because markFailed does not reroute before
        // sourceReady is set.
        for (Root root : primary.values()) if (root.failed) fallback(root);
        // Phase DIRECT_INITIAL_FALLBACK means relays were reserved but no receiver ended up behind
        // a live one.
        if (current.isEmpty()) phase = primary.isEmpty() ? "DIRECT" : "DIRECT_INITIAL_FALLBACK";
        else if (!"BACKUP_ACTIVE".equals(phase)) phase = "ACTIVE";
        // Publish readiness last.
        sourceReady = true;
    }

    /**
     * Asks one relay to pull from host and port and returns whether it accepted; any error or
     * refusal marks the root failed with a reason.
     */
    private boolean activate(Root root, String host, int port) {
        if (root.failed || root.retired || !active()) return false;
        try {
            final JSONObject request = new JSONObject()
                    .put("host", LanIp.withoutZone(host)).put("port", port).put("code", sourceCode);
            // A standby may use its preconnected activation request; otherwise
            // this is a normal POST.
            final RelayNetworkClient.PreparedPost preconnected = root.standby ? takePreparedStandby(root) : null;
            final JSONObject reply;
            try {
                if (preconnected == null) reply = rpc(root, "activate", request);
                else reply = preconnected.send(root.token, request.put("relay_id", root.id));
                if (root.standby) handoverActivationConfirmation = preconnected == null
                        ? "ACTIVATE_RESPONSE" : "PRECONNECTED_ACTIVATE_RESPONSE";
            } finally {
                // The preconnected connection serves a single request and is closed whether the
                // send succeeded or failed.
                if (preconnected != null) preconnected.close();
            }
            root.last = reply;
            // Success needs an ok reply that is neither retired nor in state FAILED.
            root.activated = reply.optBoolean("ok") && !reply.optBoolean("retired")
                    && !"FAILED".equals(reply.optString("state"));
            if (!root.activated) {
                root.failed = true;
                root.reason = reply.optString("reason", "ACTIVATION_FAILED");
            }
            return root.activated;
        } catch (Exception failed) {
            root.failed = true;
            root.reason = "ACTIVATION_IO_UNKNOWN";
            return false;
        }
    }

    /**
     * Receivers below endpoint version 1, or without a relay endpoint, get the fallback address on
     * port 48765 with generation 0.
     */
    RelayMediaEndpoint endpoint(Audience audience, String fallbackAddress) {
        final RelayMediaEndpoint endpoint = endpoints.get(audience.address());
        return audience.endpointVersion() < 1 || endpoint == null
                ? new RelayMediaEndpoint(fallbackAddress, 48765, 0)
                : endpoint;
    }

    /**
     * The receiver already started on this endpoint, so the acknowledgement is recorded first and
     * align then skips any repeat push.
     */
    void started(Audience audience, RelayMediaEndpoint endpoint) {
        acknowledgements.accepted(audience.address(), audience.request(), endpoint.generation);
        align(audience);
    }

    /**
     * Pushes the receiver's current endpoint unless that request and generation were already
     * acknowledged. The acknowledgement is recorded only if the receiver's request and token did
     * not change during the call, so a reply to a superseded request is not counted.
     */
    void align(Audience audience) {
        if (!active() || !frozenAudience.contains(audience.address())
                || audience.endpointVersion() < 1) return;
        final RelayMediaEndpoint endpoint = endpoints.get(audience.address());
        final String token = audience.token();
        final long request = audience.request();
        if (endpoint == null || token == null || request <= 0
                || !acknowledgements.needs(audience.address(), request, endpoint.generation))
            return;
        try {
            final JSONObject reply = RelayNetworkClient.jsonOwned(audience.address(), "POST", "/api/live/receiver/route",
                    token, new JSONObject().put("request_id", request)
                            .put("transport_endpoint", endpoint.json()), 1_200, work);
            if (reply.optBoolean("ok") && audience.request() == request
                    && token.equals(audience.token()))
                acknowledgements.accepted(audience.address(), request, endpoint.generation);
        } catch (Exception ignored) {
            // Not acknowledged; a later alignment retries.
        }
    }

    /**
     * Uses the legacy 700 ms deadline.
     */
    private JSONObject rpc(Root root, String path, JSONObject body) throws Exception {
        return rpc(root, path, body, LEGACY_STATUS_DEADLINE_MS);
    }

    /**
     * A null body becomes an empty object; the relay id is always added and the root's token
     * authenticates the call.
     */
    private JSONObject rpc(Root root, String path, JSONObject body, int deadlineMs)
            throws Exception {
        final JSONObject parameters = body == null ? new JSONObject() : body;
        return RelayNetworkClient.jsonOwned(root.candidate.control, "POST", "/api/relay/session/" + path,
                root.token, parameters.put("relay_id", root.id), deadlineMs, work);
    }

    /**
     * Health loop: each round checks every tracked root in parallel, then, once activation
     * finished, reroutes failed roots and sleeps 60 ms. An interrupt ends the loop only while
     * stopping; on any exit the pool is shut down and workerRetired is set.
     */
    private void watch() {
        final ExecutorService rpcs = RelayParallelDispatch.pool(roots.size());
        try {
            while (active()) {
            RelayParallelDispatch.run(rpcs, roots, root -> {
                // Only live, reserved roots are checked; failed and retired ones are skipped.
                if (root.token == null || root.failed || root.retired || !active()) return;
                final RelayRootControl channel = root.control;
                // A root counts as established once its persistent channel has observed anything;
                // it then gets the shorter status deadline and freshness window.
                final boolean established = channel != null && channel.hasObservation();
                try {
                    final JSONObject status;
                    // A fresh channel observation replaces an HTTP status call.
                    if (channel != null && channel.fresh()) {
                        status = channel.observation();
                        // Converts the observation's age back into a time, so repeated reads of
                        // the same observation add no samples.
                        final long observedAt = SystemClock.elapsedRealtime()
                                - Math.max(0, channel.observedAgeMs());
                        final long advanced = observedAt - root.lastSampleAtMs;
                        // Take at most one health sample per 50 ms.
                        if (advanced > 50) {
                            root.lastSampleAtMs = observedAt;
                            root.candidate.health.sample(channel.rttNs() / 1_000_000.0);
                        }
                    } else {
                        // For an established, activated root with a stale channel, the standby
                        // connection is opened ahead of time and the root fails at once if the
                        // evidence says both control and media are stale.
                        if (established && root.activated) {
                            prepareStandbyConnection(root);
                            final long mediaAge = relayMediaProgressAge(root);
                            if (root.evidence.establishedLossAfterStatusMiss(
                                    channel.observedAgeMs() > ESTABLISHED_MEDIA_FRESH_MS,
                                    mediaAge > ESTABLISHED_MEDIA_FRESH_MS)
                                    && !channel.fresh() && !channel.awaitingReply()) {
                                // Control and media are both stale: fail this relay now.
                                root.mediaProgressAgeAtProbeMs = mediaAge;
                                markFailed(root, "RELAY_CONTROL_AND_MEDIA_UNREACHABLE");
                                return;
                            }
                        }
                        // Falls back to an HTTP status request when the channel is missing or
                        // stale.
                        status = rpc(root, "status", null, established
                                ? ESTABLISHED_STATUS_DEADLINE_MS : LEGACY_STATUS_DEADLINE_MS);
                        // Counts statuses that succeeded over HTTP for a root whose channel had
                        // gone stale.
                        if (established && status.optBoolean("ok")) root.resumedViaStatus++;
                    }
                    if (!status.optBoolean("ok")) {
                        throw new IOException(status.optString("reason", "RELAY_STATUS_UNKNOWN"));
                    }
                    root.last = status;
                    root.evidence.observed();
                    root.state = status.optString("state", "UNKNOWN");
                    // A retired, failed or closed relay is treated as lost even though it
                    // answered.
                    if (status.optBoolean("retired") || "FAILED".equals(root.state)
                            || "CLOSED".equals(root.state)) {
                        markFailed(root, status.optString("reason", "RELAY_RETIRED"));
                        return;
                    }
                    // A healthy primary drops its preconnected standby socket.
                    discardPreparedStandby(root);
                    // Copied once so the revision compared and the assignments sent come from the
                    // same layout.
                    final Layout snapshot = layout;
                    if (root.failed || snapshot.revision <= 0) return;
                    // Pushes the layout only when this root reports an older revision than the
                    // current one.
                    if (status.optLong("layout_revision", 0) >= snapshot.revision) return;
                    try {
                        rpc(root, "layout", new JSONObject()
                                .put("revision", snapshot.revision)
                                .put("assignments", snapshot.assignments));
                    } catch (Exception retryNextTick) {
                        // Retried on the next status observation.
                    }
                } catch (Exception observationFailed) {
                    if (!active()) return;
                    // A channel that turned fresh again counts as observed despite the failed
                    // status call.
                    if (channel != null && channel.fresh()) {
                        root.evidence.observed();
                        return;
                    }
                    // An established channel still waiting for its reply is given more time.
                    if (established && channel.awaitingReply()) return;
                    // Recent media progress counts as evidence that the route
                    // still works.
                    final long mediaAge = relayMediaProgressAge(root);
                    root.mediaProgressAgeAtProbeMs = mediaAge;
                    // Example: established with media 200 ms old is recent because 200 <= 350;
                    // legacy needs 1200 or less; an unknown age of -1 is never recent.
                    final boolean mediaRecent = mediaAge >= 0 && mediaAge <= (established
                            ? ESTABLISHED_MEDIA_FRESH_MS : LEGACY_MEDIA_FRESH_MS);
                    if (root.evidence.unavailable(mediaRecent, established)) {
                        markFailed(root, "RELAY_CONTROL_AND_MEDIA_UNREACHABLE");
                    }
                }
            });
            // Rerouting waits until activate has published endpoints.
            if (sourceReady) {
                for (Root root : roots) if (root.failed) fallback(root);
            }
            try {
                // An interrupt outside a stop only cuts the pause short.
                Thread.sleep(ROUTE_WATCH_INTERVAL_MS);
            } catch (InterruptedException interrupted) {
                if (stopping) return;
            }
            }
        } finally {
            rpcs.shutdown();
            workerRetired = true;
        }
    }

    /**
     * Milliseconds since media last moved through this relay's source role, clamped at 0, or -1
     * when no positive time was recorded. Example: recorded 9000, now 9400, gives 400.
     */
    private long relayMediaProgressAge(Root root) {
        final long recorded = mediaProgressAtMs.applyAsLong("relay-" + root.id);
        return recorded > 0
                ? Math.max(0, SystemClock.elapsedRealtime() - recorded) : -1;
    }

    /**
     * Only the first failure counts and later causes are ignored. It records the time and cause,
     * adds a failure to the candidate's link quality, and reroutes at once when activation has
     * finished; before that activate reroutes failed primaries itself.
     */
    private void markFailed(Root root, String cause) {
        if (root.failed) return;
        root.failedAtMs = SystemClock.elapsedRealtime();
        root.reason = cause;
        root.failed = true;
        root.candidate.health.failed();
        if (sourceReady) fallback(root);
    }

    /**
     * routeRecovery serializes recoveries, so two failures cannot move the same receivers at once.
     */
    private void fallback(Root failed) {
        synchronized (routeRecovery) {
            recoverAffected(failed);
        }
    }

    /**
     * Moves every receiver whose serving root is the failed one or a child of it. The failed
     * relay's source role is retired first, the standby is activated if needed, and then each
     * receiver gets a new endpoint generation pointing at the standby or, without one, at the
     * source.
     */
    private void recoverAffected(Root failed) {
        final List<Audience> affected = new ArrayList<>();
        synchronized (this) {
            for (Audience item : audience) {
                final Root current = this.current.get(item.address());
                // Affected receivers are gathered under the same lock used when endpoints are
                // published.
                if (current != null && descends(current, failed)) affected.add(item);
            }
        }
        // Nothing happens for a relay that serves no one now, such as a standby or an already
        // handled failure.
        if (affected.isEmpty() || !active()) return;
        // Retire the failed relay's source role before moving its receivers.
        handoverStartedAtMs = SystemClock.elapsedRealtime();
        final Consumer<String> frontier = retireSourceRoot;
        if (frontier != null) frontier.accept("relay-" + failed.id);
        handoverSourceRetiredAtMs = SystemClock.elapsedRealtime();
        Root candidate = backup;
        boolean standbyReady = candidate != null && !candidate.failed
                && !candidate.retired;
        // The standby is activated before receivers are moved to it.
        if (standbyReady && !candidate.activated) standbyReady =
                activate(candidate, sourceHost, 48765);
        if (!standbyReady) candidate = null;
        final Root replacement = candidate;
        handoverRouteUpdateStartedAtMs = SystemClock.elapsedRealtime();
        // Without a standby, receivers go back to the source directly.
        RelayParallelDispatch.run(affected, item -> {
            // Each affected receiver is updated in parallel and aligned at once.
            if (!active()) return;
            // Example: first failover for a receiver gives generation 2, a second gives 3.
            final long generation = endpointGenerations.merge(item.address(), 2L,
                    (existing, ignored) -> existing + 1);
            // Direct fallback prefers the receiver's own source address and otherwise uses the
            // source host.
            final String upstream = item.sourceAddress() == null
                    ? sourceHost : item.sourceAddress();
            final RelayMediaEndpoint updated =
                    new RelayMediaEndpoint(replacement == null
                            ? upstream : replacement.candidate.address,
                            replacement == null ? 48765 : replacement.port,
                            generation);
            // Endpoint and serving root change together under the lock; direct receivers are
            // removed from current so later failures skip them.
            synchronized (this) {
                endpoints.put(item.address(), updated);
                if (replacement == null) current.remove(item.address());
                else current.put(item.address(), replacement);
            }
            align(item);
        });
        handoverRoutesReturnedAtMs = SystemClock.elapsedRealtime();
        final Layout shared = layout;
        final JSONObject seen = replacement == null ? null : replacement.last;
        // The standby gets the current layout right away unless its last reply already showed this
        // revision.
        if (replacement != null && shared.revision > 0
                && (seen == null || seen.optLong("layout_revision", -1)
                < shared.revision)) {
            try {
                rpc(replacement, "layout", new JSONObject()
                        .put("revision", shared.revision)
                        .put("assignments", shared.assignments));
            } catch (Exception retryNextTick) {
                // The route-health watcher sends the layout again.
            }
        }
        handoverCommittedAtMs = SystemClock.elapsedRealtime();
        // The phase shows whether receivers moved to the standby or back to the source.
        phase = replacement == null ? "DIRECT_FAILURE_FALLBACK" : "BACKUP_ACTIVE";
    }

    /**
     * True when current is the ancestor itself or its recorded parent relay is the ancestor.
     */
    private boolean descends(Root current, Root ancestor) {
        if (current == ancestor) return true;
        final String parentId = parent.get(current.candidate.id);
        return parentId != null && ancestor == primary.get(parentId);
    }

    /** Publish the next layout revision to every live relay. */
    void layout(WallLayout.Scene scene) {
        if (!active() || scene == null) return;
        try {
            final Layout next;
            // The revision is incremented and the new layout published under the lock, so
            // concurrent calls get distinct revisions.
            synchronized (this) {
                if (!active()) return;
                final JSONObject assignments = new JSONObject();
                final long revision = layout.revision + 1;
                for (Audience item : audience) {
                    final String wall = item.wallId();
                    // Receivers without a wall id get no assignment.
                    if (wall != null)
                        assignments.put(wall, WallProtocol.assignment(scene, wall, revision));
                }
                layout = new Layout(assignments, revision);
                next = layout;
            }
            // Every live relay receives the new revision in parallel; a failed push is repeated by
            // the watcher when that relay reports an older revision.
            RelayParallelDispatch.run(roots, snapshot -> {
                if (snapshot.token == null || snapshot.failed
                        || snapshot.retired || !active()) return;
                try {
                    rpc(snapshot, "layout", new JSONObject()
                            .put("revision", next.revision)
                            .put("assignments", next.assignments));
                } catch (Exception retryNextTick) {
                    // The watchdog repeats from the latest layout revision.
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Marks stopping, so active() is false from here on, aborts owned requests, drops any
     * preconnected standby and interrupts the watcher's pause. Reservations stay held until close
     * releases them.
     */
    void cancel() {
        stopping = true;
        work.cancel();
        discardPreparedStandby(null);
        final Thread active = worker;
        if (active != null) active.interrupt();
    }

    /**
     * Cancels first so nothing new is reserved while the release runs.
     */
    void close() {
        cancel();
        releaseReserved();
    }

    /**
     * Sends stop for every root with a token that is not yet retired, using a fresh scope so it
     * still works after cancel aborted the session scope. A root is marked retired only when the
     * relay confirms.
     */
    private void releaseReserved() {
        final RelayNetworkClient.ControlScope releases = new RelayNetworkClient.ControlScope();
        try {
            RelayParallelDispatch.run(roots, root -> {
                if (root.token == null || root.retired) return;
                try {
                    final JSONObject reply = RelayNetworkClient.jsonOwned(root.candidate.control, "POST",
                            "/api/relay/session/stop", root.token,
                            new JSONObject().put("relay_id", root.id), 1_200, releases);
                    root.last = reply;
                    root.retired = reply.optBoolean("ok") && reply.optBoolean("retired");
                } catch (Exception released) {
                    root.reason = "RELAY_RELEASE_UNKNOWN_LEASE_BOUNDED";
                }
            });
        } finally {
            releases.cancel();
        }
    }

    /**
     * Whether all persistent controls, preparation, standby work and owned
     * requests have finished.
     */
    boolean controlsRetired() {
        for (Root root : roots) {
            final RelayRootControl control = root.control;
            if (control != null && !control.retired()) return false;
        }
        // Also waits for prepare, the standby reservation, opener threads, the watcher and every
        // owned request.
        return !preparing && !reservingStandby && openingStandby.get() == 0
                && (worker == null || workerRetired)
                && work.inFlight() == 0 && !work.cancellationFailed();
    }

    /**
     * Diagnostic JSON of every root, the session timings, the frozen plan and the scored
     * candidates; numbers that are not finite become JSON null, and on an error the partly built
     * object is returned.
     */
    JSONObject snapshot() {
        final JSONObject out = new JSONObject();
        try {
            final JSONArray values = new JSONArray();
            for (Root root : roots) {
                final JSONObject item = new JSONObject()
                        .put("relay_id", root.id).put("address", root.candidate.address)
                        .put("standby", root.standby).put("state", root.state)
                        .put("reason", root.reason).put("activated", root.activated)
                        .put("retired", root.retired).put("failed", root.failed)
                        .put("detected_elapsed_ms", root.failedAtMs).put("port", root.port);
                final RelayRootControl channel = root.control;
                item.put("persistent_control_connected",
                        channel != null && channel.hasConnected())
                        .put("control_age_ms", channel == null ? -1 : channel.observedAgeMs())
                        .put("control_round_trip_ns",
                                channel == null ? JSONObject.NULL : channel.rttNs())
                        .put("media_progress_age_at_failed_probe_ms",
                                root.mediaProgressAgeAtProbeMs)
                        .put("control_http_recoveries", root.resumedViaStatus);
                // Copies only these keys from the relay's last reply, and only those it contains.
                if (root.last != null)
                    for (String key : new String[] {"source_subscriptions",
                            "received_wire_bytes", "sent_wire_bytes", "received_video_frames",
                            "first_video_elapsed_ms", "first_keyframe_elapsed_ms",
                            "source_sequence", "layout_revision", "binding",
                            "network_handle", "reserved_payload_kbps",
                            "control_connections", "sent_control_bytes"})
                        if (root.last.has(key)) item.put(key, root.last.opt(key));
                values.put(item);
            }
            out.put("phase", phase).put("reason", reason).put("prepared", prepared)
                    .put("roots", values).put("selection_plan_reused", usedSelectionPlan)
                    .put("initial_media_subscribers", initialSubscribers())
                    .put("primary_reserved_elapsed_ms", primaryReservedMs)
                    .put("standby_finished_elapsed_ms", standbyFinishedMs)
                    .put("source_canonical", sourceHost)
                    .put("codec_parameters_changed", false)
                    .put("source_measured_payload_mbps",
                            Double.isFinite(sourceGoodput)
                                    ? sourceGoodput : JSONObject.NULL)
                    .put("source_planning_upload_mbps", finite(sourceBudget))
                    .put("source_negotiated_phy_mbps", finite(sourcePhy))
                    .put("startup_maximum_kbps", budget.maximumKbps)
                    .put("startup_maximum_fps", budget.maximumFps)
                    .put("measured_startup_cap_connected", true)
                    .put("handover_started_elapsed_ms", handoverStartedAtMs)
                    .put("handover_source_retired_elapsed_ms", handoverSourceRetiredAtMs)
                    .put("handover_activation_confirmation", handoverActivationConfirmation)
                    .put("handover_route_update_started_elapsed_ms", handoverRouteUpdateStartedAtMs)
                    .put("handover_routes_returned_elapsed_ms", handoverRoutesReturnedAtMs)
                    .put("handover_dispatch_elapsed_ms", handoverCommittedAtMs)
                    .put("startup_rate_reservation_upper_kbps", upperKbps)
                    .put("control_transport",
                            "PRECONNECTED_TCP_CONTROL_WITH_OWNED_HTTP_COMPATIBILITY")
                    .put("scope", "PHYSICAL_ROUTES_NOT_LOGICAL_AUDIENCE_OR_CODEC_RECONFIGURATION");
            final RelayTopologyPlanner.Plan plannedValue = planned;
            if (plannedValue != null) {
                out.put("startup_plan", new JSONObject()
                        .put("reason", plannedValue.reason)
                        .put("relay_parents", new JSONObject(plannedValue.parent))
                        .put("receiver_parents", new JSONObject(plannedValue.audienceParent))
                        .put("estimated_source_copies", plannedValue.sourceCopies)
                        .put("estimated_source_wire_mbps", plannedValue.sourceEstimatedWireMbps)
                        .put("score", Double.isFinite(plannedValue.score)
                                ? plannedValue.score : JSONObject.NULL)
                        .put("score_components", new JSONObject(plannedValue.scoreComponents))
                        .put("depth", plannedValue.depth)
                        .put("load_mbps", new JSONObject(plannedValue.loads))
                        .put("capacity_mbps", new JSONObject(plannedValue.capacities))
                        .put("capacity_unknown", plannedValue.capacityUnknown)
                        .put("soft_wifi_mbps", 50.0));
            }
            final JSONArray allCandidates = new JSONArray();
            // Lists every candidate considered at startup, whether chosen or not.
            for (Candidate candidate : scoredCandidates) {
                final RelayTopologyPlanner.Node node = candidate.node;
                allCandidates.put(new JSONObject()
                        .put("address", node.address)
                        .put("selected", node.selected)
                        .put("phy_mbps", finite(node.phyMbps))
                        .put("measured_payload_mbps", finite(node.measuredMbps))
                        .put("capacity_estimate_mbps", finite(node.remainingMbps()))
                        .put("reserved_payload_mbps",
                                node.loadKnown ? node.reservedPayloadMbps : JSONObject.NULL)
                        .put("existing_source_payload_mbps",
                                node.loadKnown ? node.otherPayloadMbps : JSONObject.NULL)
                        .put("control_observation_ms", finite(node.delayMs))
                        .put("control_jitter_ms", finite(node.jitterMs))
                        .put("observed_reliability", finite(node.reliability))
                        .put("process_cpu_fraction", finite(node.cpu))
                        .put("free_mib", finite(node.freeMiB)));
            }
            out.put("startup_candidates", allCandidates);
        } catch (Exception ignored) {
            // Diagnostics never fail the session.
        }
        return out;
    }

    /**
     * A null array contains nothing.
     */
    private static boolean contains(JSONArray values, String address) {
        if (values == null) return false;
        for (int i = 0; i < values.length(); i++)
            if (address.equals(values.optString(i))) return true;
        return false;
    }

    /**
     * Only JSON numbers count; a missing key, a numeric string or any other type gives NaN.
     */
    private static double number(JSONObject value, String name) {
        final Object raw = value.opt(name);
        return raw instanceof Number ? ((Number) raw).doubleValue() : Double.NaN;
    }

    private static Object finite(double value) {
        return Double.isFinite(value) ? value : JSONObject.NULL;
    }

    /**
     * Strips zone suffixes before sending addresses to a relay.
     */
    private static JSONArray wireAddresses(Set<String> addresses) {
        final JSONArray out = new JSONArray();
        for (String address : addresses) out.put(LanIp.withoutZone(address));
        return out;
    }

    /**
     * State of one precheck run: a single daemon scheduled thread for surveys and selection
     * planning, a scope to abort its requests, the latest survey, the selected receivers and their
     * draft.
     */
    private static final class Precheck {
        final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
            final Thread thread = new Thread(task, "flexgo-relay-precheck");
            thread.setDaemon(true);
            return thread;
        });
        final RelayNetworkClient.ControlScope scope = new RelayNetworkClient.ControlScope();
        final AtomicBoolean earlyRefresh = new AtomicBoolean();
        volatile Survey latest;
        volatile List<String> selected = Collections.emptyList();
        volatile Draft draft;

        /**
         * One survey: queries every available peer's capabilities in parallel, times each reply as
         * a link-quality sample, and publishes a new Survey only if the network revision did not
         * change meanwhile, then redrafts the selection plan. A runtime failure keeps the previous
         * survey.
         */
        void refresh() {
            try {
                if (precheck != this || FlexGoApplication.stopped()) return;
                // Captured before any query, so a change during the survey prevents publication.
                final long revision = NETWORK_REVISION.get();
                final String local = RelayControlServer.localAddress();
                if (local == null) return;
                final List<JSONObject> peers = availablePeers(local);
                final Map<String, JSONObject> discovered = new ConcurrentHashMap<>();
                final long refreshStart = SystemClock.elapsedRealtime();
                // Entries with no sample or failure for fifteen minutes are dropped at the start
                // of each survey.
                LINK_QUALITY.entrySet().removeIf(entry ->
                        entry.getValue().expired(refreshStart));
                // Query the capabilities of every available peer in parallel
                // and time each response as a link-quality sample.
                RelayParallelDispatch.run(peers, peer -> {
                    try {
                        final long started = SystemClock.elapsedRealtime();
                        final JSONObject value = RelayNetworkClient.jsonOwned(peer.getString("address"), "GET",
                                "/api/relay/capabilities", null, null, 700, scope);
                        // A reply without a links array is not counted, so that peer gets no
                        // sample.
                        if (precheck != this || value.optJSONArray("links") == null) return;
                        final String key = peerKey(peer);
                        final LinkQuality quality = LINK_QUALITY.computeIfAbsent(
                                key, address -> new LinkQuality());
                        // The full request time, in milliseconds, is the delay sample.
                        quality.sample(SystemClock.elapsedRealtime() - started);
                        RelayCalibration.includeLegacyUpload(
                                peer.getString("address"), value, scope);
                        discovered.put(key, value);
                    } catch (Exception ignored) {
                        // An unresponsive peer is left out of this survey.
                    }
                });
                // Publishes only if this precheck is still running and the network did not change
                // during the survey.
                if (precheck == this && revision == NETWORK_REVISION.get()) {
                    boolean sourceWifiOnly = false;
                    // The source is judged Wi-Fi only when seven or more peers are available, none
                    // of its live links is wired or of unknown route, and a Wi-Fi link carries the
                    // local address.
                    if (peers.size() >= 7) {
                        for (RelayNetworkFacts.Link link : RelayNetworkFacts.observe(
                                MainActivity.appContext()).links) {
                            if (link.carrierDown || link.addresses.isEmpty()) continue;
                            if (link.wired() || link.route == RelayTopologyPlanner.Route.UNKNOWN) {
                                sourceWifiOnly = false;
                                break;
                            }
                            if ("WIFI".equals(link.label)
                                    && link.addresses.contains(local)) sourceWifiOnly = true;
                        }
                    }
                    // Candidates are built without receivers, so every peer is judged on its own.
                    final Survey next = new Survey(local, revision, discovered,
                            candidates(peers, discovered, Collections.emptyList()), sourceWifiOnly);
                    latest = next;
                    planSelection(this);
                }
            } catch (RuntimeException ignored) {
                // Keep the previous survey.
            }
        }
    }

    /**
     * One published survey: the capability replies by peer key, the two best candidate addresses
     * and the conditions under which it stays fresh.
     */
    private static final class Survey {
        static final long MAX_AGE_MS = 14_000;
        final boolean sourceWifiOnly;
        final String localAddress;
        final long networkRevision;
        final long measuredAt;
        final Map<String, JSONObject> capabilities;
        final String preferred;
        final String standby;

        Survey(String localAddress, long networkRevision,
                Map<String, JSONObject> capabilities, List<Candidate> candidates,
                boolean sourceWifiOnly) {
            this.sourceWifiOnly = sourceWifiOnly;
            this.localAddress = localAddress;
            this.networkRevision = networkRevision;
            measuredAt = SystemClock.elapsedRealtime();
            this.capabilities = Collections.unmodifiableMap(new HashMap<>(capabilities));
            // Sorts the list it is given in place: higher capacity first, then lower resource
            // cost, then address so ties are stable.
            candidates.sort(Comparator
                    .comparingDouble((Candidate candidate) -> -candidate.node.capacity())
                    .thenComparingDouble(candidate -> candidate.node.resourceCost())
                    .thenComparing(candidate -> candidate.address));
            preferred = candidates.isEmpty() ? "" : candidates.get(0).address;
            standby = candidates.size() >= 2 ? candidates.get(1).address : "";
        }

        /**
         * Fresh only for the same local address, the same network revision and at most 14000 ms of
         * age.
         */
        boolean fresh(String address) {
            return address != null && address.equals(localAddress)
                    && networkRevision == NETWORK_REVISION.get()
                    && SystemClock.elapsedRealtime() - measuredAt <= MAX_AGE_MS;
        }
    }

    /**
     * Precomputed plan for a selection, tied to the survey it came from so prepare can check that
     * it still applies.
     */
    private static final class Draft {
        final Survey survey;
        final RelayTopologyPlanner.Input input;
        final RelayTopologyPlanner.Plan plan;

        Draft(Survey survey, RelayTopologyPlanner.Input input) {
            this.survey = survey;
            this.input = input;
            plan = RelayTopologyPlanner.choose(input);
        }
    }

    /**
     * Response-time statistics for one peer: smoothed delay and jitter from samples, plus counts
     * of samples and failures.
     */
    private static final class LinkQuality {
        private long observed;
        private double delay;
        private double jitter;
        private int samples;
        private int failures;

        synchronized void sample(double milliseconds) {
            if (!Double.isFinite(milliseconds) || milliseconds <= 0) return;
            observed = SystemClock.elapsedRealtime();
            if (samples == 0) delay = milliseconds;
            else {
                // Jitter uses the old delay before delay moves one fifth of the way toward the
                // sample. Example: delay 10, jitter 0, sample 20 give jitter 2 and delay 12.
                jitter = jitter * 0.8 + Math.abs(milliseconds - delay) * 0.2;
                delay = delay * 0.8 + milliseconds * 0.2;
            }
            // Counters saturate at 1000.
            if (samples < 1_000) samples++;
        }

        synchronized void failed() {
            observed = SystemClock.elapsedRealtime();
            if (failures < 1_000) failures++;
        }

        /**
         * Delay needs one sample, jitter two, and reliability three events, otherwise NaN.
         * Reliability is (samples + 1) / (samples + failures + 1); example: 8 samples and 2
         * failures give 9/11, about 0.82.
         */
        synchronized double[] facts() {
            return new double[] {
                    samples == 0 ? Double.NaN : delay,
                    samples < 2 ? Double.NaN : jitter,
                    samples + failures < 3 ? Double.NaN
                            : (samples + 1.0) / (samples + failures + 1.0)
            };
        }

        /**
         * Every sample and failure refreshes the observed time.
         */
        synchronized boolean expired(long now) {
            // Evidence older than fifteen minutes is dropped.
            return now - observed > 15L * 60L * 1_000L;
        }
    }

    /**
     * One relay option: its id is the selected address, control is the address used to reach it,
     * address is its media listen address, and the installation and instance ids let reserve
     * detect a restarted peer.
     */
    private static final class Candidate {
        final String id;
        final String control;
        final String address;
        final RelayTopologyPlanner.Node node;
        final LinkQuality health;
        final boolean persistentControl;
        final String installation;
        final String generation;

        Candidate(String id, String control, String address, RelayTopologyPlanner.Node node,
                  LinkQuality health, boolean persistentControl, JSONObject peer) {
            this.id = id;
            this.control = control;
            this.address = address;
            this.node = node;
            this.health = health;
            this.persistentControl = persistentControl;
            installation = peer.optString("node_id");
            generation = peer.optString("instance_id");
        }
    }

    /**
     * A published layout revision and its per-wall assignments; each publish replaces it as a
     * whole.
     */
    private static final class Layout {
        final JSONObject assignments;
        final long revision;

        Layout(JSONObject assignments, long revision) {
            this.assignments = assignments;
            this.revision = revision;
        }
    }

    /**
     * One reservation on a relay, identified by a random 32-hex-character id; its volatile fields
     * are written by reservation, activation, the watcher and release, and read in snapshot.
     */
    private static final class Root {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final Candidate candidate;
        final Set<String> leaves;
        final boolean standby;
        volatile String token;
        volatile int port;
        volatile boolean activated;
        volatile boolean retired;
        volatile boolean failed;
        volatile String state = "RESERVING";
        volatile String reason = "none";
        volatile JSONObject last;
        volatile long failedAtMs = -1;
        // Media progress age at the probe that failed this relay.
        volatile long mediaProgressAgeAtProbeMs = -1;
        // Time of the last persistent-control observation used as a health sample.
        volatile long lastSampleAtMs;
        /**
         * Counts statuses that succeeded over HTTP after the persistent channel went stale.
         */
        volatile int resumedViaStatus;
        final RelayHealthEvidence evidence = new RelayHealthEvidence();
        volatile RelayRootControl control;

        Root(Candidate candidate, Set<String> leaves, boolean standby) {
            this.candidate = candidate;
            this.leaves = leaves;
            this.standby = standby;
        }
    }
}

/*
 * Builds a delivery plan for the source stream. choose validates the request, filters and ranks
 * candidate relay nodes, then calls evaluate on many candidate trees and stream rates, keeping the
 * winner through better. evaluate gives each viewer to the least-utilized relay through a priority
 * queue, checks source and relay load against capacity, and sums weighted penalty components into
 * a score. Input and Node clean raw measurements, using NaN for unknown speeds and zero for bad
 * payload figures. Plan is the immutable result, exposing tree maps, loads and an activation order
 * that puts parents before children.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/** Chooses relay trees and stream rates for delivering the source stream to an audience. */
final class RelayTopologyPlanner {
    /**
     * Multiplier from payload Mbps to estimated on-wire Mbps in Plan; 10 Mbps of payload is
     * treated as 11.2 Mbps.
     */
    static final double WIRE_ALLOWANCE = 1.12;
    /**
     * Soft ceiling in Mbps for a wireless source; evaluate penalizes load above it even when the
     * measured budget is higher.
     */
    static final double SOFT_WIFI_MBPS = 50.0;

    enum Route { WIRED, WIRELESS, UNKNOWN }

    /**
     * One candidate relay with link measurements and health readings; non-positive or non-finite
     * link speeds become NaN, meaning unknown, and invalid payload figures become zero.
     */
    static final class Node {
        final String id;
        final String address;
        final boolean selected;
        final boolean provenWired;
        final double phyMbps;
        final double measuredMbps;
        final double otherPayloadMbps;
        final double reservedPayloadMbps;
        final boolean loadKnown;
        final double cpu;
        final double freeMiB;
        final double delayMs;
        final double jitterMs;
        final double reliability;

        Node(String id, String address, boolean selected, boolean provenWired,
             double phyMbps, double measuredMbps, double otherPayloadMbps,
             double reservedPayloadMbps, double cpu, double freeMiB,
             double delayMs, double jitterMs, double reliability) {
            if (id == null || id.isEmpty() || address == null || address.isEmpty()) throw new IllegalArgumentException("NODE");
            this.id = id;
            this.address = address;
            this.selected = selected;
            this.provenWired = provenWired;
            // Computed from the raw arguments before they are cleaned, so a negative or NaN
            // payload marks the load unknown even though the stored field becomes 0.
            loadKnown = Double.isFinite(otherPayloadMbps) && otherPayloadMbps >= 0.0
                && Double.isFinite(reservedPayloadMbps) && reservedPayloadMbps >= 0.0;
            this.phyMbps = positive(phyMbps);
            this.measuredMbps = positive(measuredMbps);
            this.otherPayloadMbps = nonnegative(otherPayloadMbps);
            this.reservedPayloadMbps = nonnegative(reservedPayloadMbps);
            this.cpu = cpu;
            this.freeMiB = freeMiB;
            this.delayMs = delayMs;
            this.jitterMs = jitterMs;
            this.reliability = reliability;
        }
        boolean measured() { return Double.isFinite(measuredMbps); }
        /**
         * Upload budget for the measured rate minus traffic already carried or reserved, never
         * below zero; the link is always treated as wired here.
         */
        double remainingMbps() {
            return Math.max(0.0, WifiAudienceBudget.uploadMbps(
                Route.WIRED, measuredMbps) - otherPayloadMbps - reservedPayloadMbps);
        }
        /**
         * Unmeasured nodes assume a 50 Mbps link, so 10 Mbps other and 5 reserved give 35. The
         * 0.001 floor keeps the utilization divisions in evaluate finite.
         */
        double capacity() {
            return Math.max(0.001, measured()
                ? remainingMbps() : 50.0 - otherPayloadMbps - reservedPayloadMbps);
        }
        /**
         * Per-relay penalty added to a plan's score. An unknown reading adds nothing, while an
         * unknown link or load adds a flat 0.8. For example, cpu 0.5, delay 20 ms and reliability
         * 0.9 give 1.0 + 0.2 + 0.5 = 1.7.
         */
        double resourceCost() {
            double value = measured() && loadKnown ? 0.0 : 0.8;
            if (Double.isFinite(cpu)) value += Math.max(0.0, Math.min(1.0, cpu)) * 2.0;
            // Memory below 64 MiB costs one point per 16 MiB short, so 32 MiB free adds 2.
            if (Double.isFinite(freeMiB) && freeMiB < 64.0)
                value += (64.0 - Math.max(0.0, freeMiB)) / 16.0;
            if (Double.isFinite(delayMs)) value += Math.max(0.0, delayMs) / 100.0;
            if (Double.isFinite(jitterMs)) value += Math.max(0.0, jitterMs) / 50.0;
            if (Double.isFinite(reliability)) {
                value += (1.0 - Math.max(0.0, Math.min(1.0, reliability))) * 5.0;
            }
            return value;
        }
    }

    /**
     * Validated, copied snapshot of one planning request; the lists are wrapped unmodifiable, so
     * plans and comparisons see a fixed view.
     */
    static final class Input {
        final Route sourceRoute;
        final boolean mediaPrepared;
        final List<String> audience;
        final List<Node> nodes;
        final int qualityKbps;
        final int qualityFps;
        final double sourcePhyMbps;
        final double measuredSourceMbps;
        final double sourceBudgetMbps;
        final double otherSourcePayloadMbps;
        Input(Route sourceRoute, List<String> audience, List<Node> nodes,
              int qualityKbps, int qualityFps,
              double measuredSourceMbps, double otherSourcePayloadMbps) {
            this(sourceRoute, audience, nodes, qualityKbps, qualityFps,
                measuredSourceMbps, otherSourcePayloadMbps, false);
        }

        Input(Route sourceRoute, List<String> audience, List<Node> nodes,
              int qualityKbps, int qualityFps, double measuredSourceMbps,
              double otherSourcePayloadMbps, boolean mediaPrepared) {
            this(sourceRoute, audience, nodes, qualityKbps, qualityFps,
                Double.NaN, measuredSourceMbps, otherSourcePayloadMbps, mediaPrepared);
        }

        Input(Route sourceRoute, List<String> audience, List<Node> nodes,
              int qualityKbps, int qualityFps, double sourcePhyMbps,
              double measuredSourceMbps, double otherSourcePayloadMbps,
              boolean mediaPrepared) {
            this.mediaPrepared = mediaPrepared;
            // Rejects an empty or duplicated audience and frame rates outside 5 to 18; the
            // duplicate check runs before the per-entry null check below.
            if (sourceRoute == null || audience == null || audience.isEmpty()
                    || new LinkedHashSet<>(audience).size() != audience.size()
                    || nodes == null || qualityKbps <= 0 || qualityFps < 5 || qualityFps > 18) {
                throw new IllegalArgumentException("PLAN_INPUT");
            }
            for (String id : audience) if (id == null || id.isEmpty()) throw new IllegalArgumentException("AUDIENCE_IDENTITY");
            this.sourceRoute = sourceRoute;
            this.audience = Collections.unmodifiableList(new ArrayList<>(audience));
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            this.qualityKbps = qualityKbps;
            this.qualityFps = qualityFps;
            this.sourcePhyMbps = positive(sourcePhyMbps);
            this.measuredSourceMbps = positive(measuredSourceMbps);
            // Derived from the cleaned measurement; rates and evaluate treat a non-finite result
            // as unknown source capacity.
            this.sourceBudgetMbps = WifiAudienceBudget.uploadMbps(
                sourceRoute, this.measuredSourceMbps);
            this.otherSourcePayloadMbps = nonnegative(otherSourcePayloadMbps);
        }
        /**
         * Only proven-wired nodes qualify. For a wired source the node must also match its link
         * speed and measure strictly faster; any NaN makes these comparisons false, so an unknown
         * source or node speed excludes the node.
         */
        boolean acceptsRelay(Node node) {
            return node.provenWired && (sourceRoute == Route.WIRELESS
                || sourceRoute == Route.WIRED
                    && node.phyMbps >= sourcePhyMbps
                    && node.measuredMbps > measuredSourceMbps);
        }
        /**
         * Reports whether a new input would give the same plan. Fields that may be NaN use
         * Double.compare, so two unknowns match. Node health readings count only through capacity
         * and resourceCost, so a change that leaves both the same counts as equal. Nodes must
         * match in the same order.
         */
        boolean sameDecisionInputs(Input o) {
            if (sourceRoute != o.sourceRoute || qualityKbps != o.qualityKbps
                    || qualityFps != o.qualityFps || mediaPrepared != o.mediaPrepared
                    || !audience.equals(o.audience)
                    || Double.compare(sourcePhyMbps, o.sourcePhyMbps) != 0
                    || Double.compare(measuredSourceMbps, o.measuredSourceMbps) != 0
                    || otherSourcePayloadMbps != o.otherSourcePayloadMbps
                    || nodes.size() != o.nodes.size()) return false;
            for (int i = 0; i < nodes.size(); i++) {
                Node a = nodes.get(i), b = o.nodes.get(i);
                if (!a.id.equals(b.id) || !a.address.equals(b.address)
                        || a.selected != b.selected || a.provenWired != b.provenWired
                        || a.measured() != b.measured()
                        || a.loadKnown != b.loadKnown
                        || Double.compare(a.phyMbps, b.phyMbps) != 0
                        || Double.compare(a.measuredMbps, b.measuredMbps) != 0
                        || a.capacity() != b.capacity()
                        || a.resourceCost() != b.resourceCost()) return false;
            }
            return true;
        }
    }

    /**
     * Immutable result. parent maps each relay to its upstream relay id, or to empty for the
     * source; audienceParent maps each viewer to its relay, or to empty for a direct stream.
     */
    static final class Plan {
        final Map<String, String> parent;
        final Map<String, String> audienceParent;
        final Map<String, Double> loads;
        final Map<String, Double> capacities;
        final int kbps;
        final int fps;
        final int sourceCopies;
        final int depth;
        final boolean networkAdjusted;
        final boolean capacityUnknown;
        final double score;
        final double maximumUtilization;
        final String reason;
        final Map<String, Double> scoreComponents;
        final double sourcePayloadMbps;
        final double sourceEstimatedWireMbps;

        Plan(Input input, Map<String, String> parent, Map<String, String> audienceParent,
             Map<String, Double> loads, Map<String, Double> capacities, int kbps, int fps,
             int sourceCopies, int depth, boolean capacityUnknown, double score,
             double maximumUtilization, String reason, Map<String, Double> scoreComponents) {
            this.parent = Collections.unmodifiableMap(new LinkedHashMap<>(parent));
            this.audienceParent = Collections.unmodifiableMap(new LinkedHashMap<>(audienceParent));
            this.loads = Collections.unmodifiableMap(new LinkedHashMap<>(loads));
            this.capacities = Collections.unmodifiableMap(new LinkedHashMap<>(capacities));
            this.kbps = kbps;
            this.fps = fps;
            this.sourceCopies = sourceCopies;
            this.depth = depth;
            // True whenever the chosen rate or frame rate is below the request.
            this.networkAdjusted = kbps < input.qualityKbps || fps < input.qualityFps;
            this.capacityUnknown = capacityUnknown;
            this.score = score;
            this.maximumUtilization = maximumUtilization;
            this.reason = reason;
            this.scoreComponents = Collections.unmodifiableMap(new LinkedHashMap<>(scoreComponents));
            // Payload sent by the source: 2 Mbps of other traffic plus 3 copies at 4000 kbps gives
            // 14 Mbps, or 15.68 Mbps on the wire.
            this.sourcePayloadMbps = input.otherSourcePayloadMbps
                + sourceCopies * kbps / 1000.0;
            this.sourceEstimatedWireMbps = sourcePayloadMbps * WIRE_ALLOWANCE;
        }
        /**
         * True when at least one viewer is fed by a relay rather than by the source.
         */
        boolean relayed() {
            for (String value : audienceParent.values()) {
                if (!value.isEmpty()) return true;
            }
            return false;
        }
        /**
         * Every relay that appears as a tree node, a parent or a viewer's feed, without the empty
         * marker for the source.
         */
        Set<String> relayIds() {
            LinkedHashSet<String> ids = new LinkedHashSet<>(parent.keySet());
            ids.addAll(parent.values());
            ids.addAll(audienceParent.values());
            ids.remove("");
            return Collections.unmodifiableSet(ids);
        }
        /**
         * Orders relays so each one follows its parent, letting callers start upstream relays
         * first. Each pass walks a snapshot of the remaining ids, so a child seen after its parent
         * in the same pass is placed at once.
         */
        List<String> activationOrder() {
            List<String> order = new ArrayList<>();
            LinkedHashSet<String> remaining = new LinkedHashSet<>(relayIds());
            while (!remaining.isEmpty()) {
                boolean progress = false;
                for (String id : new ArrayList<>(remaining)) {
                    String value = parent.get(id);
                    if (value == null || value.isEmpty() || order.contains(value)) {
                        order.add(id);
                        remaining.remove(id);
                        progress = true;
                    }
                }
                // A pass that places nothing means the remaining ids only point at each other.
                if (!progress) throw new IllegalStateException("RELAY_PARENT_CYCLE_OR_MISSING");
            }
            return Collections.unmodifiableList(order);
        }
    }

    /**
     * Picks a plan in stages and returns as soon as a stage gives an acceptable plan: direct for
     * an unknown route or a single viewer, at most one relay for a wired source, the selected
     * relays, then rate-reduced searches and finally two-level trees.
     */
    static Plan choose(Input input) {
        if (input.sourceRoute == Route.UNKNOWN) {
            return evaluate(input, Collections.emptyList(), null, input.qualityKbps,
                input.qualityFps, "UNKNOWN_ROUTE_BEST_EFFORT_DIRECT");
        }
        if (input.audience.size() == 1) {
            return evaluate(input, Collections.emptyList(), null, input.qualityKbps,
                input.qualityFps, "SINGLE_SCREEN_DIRECT");
        }
        // Keeps one node per id among acceptable relays: the one with higher capacity, or at equal
        // capacity the one with lower resource cost.
        Map<String, Node> deduplicated = new LinkedHashMap<>();
        for (Node node : input.nodes) {
            if (!input.acceptsRelay(node)) continue;
            Node existing = deduplicated.get(node.id);
            if (existing == null || node.capacity() > existing.capacity()
                    || node.capacity() == existing.capacity()
                        && node.resourceCost() < existing.resourceCost()) {
                deduplicated.put(node.id, node);
            }
        }
        ArrayList<Node> nodes = new ArrayList<>(deduplicated.values());
        // Selected nodes first, then by capacity descending, then by id, so later searches try the
        // strongest relays first and ties resolve the same way each time.
        nodes.sort(Comparator.comparingDouble((Node n) -> n.selected ? 0.0 : 1.0)
            .thenComparingDouble(n -> -n.capacity())
            .thenComparing(n -> n.id));

        // A wired source keeps full quality and uses at most one relay. The direct plan is
        // returned only if no relay's load fits its remaining capacity; it is never scored against
        // the relay candidates.
        if (input.sourceRoute == Route.WIRED) {
            Plan direct = evaluate(input, Collections.emptyList(), null, input.qualityKbps,
                input.qualityFps, "ACTUAL_WIRED_SOURCE_DIRECT");
            Plan best = null;
            for (Node root : nodes) {
                Plan candidate = evaluate(input, Collections.singletonList(root), null,
                    input.qualityKbps, input.qualityFps, "FASTER_MEASURED_WIRED_RELAY");
                if (candidate.loads.get(root.id) <= root.remainingMbps()) best = better(best, candidate);
            }
            return best == null ? direct : best;
        }

        if (input.audience.size() > 1) {
            Plan preferred = null;
            ArrayList<Node> selected = new ArrayList<>();
            for (Node node : nodes) {
                if (!node.selected) continue;
                selected.add(node);
                for (List<Node> relayNodes : Arrays.asList(
                        Collections.singletonList(node), selected)) {
                    Plan candidate = evaluate(input, relayNodes, null, input.qualityKbps,
                        input.qualityFps, "PREFERRED_SELECTED_WIRED");
                    // Each selected node is tried alone and together with all selected nodes
                    // before it; only plans within capacity, with a small tolerance, are kept.
                    if (candidate.maximumUtilization <= 1.00001) preferred = better(preferred, candidate);
                }
            }
            if (preferred != null) return preferred;
        }

        Plan best = null;
        // Reached only for a wireless source without a feasible selected-relay plan. At every
        // candidate rate it tries direct, each single relay and growing prefixes of the ranked
        // relays.
        for (int kbps : rates(input)) {
            // Frame rate scales with the rate, rounded down and clamped between 5 and the request;
            // 3000 of 6000 kbps at 15 fps gives 7 fps.
            int fps = kbps == input.qualityKbps ? input.qualityFps : Math.max(5, Math.min(
                input.qualityFps, (int) Math.floor((double) (input.qualityFps * kbps) / input.qualityKbps)));
            best = better(best, evaluate(input, Collections.emptyList(), null, kbps, fps, "WIRELESS_DIRECT"));
            for (Node root : nodes) best = better(best, evaluate(input, Collections.singletonList(root), null,
                kbps, fps, "ONE_WIRED_RELAY"));
            ArrayList<Node> growing = new ArrayList<>();
            for (Node node : nodes) {
                growing.add(node);
                if (growing.size() > 1) best = better(best, evaluate(input, growing, null,
                    kbps, fps, "BALANCED_WIRED_ROOTS"));
                // More roots than viewers would leave some relays idle, so growth stops at the
                // audience size.
                if (growing.size() >= input.audience.size()) break;
            }
        }
        // Stops here only with a full-quality plan within capacity; otherwise two-level trees are
        // tried as well.
        if (best != null && !best.networkAdjusted && !(best.maximumUtilization > 1.00001)) return best;

        // Two-level trees, where the root feeds the other relays and they feed the viewers. The
        // relay list grows with each second node rather than forming pairs, and evaluations are
        // capped at 2000, returning the best plan so far.
        int complexity = 0;
        for (Node root : nodes) {
            ArrayList<Node> roots = new ArrayList<>();
            roots.add(root);
            for (Node second : nodes) {
                if (second == root) continue;
                roots.add(second);
                for (int kbps : rates(input)) {
                    if (++complexity > 2000) return best;
                    int fps = kbps == input.qualityKbps ? input.qualityFps : Math.max(5, Math.min(
                        input.qualityFps, (int) Math.floor((double) (input.qualityFps * kbps) / input.qualityKbps)));
                    best = better(best, evaluate(input, roots, root, kbps, fps, "LAST_RESORT_TWO_WIRED_LEVELS"));
                }
                if (roots.size() >= input.audience.size()) break;
            }
        }
        return best;
    }

    /**
     * Candidate rates in the order they are tried, the requested rate first. When media is not
     * prepared and the source budget is known, it adds a fixed ladder below the request plus the
     * largest 50 kbps step the budget affords for each copy count.
     */
    private static Set<Integer> rates(Input input) {
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        result.add(input.qualityKbps);
        if (!input.mediaPrepared && Double.isFinite(input.sourceBudgetMbps)) {
            for (int rate : new int[] { 4_000, 3_000, 2_000, 1_200, 500, 250 }) {
                if (rate < input.qualityKbps) result.add(rate);
            }
            for (int copies = 1; copies <= input.audience.size(); copies++) {
                // With a 20 Mbps budget, 2 Mbps of other traffic and 3 copies: 18000 / 3 = 6000
                // kbps, which is added if below the request; results under 250 are raised to 250.
                int affordable = (int) Math.floor(Math.max(0.0, input.sourceBudgetMbps
                    - input.otherSourcePayloadMbps) * 1_000.0 / copies / 50.0) * 50;
                if (affordable > 0 && affordable < input.qualityKbps) {
                    result.add(Math.max(250, affordable));
                }
            }
        }
        return result;
    }

    /**
     * Scores one tree. relays are the nodes fed from the source, or fed from source when it is
     * non-null, which makes two levels; an empty list means every viewer gets its own copy from
     * the source.
     */
    private static Plan evaluate(Input input, List<Node> relays, Node source, int kbps,
                                 int fps, String reason) {
        double stream = kbps / 1000.0;
        Map<String, String> parent = new LinkedHashMap<>();
        Map<String, String> audienceParent = new LinkedHashMap<>();
        Map<String, Double> loads = new LinkedHashMap<>();
        Map<String, Double> capacities = new LinkedHashMap<>();
        boolean capacityUnknown = !Double.isFinite(input.sourceBudgetMbps);
        double sourceResource = 0.0;
        double borrow = 0.0;
        for (Node node : relays) {
            capacities.put(node.id, node.capacity());
            // The two-level root starts with one stream for each other relay it forwards to.
            loads.put(node.id, source == node ? stream * (relays.size() - 1) : 0.0);
            capacityUnknown |= !node.measured() || !node.loadKnown;
            sourceResource += node.resourceCost();
            // Each non-selected relay adds 0.5 to the score.
            borrow += node.selected ? 0.0 : 0.5;
        }
        if (source != null) {
            for (Node node : relays) if (node != source) parent.put(node.id, source.id);
        }

        Map<String, Node> relayById = new LinkedHashMap<>();
        for (Node node : relays) relayById.put(node.id, node);
        // Orders relays by their utilization after one more stream, ties by id, so each viewer
        // goes to the relay that stays least loaded.
        PriorityQueue<Node> queue = new PriorityQueue<>(Comparator
            .comparingDouble((Node n) -> (loads.get(n.id) + stream) / capacities.get(n.id))
            .thenComparing(n -> n.id));
        queue.addAll(relays);
        for (String viewer : input.audience) {
            Node relay = relayById.get(viewer);
            boolean directViewer = relay == null;
            // A viewer that is itself a relay takes its feed from its own node and adds no load;
            // with no relays, poll returns null and the viewer is marked direct.
            if (directViewer) relay = queue.poll();
            audienceParent.put(viewer, relay == null ? "" : relay.id);
            if (relay != null && directViewer) {
                loads.put(relay.id, loads.get(relay.id) + stream);
                // Re-added after its load changes, because PriorityQueue orders an element only
                // when it is inserted.
                queue.add(relay);
            }
        }
        for (Node node : relays) {
            if (source != null && node != source) parent.put(node.id, source.id);
            else parent.put(node.id, "");
        }

        // Source copies: one per viewer when direct, one per root relay, or a single copy into a
        // two-level root.
        int copies = relays.isEmpty() ? input.audience.size()
            : source == null ? relays.size() : 1;
        double sourceLoad = input.otherSourcePayloadMbps + copies * stream;
        double overload = 0.0;
        if (Double.isFinite(input.sourceBudgetMbps)) {
            overload = Math.max(0.0, sourceLoad / input.sourceBudgetMbps - 1.0);
        }
        // A wireless source is also checked against the soft target at the requested rate, so
        // lowering the rate does not shrink this part. 5 Mbps of other traffic plus 6 copies at
        // 8000 kbps is 53 Mbps, an overload of 0.06.
        if (input.sourceRoute == Route.WIRELESS) {
            double directPayload = input.otherSourcePayloadMbps + input.qualityKbps * copies / 1_000.0;
            overload = Math.max(overload, directPayload / SOFT_WIFI_MBPS - 1.0);
        }
        // Starts at 1.0 plus the source overload, so a plan is within capacity only when the
        // source has no overload and no relay exceeds its capacity.
        double maximumUtilization = 1.0 + overload;
        double relayOverload = 0.0;
        double normalizedLoad = 0.0;
        for (String id : loads.keySet()) {
            double utilization = loads.get(id) / capacities.get(id);
            maximumUtilization = Math.max(maximumUtilization, utilization);
            relayOverload += square(Math.max(0.0, utilization - 1.0));
            normalizedLoad += square(utilization);
        }
        // Halving 6000 to 3000 kbps while dropping from 15 to 7 fps costs 40 ln 2 ≈ 27.7 plus 10 ×
        // 8/15 ≈ 5.3.
        double qualityLoss = 40.0 * Math.log(input.qualityKbps / (double) kbps)
            + 10.0 * (input.qualityFps - fps) / (double) input.qualityFps;
        // Flags a rate-reduced plan whose capacity is unknown, whose source is unmeasured and
        // whose full-rate payload would fit the soft target.
        boolean unknownAdjustedSource = capacityUnknown && kbps < input.qualityKbps
            && !Double.isFinite(input.measuredSourceMbps)
            && input.otherSourcePayloadMbps + input.qualityKbps * copies / 1_000.0 <= SOFT_WIFI_MBPS;
        Map<String, Double> components = new LinkedHashMap<>();
        components.put("quality_loss", qualityLoss);
        components.put("source_overload", 200.0 * overload + 100.0 * square(overload));
        components.put("relay_overload", 20.0 * relayOverload);
        components.put("wifi_soft_target", input.sourceRoute == Route.WIRELESS
            ? 3.0 * square(Math.max(0.0, sourceLoad / SOFT_WIFI_MBPS - 1.0)) : 0.0);
        components.put("source_copies", 3.0 * copies);
        components.put("relay_count", 0.65 * relays.size());
        components.put("borrow", borrow);
        components.put("resource_and_health", sourceResource);
        components.put("normalized_load", 2.0 * normalizedLoad);
        components.put("relay_depth", source == null ? 0.0 : 4.0);
        double score = 0.0;
        for (double value : components.values()) score += value;
        // Rate-reduced plans with unmeasured source capacity get an infinite score.
        if (unknownAdjustedSource) score = Double.POSITIVE_INFINITY;
        return new Plan(input, parent, audienceParent, loads, capacities, kbps, fps, copies,
            source == null ? 1 : 2, capacityUnknown, score, maximumUtilization, reason, components);
    }

    /**
     * Prefers exact plans: full quality, within capacity and a finite score. Otherwise the lower
     * score wins only by more than 1e-9, so earlier candidates keep ties.
     */
    private static Plan better(Plan current, Plan candidate) {
        if (current == null) return candidate;
        boolean currentExact = !current.networkAdjusted && current.maximumUtilization <= 1.00001
            && Double.isFinite(current.score);
        boolean candidateExact = !candidate.networkAdjusted && candidate.maximumUtilization <= 1.00001
            && Double.isFinite(candidate.score);
        if (currentExact != candidateExact) return candidateExact ? candidate : current;
        return candidate.score < current.score - 1.0E-9 ? candidate : current;
    }
    /**
     * NaN marks an unknown measurement for later isFinite checks and NaN-aware comparisons.
     */
    private static double positive(double value) {
        return Double.isFinite(value) && value > 0 ? value : Double.NaN;
    }
    /**
     * Invalid payload figures count as zero load.
     */
    private static double nonnegative(double value) {
        return Double.isFinite(value) && value >= 0 ? value : 0.0;
    }
    private static double square(double value) { return value * value; }

    private RelayTopologyPlanner() {}
}

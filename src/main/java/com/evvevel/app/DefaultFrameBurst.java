/*
 * Works out how long a burst of configuration and video packets takes to send at a given rate, and
 * picks the lowest rate that ends the burst before a deadline. scheduleNs turns a Plan into an end
 * time in nanoseconds. select compares the legacy rate against the deadline and a credit limit,
 * and when the legacy rate is too slow it calls minimum, which binary-searches rates up to
 * CEILING_KBPS. Plan carries packet counts and sizes that must agree with their byte totals. Lease
 * holds one selection and adds up what was actually sent under it.
 */
package com.evvevel.app;

import java.io.IOException;

final class DefaultFrameBurst {

    static final int CEILING_KBPS = 24000;

    private DefaultFrameBurst() {
    }

    /**
     * Integer division that rounds up only when ceil is set and there is a remainder; for example
     * 10 / 3 gives 3, or 4 with ceil.
     */
    private static long divide(final long value, final int divisor, final boolean ceil) {
        return value / divisor + (ceil && value % divisor != 0 ? 1 : 0);
    }

    /**
     * Returns floorNs plus the send time of every cp packet and of all but one vp packet, or -1
     * for invalid input or overflow. One packet of b bytes takes b * 8_000_000 / kbps ns, so 1000
     * bytes at 8000 kbps take 1,000,000 ns. Each packet time is rounded on its own before it is
     * multiplied by the count.
     */
    static long scheduleNs(final Plan plan, final int kbps, final long floorNs,
            final boolean ceil) {
        if (plan == null || !plan.valid() || kbps <= 0 || floorNs < 0) return -1;
        try {
            return Math.addExact(floorNs, Math.addExact(
                    Math.multiplyExact(plan.cp, divide(plan.cb * 8_000_000L, kbps, ceil)),
                    Math.multiplyExact(plan.vp - 1L,
                            divide(plan.vb * 8_000_000L, kbps, ceil))));
        } catch (ArithmeticException reject) {
            return -1;
        }
    }

    /**
     * Returns 0 to keep the legacy rate, or a higher rate in kbps. The legacy rate must be below
     * CEILING_KBPS, the cursor must come before the deadline, and credit must be positive.
     */
    static int select(final Plan plan, final int legacyKbps, final long deadlineNs,
            final long cursorNs, final long credit) {
        if (plan == null || !plan.valid() || legacyKbps <= 0
                || legacyKbps >= CEILING_KBPS || deadlineNs <= 0 || cursorNs < 0
                || cursorNs >= deadlineNs || credit <= 0) {
            return 0;
        }
        // Non-key plans are excused the first 2.4 ms of the legacy schedule. For example, a 5 ms
        // schedule at cursor 1 ms counts as 3.6 ms, which fits a 4 ms deadline but breaks a 3 ms
        // credit, so the search starts from the tighter of the two limits.
        final long legacy = scheduleNs(plan, legacyKbps, 0, false);
        if (!plan.key && legacy >= 0 && Math.max(0, legacy - 2_400_000L)
                + cursorNs > Math.min(deadlineNs, credit)) {
            final int bound = minimum(plan, legacyKbps + 1,
                    Math.min(deadlineNs, credit), cursorNs);
            if (bound > 0) return bound;
        }
        // Key plans get no 2.4 ms allowance. A legacy schedule that fails to compute also keeps
        // the legacy rate.
        if (legacy < 0 || Math.max(0, legacy - (plan.key ? 0 : 2_400_000L))
                + cursorNs <= deadlineNs) return 0;
        // First searches under the tighter of deadline and credit, then under the deadline alone;
        // 0 means even CEILING_KBPS does not fit.
        int bound = minimum(plan, legacyKbps + 1,
                Math.min(deadlineNs, credit), cursorNs);
        if (bound > 0) return bound;
        return minimum(plan, legacyKbps + 1, deadlineNs, cursorNs);
    }

    /**
     * Finds the smallest rate in [low, CEILING_KBPS] whose rounded-up schedule starting at floorNs
     * ends by limitNs. This assumes the schedule never gets longer as the rate rises. Returns 0 at
     * once when the ceiling rate itself misses.
     */
    private static int minimum(final Plan plan, int low, final long limitNs,
            final long floorNs) {
        int high = CEILING_KBPS;
        final long ceiling = scheduleNs(plan, high, floorNs, true);
        if (ceiling < 0 || ceiling > limitNs) return 0;
        while (low < high) {
            // Because + binds tighter than >>>, this is (low + high) >>> 1; for low 5001 and high
            // 24000 the middle is 14500.
            final int middle = low + high >>> 1;
            final long value = scheduleNs(plan, middle, floorNs, true);
            if (value >= 0 && value <= limitNs) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        return low;
    }

    /**
     * Immutable burst shape built from DatagramMedia plans; key marks whether a configuration
     * section is present.
     */
    static final class Plan {
        final boolean key;
        final int cp;
        final int cb;
        final int vp;
        final int vb;
        final long configBytes;
        final long videoBytes;

        Plan(final boolean key, final int cp, final int cb, final int vp,
                final int vb, final long configBytes, final long videoBytes) {
            this.key = key;
            this.cp = cp;
            this.cb = cb;
            this.vp = vp;
            this.vb = vb;
            this.configBytes = configBytes;
            this.videoBytes = videoBytes;
        }

        /**
         * Each video packet must be 49..1200 bytes and videoBytes must equal vp * vb, so vp 3 with
         * vb 1000 needs 3000. Key plans need the same match for the config fields; non-key plans
         * must have none.
         */
        boolean valid() {
            final boolean video = vp > 0 && vb >= 49 && vb <= 1200
                    && videoBytes == (long) vp * vb;
            if (!video) return false;
            if (key) return cp > 0 && cb >= 49 && cb <= 1200
                    && configBytes == (long) cp * cb;
            return cp == 0 && cb == 0 && configBytes == 0;
        }

        /**
         * Returns null when DatagramMedia has no P-video plan for this rate.
         */
        static Plan p(final int kbps) throws IOException {
            final DatagramMedia.UniformPPlan uniform =
                    DatagramMedia.planPVideo(kbps, 15);
            return uniform == null ? null : new Plan(false, 0, 0,
                    uniform.packetCount,
                    uniform.uniformPacketBytes, 0, uniform.videoWireBytes);
        }

        static Plan key(final int kbps, final int width) throws IOException {
            final DatagramMedia.KeyPlan key = DatagramMedia.planKey(kbps, width, 15);
            return key == null ? null : new Plan(true, key.configPackets,
                    key.configPacketBytes,
                    key.videoPackets, key.videoPacketBytes, key.configWireBytes,
                    key.videoWireBytes);
        }
    }

    /**
     * Snapshot of one rate selection, plus mutable tallies that sent fills in as packets go out.
     */
    static final class Lease {
        final Object video;
        final Object config;
        final Object settings;
        final Object peer;
        final Object prior;
        final OrdinaryPDeadlineDiagnostic.Producer producer;
        final String route;
        final long serial;
        final long session;
        final long cohort;
        final long pressure;
        final long deadlineNs;
        final long selectionNs;
        final long remaining;
        final long reservation;
        final long target;
        final int epoch;
        final int generation;
        final int capGeneration;
        final int pacing;
        final int minimum;
        final int cadence;
        final int state;
        final int selected;
        final int legacy;
        final Plan plan;
        long firstHighNs;
        long lastHighNs;
        long cp;
        long cb;
        long vp;
        long vb;
        long baselinePacingDeltaNs;
        boolean traced;
        boolean revoked;
        int revokeCode;

        Lease(final Object video, final Object config, final Object settings,
                final Object peer, final Object prior,
                final OrdinaryPDeadlineDiagnostic.Producer producer,
                final String route, final long serial, final long session,
                final long cohort, final long pressure, final long deadlineNs,
                final long selectionNs, final long remaining,
                final long reservation, final long target, final int epoch,
                final int generation, final int capGeneration, final int pacing,
                final int minimum, final int cadence, final int state,
                final int selected, final int legacy, final Plan plan) {
            this.video = video;
            this.config = config;
            this.settings = settings;
            this.peer = peer;
            this.prior = prior;
            this.producer = producer;
            this.route = route;
            this.serial = serial;
            this.session = session;
            this.cohort = cohort;
            this.pressure = pressure;
            this.deadlineNs = deadlineNs;
            this.selectionNs = selectionNs;
            this.remaining = remaining;
            this.reservation = reservation;
            this.target = target;
            this.epoch = epoch;
            this.generation = generation;
            this.capGeneration = capGeneration;
            this.pacing = pacing;
            this.minimum = minimum;
            this.cadence = cadence;
            this.state = state;
            this.selected = selected;
            this.legacy = legacy;
            this.plan = plan;
        }

        /**
         * Adds the time saved per packet by the selected rate. For example, 1000 bytes at legacy
         * 4000 and selected 8000 add 2,000,000 - 1,000,000 = 1,000,000 ns. legacy and selected
         * must be nonzero, or the division throws. A firstHighNs of 0 counts as unset, so a high
         * of 0 is replaced by the next one.
         */
        void sent(final boolean config, final int bytes, final long high) {
            baselinePacingDeltaNs += 8_000_000L * bytes / legacy
                    - 8_000_000L * bytes / selected;
            if (firstHighNs == 0) firstHighNs = high;
            lastHighNs = high;
            if (config) {
                cp++;
                cb += bytes;
            } else {
                vp++;
                vb += bytes;
            }
        }
    }
}

/*
 * Tracks values published under positive identities and matches later timed reads against them,
 * reporting each entry's first unknown, first known and first conflicting raw value exactly once.
 * Each call is checked against the generation and domain set by reset. publish puts new entries in
 * a bounded pending map, and observe runs a fixed chain of rejection checks before classifying a
 * read. Entries that are matched or evicted move to a bounded recent map. Every rejected call
 * bumps one counter, and summary reports all of them.
 */
package com.evvevel.app;

import java.util.LinkedHashMap;

final class ConsumerDataSpaceLedger<T> {
    /**
     * Pending and recent are bounded separately, so up to 128 identities can be tracked at once.
     */
    static final int CAPACITY = 64;
    /**
     * A single 250 ms bound used twice: for how long a read took (after minus before) and for how
     * old it is at readEndNs.
     */
    static final long MAX_READ_AGE_NS = 250_000_000L;
    static final int READ_OK = 0;
    static final int UNSUPPORTED = 1;
    static final int READ_ERROR = 2;

    /**
     * The has* flags make each outcome kind emit at most once per entry. Once ambiguous is set it
     * is never cleared, so the identity stays unusable until reset or until it leaves recent.
     */
    private static final class Entry<T> {
        final T value;
        final long beginNs;
        boolean hasKnown;
        boolean hasUnknown;
        boolean hasConflict;
        int knownRaw;
        boolean ambiguous;

        Entry(T value, long beginNs) {
            this.value = value;
            this.beginNs = beginNs;
        }
    }

    /**
     * Built only by observe. timestamp1 is filled from the identity argument, and observe passes
     * the after-identity as timestamp2.
     */
    static final class Sample {
        final String status;
        final int raw;
        final int standard;
        final int transfer;
        final int range;
        final long identity;
        final long timestamp1;
        final long timestamp2;
        final long beforeNs;
        final long afterNs;
        final long domain;

        Sample(
            String status,
            int raw,
            int standard,
            int transfer,
            int range,
            long identity,
            long timestamp2,
            long beforeNs,
            long afterNs,
            long domain
        ) {
            this.status = status;
            this.raw = raw;
            this.standard = standard;
            this.transfer = transfer;
            this.range = range;
            this.identity = identity;
            this.timestamp1 = identity;
            this.timestamp2 = timestamp2;
            this.beforeNs = beforeNs;
            this.afterNs = afterNs;
            this.domain = domain;
        }

        /**
         * Status is inserted without escaping. observe only supplies "unknown", "known" or
         * "conflict". metadata_only is always written as true.
         */
        String json() {
            return "{\"status\":\"" + status + "\","
                + "\"raw\":" + raw + ','
                + "\"standard_bits\":" + standard + ','
                + "\"transfer_bits\":" + transfer + ','
                + "\"range_bits\":" + range + ','
                + "\"identity_ns\":" + identity + ','
                + "\"timestamp1_ns\":" + timestamp1 + ','
                + "\"timestamp2_ns\":" + timestamp2 + ','
                + "\"read_before_ns\":" + beforeNs + ','
                + "\"read_after_ns\":" + afterNs + ','
                + "\"domain\":" + domain + ','
                + "\"metadata_only\":true}";
        }
    }

    static final class Observation<T> {
        final T value;
        final Sample sample;

        Observation(T value, Sample sample) {
            this.value = value;
            this.sample = sample;
        }
    }

    /**
     * Insertion order makes the first key the oldest, which publish and remember rely on when
     * evicting.
     */
    private final LinkedHashMap<Long, Entry<T>> pending =
        new LinkedHashMap<>();
    private final LinkedHashMap<Long, Entry<T>> recent =
        new LinkedHashMap<>();

    private int generation;
    private long domain;
    private long readErrors;
    private long unsupported;
    private long stale;
    private long races;
    private long duplicates;
    private long conflicts;
    private long firstKnown;
    private long firstUnknown;
    private long unpairedCommon;
    private long ambiguousPublications;
    private long unknownIdentities;
    private long evicted;
    private long oldDomain;
    private long invalid;

    /**
     * Must run before anything else. Generation and domain start at 0, and current rejects any
     * domain token at or below 0. It clears both maps and every counter, so the next summary
     * reflects only the new stream.
     */
    synchronized void reset(int streamGeneration, long domainToken) {
        this.generation = streamGeneration;
        this.domain = domainToken;
        pending.clear();
        recent.clear();
        readErrors = 0;
        unsupported = 0;
        stale = 0;
        races = 0;
        duplicates = 0;
        conflicts = 0;
        firstKnown = 0;
        firstUnknown = 0;
        unpairedCommon = 0;
        ambiguousPublications = 0;
        unknownIdentities = 0;
        evicted = 0;
        oldDomain = 0;
        invalid = 0;
    }

    synchronized boolean publish(
        long identity,
        T value,
        long beginNs,
        int streamGeneration,
        long domainToken
    ) {
        // Wrong-stream calls count as old_domain, not invalid.
        if (!current(streamGeneration, domainToken)) return false;
        if (identity <= 0 || value == null || beginNs < 0) {
            invalid++;
            return false;
        }
        // Both maps are checked. Republishing a live or recently matched identity marks the
        // existing entry ambiguous rather than replacing it, so neither value can be trusted
        // afterwards.
        Entry<T> existing = pending.get(identity);
        if (existing == null) existing = recent.get(identity);
        if (existing != null) {
            existing.ambiguous = true;
            ambiguousPublications++;
            return false;
        }
        pending.put(identity, new Entry<>(value, beginNs));
        // Example: the 65th distinct publish pushes the oldest pending entry into recent, marked
        // ambiguous. Reads of that entry then count as unknown identities.
        if (pending.size() > CAPACITY) {
            Long first = pending.keySet().iterator().next();
            Entry<T> removed = pending.remove(first);
            removed.ambiguous = true;
            remember(first, removed);
            evicted++;
        }
        return true;
    }

    /**
     * Same as the full observe, with sameBootDomain assumed true.
     */
    synchronized Observation<T> observe(
        long beforeIdentity,
        long afterIdentity,
        int raw,
        int standard,
        int transfer,
        int range,
        long beforeNs,
        long afterNs,
        long readEndNs,
        int streamGeneration,
        long domainToken,
        int readStatus
    ) {
        return observe(
            beforeIdentity,
            afterIdentity,
            raw,
            standard,
            transfer,
            range,
            beforeNs,
            afterNs,
            readEndNs,
            streamGeneration,
            domainToken,
            readStatus,
            true
        );
    }

    /**
     * Runs the same stream check as current but without counting old_domain. Returns null for
     * unknown or ambiguous identities.
     */
    synchronized T publishedValue(
        long identity,
        int streamGeneration,
        long domainToken
    ) {
        if (generation != streamGeneration ||
            domain != domainToken || domainToken <= 0) return null;
        Entry<T> entry = pending.get(identity);
        if (entry == null) entry = recent.get(identity);
        if (entry == null || entry.ambiguous) return null;
        return entry.value;
    }

    /**
     * Rejection order matters because each failure bumps only the first matching counter: stream,
     * status, invalid, stale timing, identity race, unknown entry, read-before-publish, then boot
     * domain. Only reads that pass every check are classified.
     */
    synchronized Observation<T> observe(
        long beforeIdentity,
        long afterIdentity,
        int raw,
        int standard,
        int transfer,
        int range,
        long beforeNs,
        long afterNs,
        long readEndNs,
        int streamGeneration,
        long domainToken,
        int readStatus,
        boolean sameBootDomain
    ) {
        if (!current(streamGeneration, domainToken)) return null;
        if (readStatus == UNSUPPORTED) { unsupported++; return null; }
        if (readStatus == READ_ERROR) { readErrors++; return null; }
        if (readStatus != READ_OK || beforeNs < 0 || afterNs < beforeNs ||
            beforeIdentity <= 0 || afterIdentity <= 0) { invalid++; return null; }
        // Example: afterNs 1,000,000,000 and readEndNs 1,300,000,000 give an age of 300 ms, which
        // is over 250 ms and counts as stale. A readEndNs earlier than afterNs is also stale.
        if (readEndNs < afterNs ||
            readEndNs - afterNs > MAX_READ_AGE_NS ||
            afterNs - beforeNs > MAX_READ_AGE_NS) { stale++; return null; }
        // Differing identities before and after the read mean the value changed mid-read.
        if (beforeIdentity != afterIdentity) {
            races++;
            return null;
        }
        Entry<T> entry = pending.get(beforeIdentity);
        if (entry == null) entry = recent.get(beforeIdentity);
        if (entry == null || entry.ambiguous) {
            unknownIdentities++;
            return null;
        }
        // The read began before the value was published, so it cannot describe it.
        if (beforeNs < entry.beginNs) { stale++; return null; }
        if (!sameBootDomain) {
            unpairedCommon++;
            return null;
        }

        // The first accepted read moves the entry from pending to recent. This frees pending
        // space, and later reads still find it through the recent lookup.
        if (pending.remove(beforeIdentity) != null) {
            remember(beforeIdentity, entry);
        }
        String status;
        // Raw 0 means unknown. Example sequence 5, 5, 7, 7 gives known, then duplicate (null),
        // then conflict, then null with conflicts at 2. Every differing read is counted, but only
        // the first one is emitted.
        if (raw == 0) {
            if (entry.hasUnknown) { duplicates++; return null; }
            entry.hasUnknown = true;
            firstUnknown++;
            status = "unknown";
        } else if (!entry.hasKnown) {
            entry.hasKnown = true;
            entry.knownRaw = raw;
            firstKnown++;
            status = "known";
        } else if (entry.knownRaw == raw) {
            duplicates++;
            return null;
        } else {
            conflicts++;
            if (entry.hasConflict) return null;
            entry.hasConflict = true;
            status = "conflict";
        }
        return new Observation<>(
            entry.value,
            new Sample(
                status,
                raw,
                standard,
                transfer,
                range,
                beforeIdentity,
                afterIdentity,
                beforeNs,
                afterNs,
                domainToken
            )
        );
    }

    /**
     * A token at or below 0 is treated as no valid domain even when it matches the stored value.
     */
    private boolean current(int streamGeneration, long domainToken) {
        if (domainToken <= 0 ||
            generation != streamGeneration ||
            domain != domainToken) {
            oldDomain++;
            return false;
        }
        return true;
    }

    /**
     * When recent goes over 64, its oldest entry is dropped outright, and later reads of that
     * identity count as unknown.
     */
    private void remember(Long identity, Entry<T> entry) {
        recent.put(identity, entry);
        if (recent.size() > CAPACITY) {
            Long oldest = recent.keySet().iterator().next();
            recent.remove(oldest);
        }
    }

    synchronized String summary() {
        return "generation=" + generation
            + " domain=" + domain
            + " pending=" + pending.size()
            + " recent=" + recent.size()
            + " first_unknown=" + firstUnknown
            + " first_known=" + firstKnown
            + " conflict_reads=" + conflicts
            + " duplicate_reads=" + duplicates
            + " race_reads=" + races
            + " stale_reads=" + stale
            + " unsupported_reads=" + unsupported
            + " read_errors=" + readErrors
            + " invalid_reads=" + invalid
            + " old_domain_reads=" + oldDomain
            + " unknown_identity_reads=" + unknownIdentities
            + " unpaired_common_reads=" + unpairedCommon
            + " ambiguous_publications=" + ambiguousPublications
            + " evicted=" + evicted;
    }

    /**
     * Each mask keeps its bits in their original position without shifting them down, so results
     * can be compared directly with other values masked the same way.
     */
    static int standardBits(int dataSpace) { return dataSpace & 0x003F0000; }

    static int transferBits(int dataSpace) { return dataSpace & 0x07C00000; }

    static int rangeBits(int dataSpace) { return dataSpace & 0x38000000; }
}

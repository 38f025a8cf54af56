/*
 * Counts the bytes and datagrams admitted for one acknowledged wire domain of a fixed source
 * session, and exposes them through snapshots with final fields. activate installs a domain and
 * requires strictly increasing origin tokens. record adds a datagram only when it matches that
 * domain and carries the next admission number, and snapshot reads the totals. An overflow, an
 * exhausted admission number or a backwards receive time invalidates the counter until a newer
 * origin is activated. Every non-private method locks the instance.
 */
package com.evvevel.app;

/**
 * Accumulates wire bytes for one acknowledged domain.
 * It performs no syscalls and owns no native resource.
 */
final class FencedWireCounter {
    /**
     * Only these two packet types are counted by record.
     */
    static final int CONFIG = 3;
    static final int VIDEO = 4;

    /**
     * Identifies one acknowledged domain. The constructor rejects a negative session or epoch, an
     * epoch above 0x7fff and non-positive tokens, while sequenceFloor may be any int.
     */
    static final class Domain {
        final long sourceSession;
        final int epoch;
        final long contextToken;
        final long originToken;
        final int sequenceFloor;

        Domain(long sourceSession, int epoch, long contextToken, long originToken,
               int sequenceFloor) {
            if (sourceSession < 0L || epoch < 0 || epoch > 0x7fff
                    || contextToken <= 0L || originToken <= 0L) {
                throw new IllegalArgumentException("invalid acknowledged wire domain");
            }
            this.sourceSession = sourceSession;
            this.epoch = epoch;
            this.contextToken = contextToken;
            this.originToken = originToken;
            this.sequenceFloor = sequenceFloor;
        }

        /**
         * Compares all five fields; a null argument is never the same.
         */
        boolean same(Domain other) {
            return other != null && sourceSession == other.sourceSession
                    && epoch == other.epoch && contextToken == other.contextToken
                    && originToken == other.originToken
                    && sequenceFloor == other.sequenceFloor;
        }
    }

    static final class Snapshot {
        final Domain domain;
        final long bytes;
        final long packets;
        final long sampledNs;
        final long acknowledgedNs;
        final boolean valid;
        final boolean packetKnown;
        final int lastType;
        final int lastSequence;
        final int lastBlock;
        final int lastIndex;
        final long lastReceivedNs;

        /**
         * Builds a snapshot without packet details, so the last-packet fields take their sentinel
         * values.
         */
        Snapshot(Domain domain, long bytes, long packets, long sampledNs,
                 long acknowledgedNs, boolean valid) {
            this(domain, bytes, packets, sampledNs, acknowledgedNs, valid,
                    false, -1, 0, -1, -1, -1L);
        }

        Snapshot(Domain domain, long bytes, long packets, long sampledNs,
                 long acknowledgedNs, boolean valid, boolean packetKnown,
                 int lastType, int lastSequence, int lastBlock, int lastIndex,
                 long lastReceivedNs) {
            this.domain = domain; this.bytes = bytes; this.packets = packets;
            this.sampledNs = sampledNs; this.acknowledgedNs = acknowledgedNs;
            this.valid = valid;
            // Packet fields are kept only for a valid snapshot that knows its last packet;
            // otherwise they read -1, or 0 for lastSequence.
            this.packetKnown = valid && packetKnown;
            this.lastType = this.packetKnown ? lastType : -1;
            this.lastSequence = this.packetKnown ? lastSequence : 0;
            this.lastBlock = this.packetKnown ? lastBlock : -1;
            this.lastIndex = this.packetKnown ? lastIndex : -1;
            this.lastReceivedNs = this.packetKnown ? lastReceivedNs : -1L;
        }

        /**
         * A snapshot matches only when it is valid and was taken for an identical domain.
         */
        boolean matches(Domain expected) {
            return valid && domain != null && domain.same(expected);
        }
    }

    private final long boundSession;
    private final int maxDatagram;
    private Domain domain;
    private long acknowledgedNs;
    private long lastActivationNs;
    /**
     * Survives revoke and close, so a domain once replaced or revoked can never come back with an
     * equal or lower origin token.
     */
    private long highestOriginToken;
    private long packets;
    private long bytes;
    /**
     * Admission number of the last counted datagram; -1 means none has been counted since
     * activation.
     */
    private long lastCountedAdmission = -1L;
    private boolean valid;
    private boolean closed;
    private boolean packetKnown;
    private int lastType = -1;
    private int lastSequence;
    private int lastBlock = -1;
    private int lastIndex = -1;
    private long lastReceivedNs = -1L;

    enum Activation {
        NEW_ORIGIN,
        SAME_ORIGIN,
        REJECTED
    }

    /**
     * Both values are fixed for the counter's life. record rejects datagrams from any other egress
     * session and any larger than maxDatagram.
     */
    FencedWireCounter(long boundSession, int maxDatagram) {
        if (boundSession < 0L || maxDatagram <= 0) {
            throw new IllegalArgumentException("invalid counter owner");
        }
        this.boundSession = boundSession;
        this.maxDatagram = maxDatagram;
    }

    synchronized Activation activate(Domain acknowledged, long acknowledgedAtNs) {
        // Activation times may repeat but not go backwards. lastActivationNs starts at 0, so the
        // first positive time passes.
        if (closed || acknowledged == null
                || acknowledged.sourceSession != boundSession
                || acknowledgedAtNs <= 0L
                || acknowledgedAtNs < lastActivationNs) {
            return Activation.REJECTED;
        }
        // An equal token is accepted only as a repeat of the identical current domain. It leaves
        // the counts untouched and does not restore an invalidated counter.
        if (acknowledged.originToken <= highestOriginToken) {
            return acknowledged.originToken == highestOriginToken
                    && domain != null && domain.same(acknowledged)
                    ? Activation.SAME_ORIGIN : Activation.REJECTED;
        }
        // A new origin resets every count and packet field and is the only place that makes the
        // counter valid again.
        highestOriginToken = acknowledged.originToken;
        domain = acknowledged;
        acknowledgedNs = acknowledgedAtNs;
        lastActivationNs = acknowledgedAtNs;
        packets = 0L;
        bytes = 0L;
        lastCountedAdmission = -1L;
        clearPacket();
        valid = true;
        return Activation.NEW_ORIGIN;
    }

    synchronized Domain currentDomain() {
        return closed ? null : domain;
    }

    /** Returns true only when this admission was counted. */
    synchronized boolean record(Domain observed, long egress, int epoch, int type,
                                int sequence, int datagramBytes,
                                long previousAdmission, long admission) {
        if (!admissionMatches(observed, egress, epoch, type, sequence, datagramBytes,
                previousAdmission, admission)) return false;
        if (!add(datagramBytes, admission)) return false;
        // This form carries no packet position, so the last-packet fields are cleared and the next
        // snapshot reports packetKnown false.
        clearPacket();
        return true;
    }

    synchronized boolean record(Domain observed, long egress, int epoch, int type,
                                int sequence, int datagramBytes,
                                long previousAdmission, long admission,
                                int lastPacketBlock, int lastPacketIndex,
                                long lastPacketReceivedNs) {
        if (!admissionMatches(observed, egress, epoch, type, sequence, datagramBytes,
                previousAdmission, admission)) return false;
        // Block and index must fit 16 bits, and the receive time must be positive and no earlier
        // than the acknowledgment. Failing these only rejects the datagram, without invalidating
        // the counter.
        if (lastPacketBlock < 0 || lastPacketBlock > 0xffff
                || lastPacketIndex < 0 || lastPacketIndex > 0xffff
                || lastPacketReceivedNs <= 0L
                || lastPacketReceivedNs < acknowledgedNs) return false;
        // A receive time that goes backwards invalidates the counter.
        if (packetKnown && lastPacketReceivedNs < lastReceivedNs) {
            invalidate();
            return false;
        }
        if (!add(datagramBytes, admission)) return false;
        packetKnown = true;
        lastType = type; lastSequence = sequence;
        lastBlock = lastPacketBlock; lastIndex = lastPacketIndex;
        lastReceivedNs = lastPacketReceivedNs;
        return true;
    }

    /**
     * Checks domain, session, epoch, type, sequence and size before the admission chain. Example:
     * previous 6 with admission 7 counts once; repeating the same pair fails because 7 is not
     * above lastCountedAdmission 7.
     */
    private boolean admissionMatches(Domain observed, long egress, int epoch, int type,
                                     int sequence, int datagramBytes,
                                     long previousAdmission, long admission) {
        // The sequence test uses int subtraction, so it wraps: with floor Integer.MAX_VALUE,
        // sequence Integer.MIN_VALUE gives a difference of 1 and is accepted.
        if (closed || !valid || domain == null || !domain.same(observed)
                || egress != boundSession || epoch != domain.epoch
                || (type != CONFIG && type != VIDEO)
                || sequence - domain.sequenceFloor <= 0
                || datagramBytes <= 0 || datagramBytes > maxDatagram) return false;
        // previousAdmission + 1 would overflow here, so the counter is invalidated rather than
        // compared.
        if (previousAdmission == Long.MAX_VALUE) {
            invalidate();
            return false;
        }
        // Sequence gaps are accepted; the admission number keeps one admission
        // from being counted twice.
        return previousAdmission >= 0L && admission >= 0L
                && admission == previousAdmission + 1L
                && admission > lastCountedAdmission;
    }

    private boolean add(int datagramBytes, long admission) {
        // Overflow of either total invalidates the counter instead of wrapping. On success the
        // admission becomes the new bound that rejects duplicates.
        if (bytes > Long.MAX_VALUE - datagramBytes || packets == Long.MAX_VALUE) {
            invalidate();
            return false;
        }
        bytes += datagramBytes;
        packets += 1L;
        lastCountedAdmission = admission;
        return true;
    }

    private void clearPacket() {
        packetKnown = false; lastType = -1; lastSequence = 0;
        lastBlock = -1; lastIndex = -1; lastReceivedNs = -1L;
    }

    /**
     * Clearing valid is sticky: only activate with a new origin sets it back.
     */
    private void invalidate() {
        valid = false; clearPacket();
    }

    synchronized Snapshot snapshot(long sampledNs) {
        // The snapshot is marked valid only for a positive sample time at or after the
        // acknowledgment; the totals are copied either way.
        boolean cleanSample = !closed && valid && domain != null
                && sampledNs > 0L && sampledNs >= acknowledgedNs;
        return new Snapshot(domain, bytes, packets, sampledNs, acknowledgedNs,
                cleanSample, packetKnown, lastType, lastSequence, lastBlock,
                lastIndex, lastReceivedNs);
    }

    /** Drops the current domain and invalidates the counter. */
    synchronized void revoke() {
        // The origin-token and activation-time floors are kept, so a later activate still needs a
        // higher token and a time not earlier than the last activation.
        domain = null; acknowledgedNs = 0L; packets = 0L; bytes = 0L;
        lastCountedAdmission = -1L; invalidate();
    }

    synchronized void close() {
        // After close, every activate is rejected and currentDomain returns null.
        revoke();
        closed = true;
    }
}

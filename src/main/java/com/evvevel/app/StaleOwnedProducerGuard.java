/*
 * Decides, with no side effects, whether an incoming producer can be proven stale against the
 * producer currently published for an owner. Evidence only carries the seventeen facts the caller
 * gathered, and provenStale reads them once; any null, mismatch or out-of-range value yields
 * false.
 */
package com.evvevel.app;

/** Pure proof gate for producer authority and route facts. */
final class StaleOwnedProducerGuard {
    private StaleOwnedProducerGuard() {}

    /**
     * Objects are compared with ==, so equal but distinct instances count as a mismatch. Each pair
     * has one side null-checked first so two nulls never pass as a match. Sessions must be
     * positive and epochs lie in 0 to 32767, so a session of 0 or a negative epoch fails.
     */
    static boolean provenStale(Evidence p) {
        // The incoming producer must be retired and share the owner's
        // authority, while the published producer, raw route, wire, session
        // and epoch must all still be the current ones.
        return p != null
                && p.incoming != null
                && p.incomingRaw != null
                && p.incomingRetired
                && p.ownerAuthority != null
                && p.incomingAuthority == p.ownerAuthority
                && p.publicationProducer != null
                && p.currentProducer == p.publicationProducer
                && p.incoming != p.currentProducer
                && p.currentProducerAuthority == p.ownerAuthority
                && !p.currentRetired
                && p.publicationRaw != null
                && p.currentProducerRaw == p.publicationRaw
                && p.publicationWire != null
                && p.currentWire == p.publicationWire
                && p.publicationSession > 0
                && p.publicationSession == p.currentSession
                && p.publicationEpoch >= 0 && p.publicationEpoch <= 32767
                && p.currentEpoch == p.publicationEpoch;
    }

    /**
     * The constructor stores every argument unchecked, leaving all validation to provenStale.
     */
    static final class Evidence {
        final Object incoming, incomingAuthority, incomingRaw;
        final boolean incomingRetired;
        final Object ownerAuthority, publicationProducer, currentProducer,
                currentProducerAuthority;
        final Object publicationRaw, currentProducerRaw;
        final Object publicationWire, currentWire;
        final boolean currentRetired;
        final long publicationSession, currentSession;
        final int publicationEpoch, currentEpoch;

        Evidence(Object incoming, Object incomingAuthority, Object incomingRaw,
                boolean incomingRetired,
                Object ownerAuthority, Object publicationProducer,
                Object currentProducer, Object currentProducerAuthority,
                Object publicationRaw, Object currentProducerRaw,
                Object publicationWire, Object currentWire,
                boolean currentRetired, long publicationSession,
                long currentSession, int publicationEpoch, int currentEpoch) {
            this.incoming = incoming;
            this.incomingAuthority = incomingAuthority;
            this.incomingRaw = incomingRaw;
            this.incomingRetired = incomingRetired;
            this.ownerAuthority = ownerAuthority;
            this.publicationProducer = publicationProducer;
            this.currentProducer = currentProducer;
            this.currentProducerAuthority = currentProducerAuthority;
            this.publicationRaw = publicationRaw;
            this.currentProducerRaw = currentProducerRaw;
            this.publicationWire = publicationWire;
            this.currentWire = currentWire;
            this.currentRetired = currentRetired;
            this.publicationSession = publicationSession;
            this.currentSession = currentSession;
            this.publicationEpoch = publicationEpoch;
            this.currentEpoch = currentEpoch;
        }
    }
}

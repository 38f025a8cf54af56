/*
 * Holds a single producer-yield lease that offer installs or clears by strictly increasing
 * revision, and that remaining consumes tick by tick. remaining returns the nanoseconds left while
 * the same producer, equal settings and a true current supplier still hold; otherwise it ends the
 * lease with a reason. Each accepted lease also appends a Record to a 32-entry history, which dump
 * prints with the counters. Mutations happen under the object lock; dump copies state under the
 * lock and prints outside it.
 */
package com.evvevel.app;

import java.util.ArrayDeque;
import java.util.ArrayList;

/** Debug-only last-effective producer-yield lease; no recovery, pacer or encoder credit. */
final class WireProducerYield {
    /**
     * Upper limit on untilNs minus observedNs for an accepted lease.
     */
    private static final long MAX_HOLD_NS = 600_000_000L;
    private static final int HISTORY = 32;
    private final ArrayDeque<Record> history = new ArrayDeque<Record>();
    private volatile Lease active;
    /**
     * Set only once a lease has actually held a tick; offers from that producer are then refused
     * as not renewed.
     */
    private Object usedProducer;
    private long highRevision, accepted, rejected, notRenewed, actualHeldTicks, overwritten;
    private boolean closed;

    boolean active() { return active != null; }
    synchronized boolean offer(long revision, long observedNs, long untilNs, Object producer, Object settings, long instanceNs, java.util.function.BooleanSupplier current, long nowNs) {
        // A rejected offer does not advance highRevision, so a later offer with the same revision
        // can still succeed.
        if (closed || revision <= highRevision || producer == null || settings == null || current == null || observedNs <= 0L || nowNs < observedNs) { rejected++; return false; }
        // A clear needs no true supplier and no time window, and it advances the revision.
        if (untilNs == 0L) { highRevision = revision; clear("EXPLICIT_CLEAR_NOT_RECOVERY_CREDIT", nowNs); return true; }
        if (!valid(current) || untilNs <= nowNs || untilNs <= observedNs || untilNs - observedNs > MAX_HOLD_NS) { rejected++; return false; }
        highRevision = revision;
        // The revision is consumed even when the producer is refused, so an equal revision cannot
        // retry.
        if (usedProducer == producer || (active != null && active.producer == producer)) { notRenewed++; return false; }
        clear("REPLACED_BY_CURRENT_PRODUCER", nowNs);
        Record r = new Record(revision, observedNs, untilNs, instanceNs, producer);
        // The oldest record is evicted once 32 are kept, and overwritten counts the evictions.
        while (history.size() >= HISTORY) { history.removeFirst(); overwritten++; }
        history.addLast(r);
        active = new Lease(producer, settings, current, r); accepted++;
        return true;
    }
    synchronized long remaining(Object producer, Object settings, long nowNs, String forceEnd) {
        Lease current = active;
        if (current == null) return 0L;
        // Settings are compared with equals here, and the supplier is re-evaluated on every call,
        // so revocation can happen between ticks.
        if (closed || current.producer != producer || !current.settings.equals(settings) || !valid(current.current)) { clear("OWNER_DOMAIN_OR_CURRENT_ACTION_REVOKED", nowNs); return 0L; }
        if (nowNs < current.record.observedNs || nowNs >= current.record.untilNs) { clear("EXPIRED_OR_CLOCK_BACKWARD", nowNs); return 0L; }
        if (forceEnd != null) { clear(forceEnd, nowNs); return 0L; }
        // The first held tick sets firstHeldNs, and marking usedProducer here blocks any later
        // lease for this producer.
        Record r = current.record; if (r.firstHeldNs < 0L) r.firstHeldNs = nowNs; r.lastHeldNs = nowNs; r.heldTicks++; r.end = "ACTIVE_INPUT_YIELD"; usedProducer = producer; actualHeldTicks++;
        // Example: with untilNs 1,000,600,000 and nowNs 1,000,200,000, the caller gets 400,000,000
        // ns.
        return r.untilNs - nowNs;
    }
    synchronized void cancel(String reason, long nowNs) { clear(reason, nowNs); }
    /**
     * After close every offer is rejected, and remaining returns 0 for any lease.
     */
    synchronized void close(long nowNs) { closed = true; clear("CLOSED", nowNs); usedProducer = null; }
    private void clear(String reason, long nowNs) { Lease old = active; active = null; if (old != null) { old.record.end = reason; old.record.endedNs = nowNs; } }
    /**
     * A supplier that throws a RuntimeException counts as false, which rejects the offer or
     * revokes the lease.
     */
    private static boolean valid(java.util.function.BooleanSupplier s) { try { return s.getAsBoolean(); } catch (RuntimeException e) { return false; } }

    void dump(java.io.PrintWriter p) {
        long rev, acc, rej, not, held, over; boolean closedFinal, activeFinal; ArrayList<Record> snapshot;
        // Records are copied because remaining and clear mutate their fields under the lock while
        // printing happens outside it.
        synchronized (this) { rev=highRevision; acc=accepted; rej=rejected; not=notRenewed; held=actualHeldTicks; over=overwritten; closedFinal=closed; activeFinal=active!=null; snapshot=new ArrayList<Record>(); for(Record r:history) snapshot.add(new Record(r)); }
        p.println("FlexGo sourceWireProducerYield149 meta revision="+rev+" accepted="+acc+" rejected="+rej+" notRenewed="+not+" heldOpportunityTicks="+held+" retained="+snapshot.size()+" overwritten="+over+" active="+activeFinal+" closed="+closedFinal+" scope=DEBUG-input-opportunities-not-captured-frame-denominator packetPacerChanged=false encoderFormatChanged=false recoveryCredit=false");
        for (Record r:snapshot) p.println("FlexGo sourceWireProducerYield149 episode revision="+r.revision+" observedSourceNs="+r.observedNs+" untilSourceNs="+r.untilNs+" encoderInstanceNs="+r.instanceNs+" producerTag="+r.producerTag+" firstHeldNs="+r.firstHeldNs+" lastHeldNs="+r.lastHeldNs+" heldTicks="+r.heldTicks+" endedNs="+r.endedNs+" state="+r.end);
    }
    private static final class Lease { final Object producer, settings; final java.util.function.BooleanSupplier current; final Record record; Lease(Object p, Object s, java.util.function.BooleanSupplier c, Record r) { producer=p; settings=s; current=c; record=r; } }
    /**
     * Only the producer's identity hash is stored, so history does not keep a reference to the
     * producer object.
     */
    private static final class Record { final long revision, observedNs, untilNs, instanceNs; final int producerTag; long firstHeldNs=-1L,lastHeldNs=-1L,heldTicks,endedNs=-1L; String end="PENDING_NO_INPUT_OPPORTUNITY"; Record(long r,long o,long u,long i,Object p) { revision=r; observedNs=o; untilNs=u; instanceNs=i; producerTag=System.identityHashCode(p); } Record(Record c) { revision=c.revision; observedNs=c.observedNs; untilNs=c.untilNs; instanceNs=c.instanceNs; producerTag=c.producerTag; firstHeldNs=c.firstHeldNs; lastHeldNs=c.lastHeldNs; heldTicks=c.heldTicks; endedNs=c.endedNs; end=c.end; } }
}

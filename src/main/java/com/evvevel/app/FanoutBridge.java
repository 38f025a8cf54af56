/*
 * Keeps a coordinator-side membership and delivery ledger for a UDP unicast fanout. Peers are
 * admitted from a Hello, welcomed with a nonce, and acknowledged, either directly or by their
 * first bound feedback. reconcile then hands the acked peers to PacketFanout as targets, and offer
 * refuses frames until that handoff clears the dirty and uncertain flags. PacketFanout calls back
 * through started and terminal, which build per-frame Flight records under ledgerLock and seal
 * them into immutable Terminal summaries. Those summaries go into a bounded ring and to an
 * optional TerminalObserver. Control methods must run on the thread that constructed the bridge,
 * while the ledger is guarded by its own lock; metrics and dumpRecentDiagnostics read that ledger.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges control-plane peer state to PacketFanout and records what happened to every offered
 * frame. It is its own PacketFanout.Observer, so ledger callbacks may arrive on fanout threads
 * while membership calls stay on the coordinator thread.
 */
final class FanoutBridge implements PacketFanout.Observer, AutoCloseable {
  static final String ROUTE = "udp-unicast";

  /**
   * Captured at construction; coordinator() compares against it, so the bridge must be built on
   * the thread that will drive membership and offers.
   */
  private final Thread coordinator = Thread.currentThread();

  /**
   * What a peer presents when joining; add rejects it unless all four capability flags are true
   * and both addresses pass its checks.
   */
  static final class Hello {
    final String id; final Object connection; final InetSocketAddress controlPeer, advertised;
    final boolean isolatedPort, codeAccepted, wifiBound, unicastCapable, welcomeAckCapable;
    Hello(String id, Object connection, InetSocketAddress controlPeer, InetSocketAddress advertised,
          boolean code, boolean wifi, boolean unicast, boolean ack) {
      // Leaves isolatedPort false, which makes add require the advertised port to equal the
      // bridge's own port.
      this(id, connection, controlPeer, advertised, code, wifi, unicast, ack, false);
    }
    Hello(String id, Object connection, InetSocketAddress controlPeer, InetSocketAddress advertised,
          boolean code, boolean wifi, boolean unicast, boolean ack, boolean isolatedPort) {
      this.id = id; this.connection = connection; this.controlPeer = controlPeer;
      this.advertised = advertised; this.isolatedPort = isolatedPort; this.codeAccepted = code;
      this.wifiBound = wifi; this.unicastCapable = unicast; this.welcomeAckCapable = ack;
    }
  }
  /**
   * Reply to an admitted peer carrying the current session, epoch, generation and the peer's
   * nonce; udpPort is taken from the peer's advertised address.
   */
  static final class Welcome {
    final String route="udp-unicast", id; final int routeVersion=1, ackVersion=1, udpPort;
    final Object connection; final long session, epoch, generation, nonce;
    Welcome(Peer p, long s, long e, long g, long n) { id=p.id; connection=p.connection; session=s; epoch=e; generation=g; nonce=n; udpPort=p.address.getPort(); }
  }
  /**
   * Identifies the source a welcome was bound to. The constructor enforces the same ranges begin
   * uses: session positive, epoch 0 to 32767, generation 0 to Integer.MAX_VALUE, and a non-null
   * config.
   */
  static final class SourceIdentity {
    final long session, epoch, generation; final Object config;
    SourceIdentity(long session, long epoch, long generation, Object config) {
      if (session <= 0 || epoch < 0 || epoch > 32_767 || generation < 0 || generation > Integer.MAX_VALUE || config == null) throw new IllegalArgumentException("invalid source identity");
      this.session=session; this.epoch=epoch; this.generation=generation; this.config=config;
    }
    /**
     * config is compared by reference, so two identities with equal numbers but distinct config
     * objects are not the same.
     */
    boolean same(SourceIdentity other) { return other!=null&&session==other.session&&epoch==other.epoch&&generation==other.generation&&config==other.config; }
  }
  enum BoundFeedback { REJECTED, ACK_ONLY, CURRENT_FEEDBACK }
  /**
   * True only when generation strictly grows and either the session changes or the epoch grows.
   * Example: old (session 5, epoch 2, generation 10) to (5, 2, 11) is false; to (5, 3, 11) or (6,
   * 0, 11) it is true.
   */
  static boolean independentlyFencedAdvance(SourceIdentity old, SourceIdentity next) {
    return old!=null&&next!=null&&next.generation>old.generation
        &&(next.session!=old.session||next.epoch>old.epoch);
  }
  enum Conclusion { ALL_SOCKET_SENT, SOCKET_SENT_GAP_BLOCKED, KNOWN_NOT_SENT, NO_TARGET, UNKNOWN }
  interface TerminalObserver { void terminal(Terminal terminal); }
  /**
   * Copies the frame's scalar identity and keeps the frame only weakly, so a retained Terminal
   * does not pin packet data in memory.
   */
  static final class FrameIdentity {
    final long session, epoch, generation, sequence, ptsUs, deadlineNs;
    final boolean keyWithConfig; private final WeakReference<PacketFanout.Frame> original;
    FrameIdentity(PacketFanout.Frame f) { session=f.session; epoch=f.epoch; generation=f.generation; sequence=f.sequence; ptsUs=f.ptsUs; deadlineNs=f.deadlineNs; keyWithConfig=f.keyWithConfig; original=new WeakReference<>(f); }
    /**
     * Reference comparison; returns false once the original frame has been collected, even for an
     * equal-valued frame.
     */
    boolean matchesOriginal(PacketFanout.Frame f) { return f != null && original.get()==f; }
  }
  enum TargetDisposition { SOCKET_SENT, SOCKET_SENT_GAP_BLOCKED, NOT_SENT, UNKNOWN }
  /**
   * One target's final record for one frame, copied from the Target and the TerminalRecord;
   * gapBlockedSequence is -1 when there is none.
   */
  static final class TargetTerminal {
    final String id; final InetSocketAddress address; final Object connection;
    final String outcome; final TargetDisposition disposition; final long terminalNs;
    final int sentPackets, totalPackets; final long sentBytes, dataBytes, parityBytes, unknownBytes;
    final long gapBlockedSequence;
    final boolean timingSelected; final PacketFanout.FrameTiming timing;
    final PacketFanout.ReferenceAuthority reference;
    final PacketFanout.KeyWaitAuthority keyWait;
    /**
     * The shorter constructors chain down, defaulting timingSelected to false and timing,
     * reference and keyWait to null.
     */
    TargetTerminal(PacketFanout.Target t, String outcome, TargetDisposition state, long terminal,
        int sent, int total, long bytes, long data, long parity, long unknown, long gap) {
      this(t, outcome, state, terminal, sent, total, bytes, data, parity, unknown, gap, false, null);
    }
    TargetTerminal(PacketFanout.Target t, String outcome, TargetDisposition state, long terminal,
        int sent, int total, long bytes, long data, long parity, long unknown, long gap,
        boolean timingSelected, PacketFanout.FrameTiming timing) {
      this(t, outcome, state, terminal, sent, total, bytes, data, parity, unknown, gap,
          timingSelected, timing, null);
    }
    TargetTerminal(PacketFanout.Target t, String outcome, TargetDisposition state, long terminal,
        int sent, int total, long bytes, long data, long parity, long unknown, long gap,
        boolean timingSelected, PacketFanout.FrameTiming timing,
        PacketFanout.ReferenceAuthority reference) {
      this(t, outcome, state, terminal, sent, total, bytes, data, parity, unknown, gap,
          timingSelected, timing, reference, null);
    }
    TargetTerminal(PacketFanout.Target t, String outcome, TargetDisposition state, long terminal,
        int sent, int total, long bytes, long data, long parity, long unknown, long gap,
        boolean timingSelected, PacketFanout.FrameTiming timing,
        PacketFanout.ReferenceAuthority reference, PacketFanout.KeyWaitAuthority keyWait) {
      id=t.id; address=t.address; connection=t.connectionIdentity; this.outcome=outcome;
      this.disposition=state; this.terminalNs=terminal; sentPackets=sent; totalPackets=total;
      sentBytes=bytes; gapBlockedSequence=gap; dataBytes=data; parityBytes=parity;
      unknownBytes=unknown; this.timingSelected=timingSelected; this.timing=timing;
      this.reference=reference; this.keyWait=keyWait;
    }
  }
  /**
   * Recognises a frame that reached some targets while others were held back waiting for a key.
   * The terminal must belong to this exact frame object, and the frame must not be a
   * key-with-config frame.
   */
  static boolean waitingKeyPartial(Terminal terminal, PacketFanout.Frame frame) {
    if (terminal == null || frame == null || !terminal.identity.matchesOriginal(frame)) return false;
    // Requires a KNOWN_NOT_SENT conclusion with at least one sent and one failed target, and
    // nothing unknown or gap-blocked. Every expected target must be accounted for by sent plus
    // failed.
    if (frame.keyWithConfig || terminal.conclusion != Conclusion.KNOWN_NOT_SENT
        || terminal.sent <= 0 || terminal.failed <= 0 || terminal.unknown != 0
        || terminal.gapBlocked != 0 || terminal.expected != terminal.sent + terminal.failed) return false;
    int sent = 0, failed = 0;
    // Each row must be either fully socket-sent with outcome "sent" and at least one packet, or
    // not sent with zero packets and a waiting-key outcome. Any other row makes the whole answer
    // false.
    for (TargetTerminal target : terminal.targets) {
      if (target.disposition == TargetDisposition.SOCKET_SENT
          && "sent".equals(target.outcome) && target.sentPackets == target.totalPackets && target.totalPackets > 0) sent++;
      else if (target.disposition == TargetDisposition.NOT_SENT && target.sentPackets == 0
          && ("waiting-key".equals(target.outcome) || "waiting-key-pending".equals(target.outcome))) failed++;
      else return false;
    }
    // Guards against rows that disagree with the Terminal's own counts.
    return sent == terminal.sent && failed == terminal.failed;
  }

  /**
   * Immutable summary of a sealed Flight, built once inside sealLocked and then shared with the
   * event ring, the observer and Metrics.
   */
  static final class Terminal {
    final FrameIdentity identity;
    final long session, epoch, generation, sequence, ptsUs;
    final int expected, sent, failed, gapBlocked, unknown; final long sentBytes;
    final String finality; final Conclusion conclusion; final List<TargetTerminal> targets;
    Terminal(Flight f, String reason) {
      identity = new FrameIdentity(f.frame);
      session=f.frame.session; epoch=f.frame.epoch; generation=f.frame.generation;
      sequence=f.frame.sequence; ptsUs=f.frame.ptsUs; expected=f.targets.size(); sent=f.sent;
      failed=f.failed; gapBlocked=f.gapBlocked;
      // Whatever was not classified as sent, failed or gap-blocked counts as unknown. Example:
      // expected 4, sent 2, failed 1, gapBlocked 0 gives unknown 1.
      unknown=expected-sent-failed-gapBlocked;
      sentBytes=f.bytes; finality=reason;
      // Checks run in priority order: any unknown target outweighs gap-blocking, which outweighs
      // failures. With unknown 1 from the example above, the conclusion is UNKNOWN.
      conclusion = expected == 0 ? Conclusion.NO_TARGET
          : unknown > 0 ? Conclusion.UNKNOWN
          : gapBlocked > 0 ? Conclusion.SOCKET_SENT_GAP_BLOCKED
          : failed > 0 ? Conclusion.KNOWN_NOT_SENT : Conclusion.ALL_SOCKET_SENT;
      List<TargetTerminal> rows = new ArrayList<>();
      // Rows follow the original target order. A target with no accepted record gets an UNKNOWN
      // placeholder with terminalNs 0, so diagnostics print its record fields as null.
      for (PacketFanout.Target target : f.targetDefs) {
        TargetTerminal row = f.targets.get(target.connectionIdentity);
        if (row == null) row = new TargetTerminal(target, "UNKNOWN", TargetDisposition.UNKNOWN,
            0, 0, f.frame.packets.length, 0, 0, 0, 0, -1);
        rows.add(row);
      }
      targets = Collections.unmodifiableList(rows);
    }
  }
  /**
   * Point-in-time copy of the ledger counters and event ring plus PacketFanout's aggregate and
   * per-target stats. Only the ledger part is read under ledgerLock.
   */
  static final class Metrics {
    final long offered, completed, fullSent, failedOrPartial, unknown; final int sourceEventCapacity;
    final int inFlight, addAccepted, addRejectedCapability, addRejectedCapacity,
        addRejectedDuplicate, addRejectedAddress;
    final long peerSent, peerFailed, peerUnknown, sourceEventsEvicted, lateTargetTerminals,
        observerFailures;
    final long actualSocketAttempts, terminalObserverFailures, actualSocketPackets,
        actualSocketBytes, actualDataBytes, actualParityBytes, unclassifiedBytes,
        socketErrors, retiredTargetEvictions;
    final Map<String, PacketFanout.Stats> targetStats; final List<Terminal> recent;
    Metrics(FanoutBridge source, PacketFanout.AggregateStats actual, Map<String, PacketFanout.Stats> targets) {
      offered=source.offered; completed=source.completed; fullSent=source.fullSent;
      failedOrPartial=source.failedOrPartial; unknown=source.unknown;
      sourceEventCapacity=source.eventCapacity; inFlight=source.flights.size();
      addAccepted=source.addAccepted; addRejectedCapability=source.addRejectedCapability;
      addRejectedCapacity=source.addRejectedCapacity;
      addRejectedDuplicate=source.addRejectedDuplicate; addRejectedAddress=source.addRejectedAddress;
      peerSent=source.peerSent; peerFailed=source.peerFailed; peerUnknown=source.peerUnknown;
      sourceEventsEvicted=source.eventsEvicted; lateTargetTerminals=source.late;
      observerFailures=source.fanout.observerFailures.get();
      actualSocketAttempts=actual.attempts;
      terminalObserverFailures=source.terminalObserverFailures;
      actualSocketPackets=actual.sent; actualSocketBytes=actual.payloadBytes;
      actualDataBytes=actual.dataBytes; actualParityBytes=actual.parityBytes;
      unclassifiedBytes=actual.unknownBytes;
      socketErrors=actual.errors;
      retiredTargetEvictions=actual.retiredEvictions;
      // Copied into new collections so later ledger changes do not show through a returned
      // Metrics.
      targetStats=Collections.unmodifiableMap(new LinkedHashMap<>(targets));
      recent=Collections.unmodifiableList(new ArrayList<>(source.events));
    }
  }

  /**
   * Mutable per-peer handshake state. welcomeNonce 0 means not yet welcomed; welcomeSource is null
   * for unbound welcomes; feedbackOrdinal is the last accepted feedback ordinal.
   */
  private static final class Peer {
    final String id; final Object connection;
    final InetSocketAddress address; boolean acked; long welcomeNonce, feedbackOrdinal;
    SourceIdentity welcomeSource;
    Peer(Hello h) { id=h.id; connection=h.connection; address=h.advertised; }
  }
  /**
   * Ledger entry for one started frame. The targets map is keyed by connection identity, and a
   * null value means no terminal record has been accepted yet for that target.
   */
  private static final class Flight {
    final PacketFanout.Frame frame;
    final List<PacketFanout.Target> targetDefs;
    final IdentityHashMap<Object, TargetTerminal> targets = new IdentityHashMap<>();
    int sent, failed, gapBlocked, resolved; long bytes;
    Flight(PacketFanout.Frame f, List<PacketFanout.Target> t) {
      // Every identity is pre-seeded with null, so terminal can tell an expected-but-pending
      // target from an unknown one. resolved is later compared with the map's size.
      frame=f; targetDefs=new ArrayList<>(t); for (PacketFanout.Target x : t) targets.put(x.connectionIdentity, null);
    }
  }

  private final int port, maxPeers, maxFlights, eventCapacity;
  private final TerminalObserver terminalObserver;
  private final PacketFanout fanout; private final Map<String, Peer> peers = new LinkedHashMap<>();
  private final IdentityHashMap<Object, Peer> connections = new IdentityHashMap<>();
  private final Object ledgerLock = new Object();
  /**
   * Insertion-ordered, so the first entry is the oldest started frame; started evicts from the
   * front when maxFlights is reached.
   */
  private final LinkedHashMap<PacketFanout.Frame, Flight> flights = new LinkedHashMap<>();
  /**
   * Ring of the most recent Terminals, capped at eventCapacity; older entries are dropped and
   * counted in eventsEvicted.
   */
  private final ArrayDeque<Terminal> events = new ArrayDeque<>();
  /**
   * Nonces ever bound through welcomeBound and sessions ever begun. Each set stops accepting new
   * entries at 4096, enforced by the checks that read them.
   */
  private final HashSet<Long> boundNonces = new HashSet<>(), usedSessions = new HashSet<>();
  /**
   * session 0 means begin has not been called; the counters here are ledger totals updated inside
   * sealLocked and terminal.
   */
  private long session, epoch, generation, offered, completed, fullSent, failedOrPartial, unknown,
      peerSent, peerFailed, peerUnknown;
  private long eventsEvicted, late;
  private long terminalObserverFailures;
  int addAccepted, addRejectedCapability, addRejectedCapacity, addRejectedDuplicate, addRejectedAddress;
  /**
   * membershipDirty is set whenever the acked set or the source changes. membershipUncertain is
   * set while a replace is pending. Both clear only when a replace reports allRevoked, and either
   * one blocks offer.
   */
  private boolean membershipDirty, membershipUncertain, closed;

  FanoutBridge(int port, int maxPeers, int credit, int maxBytes, int repair, int maxFlights,
               int eventCapacity, int realtimeKbps, PacketFanout.Sink sink) {
    this(port, maxPeers, credit, maxBytes, repair, maxFlights, eventCapacity, realtimeKbps,
        sink, (TerminalObserver) null);
  }

  FanoutBridge(int port, int maxPeers, int credit, int maxBytes, int repair, int maxFlights,
               int eventCapacity, int realtimeKbps, PacketFanout.Sink sink,
               TerminalObserver terminalObserver) {
    this(port, maxPeers, credit, maxBytes, repair, maxFlights, eventCapacity, realtimeKbps,
        sink, terminalObserver, null);
  }

  FanoutBridge(int port, int maxPeers, int credit, int maxBytes, int repair, int maxFlights,
               int eventCapacity, int realtimeKbps, PacketFanout.Sink sink,
               TerminalObserver terminalObserver, Runnable timingWake) {
    // Only port, maxPeers, maxFlights and eventCapacity are checked here; the remaining limits are
    // passed through to PacketFanout.
    if (port < 1 || port > 65535 || maxPeers <= 0 || maxFlights <= 0 || eventCapacity <= 0)
      throw new IllegalArgumentException("invalid limits");
    this.port=port; this.maxPeers=maxPeers; this.maxFlights=maxFlights; this.eventCapacity=eventCapacity;
    this.terminalObserver=terminalObserver;
    // The bridge registers itself as the fanout's observer, so started and terminal callbacks can
    // begin as soon as frames are offered.
    fanout=new PacketFanout(maxPeers, credit, maxBytes, repair, realtimeKbps, sink, this, timingWake);
  }
  private void coordinator() { if (Thread.currentThread() != coordinator) throw new IllegalStateException("control owner required"); }
  /**
   * Frame timing can only be switched on before begin, while session is still 0.
   */
  boolean enableFrameTimingForDebug() { coordinator(); return !closed && session == 0 && fanout.enableFrameTimingForDebug(); }
  boolean setDebugSoftCreditBytes(int bytes) { coordinator(); return !closed && fanout.setDebugSoftCreditBytes(bytes); }

  /**
   * Starts the one and only initial session, which must happen before any peer is added. Later
   * changes of source go through advance or advanceSession.
   */
  void begin(long session, long epoch, long generation) {
    coordinator();
    if (closed || this.session != 0 || session <= 0 || epoch < 0 || epoch > 32_767
        || generation < 0 || generation > Integer.MAX_VALUE || !peers.isEmpty())
      throw new IllegalStateException("invalid session start");
    this.session=session; this.epoch=epoch; this.generation=generation;
    // Recording the session lets advanceSession refuse to return to it.
    usedSessions.add(session); membershipDirty=true;
  }
  /**
   * Drops every peer's acknowledgement and welcome while keeping the peers registered, then
   * replaces the fanout's targets with an empty list. Peers must be welcomed and acknowledged
   * again before reconcile can make them targets.
   */
  PacketFanout.UpdateResult suspend(long timeoutNs) throws InterruptedException {
    coordinator();
    if (closed || session <= 0) throw new IllegalStateException("not running");
    for (Peer peer : peers.values()) { peer.acked=false; peer.welcomeNonce=0; peer.welcomeSource=null; peer.feedbackOrdinal=0; }
    membershipUncertain=true; membershipDirty=true;
    PacketFanout.UpdateResult result = fanout.replace(session, epoch, generation, java.util.Collections.emptyList(), timeoutNs);
    // If the replace does not report allRevoked, both flags stay set and offer keeps refusing
    // frames.
    if (result.allRevoked) { membershipUncertain=false; membershipDirty=false; }
    return result;
  }
  /**
   * Within the same session both epoch and generation must strictly increase. Example: from epoch
   * 3, generation 10, the pair (4, 11) is accepted and (3, 11) is rejected.
   */
  PacketFanout.UpdateResult advance(long nextEpoch, long nextGeneration, long timeoutNs) throws InterruptedException {
    coordinator();
    if (closed || session <= 0 || nextEpoch < 0 || nextEpoch > 32_767
        || nextGeneration < 0 || nextGeneration > Integer.MAX_VALUE
        || nextEpoch <= epoch || nextGeneration <= generation)
      throw new IllegalArgumentException("invalid generation advance");
    // Handshake state is tied to the old source, so every peer has to re-handshake against the new
    // one.
    for (Peer peer : peers.values()) {
      peer.acked=false; peer.welcomeNonce=0; peer.welcomeSource=null; peer.feedbackOrdinal=0;
    }
    epoch=nextEpoch; generation=nextGeneration; membershipUncertain=true; membershipDirty=true;
    PacketFanout.UpdateResult result=fanout.replace(session, epoch, generation,
        java.util.Collections.emptyList(), timeoutNs);
    if (result.allRevoked) { membershipUncertain=false; membershipDirty=false; }
    return result;
  }
  /**
   * Moves to a session never used before. Epoch may be any in-range value, even lower than now,
   * but generation must still strictly increase. At most 4096 sessions are ever tracked.
   */
  PacketFanout.UpdateResult advanceSession(long nextSession, long nextEpoch,
      long nextGeneration, long timeoutNs) throws InterruptedException {
    coordinator();
    if (closed || session <= 0 || nextSession <= 0 || nextSession == session
        || usedSessions.contains(nextSession) || usedSessions.size() >= 4_096
        || nextEpoch < 0 || nextEpoch > 32_767
        || nextGeneration <= generation || nextGeneration > Integer.MAX_VALUE)
      throw new IllegalArgumentException("invalid or reused fanout session");
    for (Peer peer : peers.values()) {
      peer.acked=false; peer.welcomeNonce=0; peer.welcomeSource=null; peer.feedbackOrdinal=0;
    }
    session=nextSession; epoch=nextEpoch; generation=nextGeneration; usedSessions.add(nextSession);
    membershipUncertain=true; membershipDirty=true;
    PacketFanout.UpdateResult result=fanout.replace(session, epoch, generation,
        java.util.Collections.emptyList(), timeoutNs);
    if (result.allRevoked) { membershipUncertain=false; membershipDirty=false; }
    return result;
  }
  /**
   * Admits a peer without making it a target. The control address must be a routable-looking IPv4
   * unicast address that is not wildcard, loopback, multicast or the limited broadcast, and it
   * must equal the advertised IP.
   */
  boolean add(Hello h) {
    coordinator();
    if (closed || session <= 0 || h == null || h.id == null || h.id.isEmpty() || h.connection == null
        || !h.codeAccepted || !h.wifiBound || !h.unicastCapable || !h.welcomeAckCapable
        || h.controlPeer == null || h.advertised == null || h.controlPeer.isUnresolved()
        || h.advertised.isUnresolved() || !(h.controlPeer.getAddress() instanceof Inet4Address)
        || h.controlPeer.getAddress().isAnyLocalAddress()
        || h.controlPeer.getAddress().isLoopbackAddress()
        || h.controlPeer.getAddress().isMulticastAddress()
        || "255.255.255.255".equals(h.controlPeer.getAddress().getHostAddress())
        || !h.controlPeer.getAddress().equals(h.advertised.getAddress())
        || (h.isolatedPort ? h.advertised.getPort() < 1024 || h.advertised.getPort() > 65_535
            : h.advertised.getPort() != port)) {
      addRejectedCapability++; return false;
    }
    // Rejections are counted in a fixed order: capability, then capacity, then duplicate id or
    // connection, then duplicate advertised address.
    if (peers.size() >= maxPeers) { addRejectedCapacity++; return false; }
    if (peers.containsKey(h.id) || connections.containsKey(h.connection)) { addRejectedDuplicate++; return false; }
    // InetSocketAddress equality compares IP and port, so two peers may share an IP only on
    // different ports.
    for (Peer existing : peers.values()) if (existing.address.equals(h.advertised)) { addRejectedAddress++; return false; }
    // The peer is tracked in both maps. It stays unacked and outside the fanout until acknowledged
    // and reconciled.
    Peer p = new Peer(h); peers.put(p.id, p); connections.put(p.connection, p); addAccepted++; return true;
  }
  /**
   * Issues at most one welcome per peer per source. The nonce must be positive, and a welcome is
   * refused while a replace is uncertain; advance, advanceSession and suspend reset welcomeNonce
   * so a fresh welcome is allowed.
   */
  Welcome welcome(String id, Object connection, long nonce) {
    coordinator();
    Peer p = peers.get(id);
    if (p == null || p.connection != connection || nonce <= 0 || p.acked
        || p.welcomeNonce != 0 || membershipUncertain) throw new IllegalArgumentException("invalid welcome");
    p.welcomeNonce = nonce; return new Welcome(p, session, epoch, generation, nonce);
  }
  /**
   * Binds the welcome to the current source. The nonce must never have been bound before by any
   * peer.
   */
  Welcome welcomeBound(String id, Object connection, long nonce, SourceIdentity source) {
    coordinator();
    if (source == null || source.session != session || source.epoch != epoch
        || source.generation != generation || boundNonces.size() >= 4_096
        || boundNonces.contains(nonce)) throw new IllegalArgumentException("stale source or reused fanout nonce");
    // welcome runs first, so when it throws, neither welcomeSource nor boundNonces is changed.
    Welcome welcome=welcome(id, connection, nonce); peers.get(id).welcomeSource=source;
    boundNonces.add(nonce); return welcome;
  }
  /**
   * Handles feedback that also serves as acknowledgement for a bound welcome. The ordinal must
   * strictly exceed the last accepted one, and the tag and source must both match the current
   * source and the peer's welcome.
   */
  BoundFeedback acceptBoundFeedback(String id, Object connection, FanoutHandshake.Tag tag,
                                    SourceIdentity source, long feedbackOrdinal) {
    coordinator(); Peer p=peers.get(id);
    if (closed || p == null || p.connection != connection || tag == null || source == null || feedbackOrdinal <= p.feedbackOrdinal
        || p.welcomeSource == null || !p.welcomeSource.same(source)
        || source.session != session || source.epoch != epoch || source.generation != generation
        || tag.session != session || tag.epoch != epoch || tag.generation != generation
        || tag.nonce != p.welcomeNonce || tag.nonce <= 0) return BoundFeedback.REJECTED;
    // The first valid feedback only acknowledges and marks membership dirty. Example: ordinal 1
    // returns ACK_ONLY; ordinal 2 before reconcile returns REJECTED and leaves the stored ordinal
    // at 1; after reconcile, ordinal 2 returns CURRENT_FEEDBACK.
    if (!p.acked) { p.acked=true; membershipDirty=true; p.feedbackOrdinal=feedbackOrdinal; return BoundFeedback.ACK_ONLY; }
    if (membershipDirty || membershipUncertain) return BoundFeedback.REJECTED;
    p.feedbackOrdinal=feedbackOrdinal; return BoundFeedback.CURRENT_FEEDBACK;
  }
  /**
   * Acknowledgement path for unbound welcomes only. A peer welcomed through welcomeBound has a
   * welcomeSource and must acknowledge via acceptBoundFeedback instead.
   */
  boolean acknowledge(String id, Object connection, long ackSession, long ackEpoch,
                      long ackGeneration, long nonce) {
    coordinator();
    Peer p = peers.get(id);
    if (p == null || p.connection != connection || p.welcomeSource != null || p.acked
        || p.welcomeNonce <= 0 || p.welcomeNonce != nonce
        || session != ackSession || epoch != ackEpoch || generation != ackGeneration)
      return false;
    p.acked=true; membershipDirty=true; return true;
  }
  /**
   * Requires the same connection object that was added. Removing a peer that was never acked does
   * not dirty membership, because it never became a target.
   */
  boolean remove(String id, Object connection) {
    coordinator();
    Peer p = peers.get(id);
    if (p == null || p.connection != connection) return false;
    peers.remove(id); connections.remove(connection);
    if (p.acked) membershipDirty=true;
    return true;
  }
  /**
   * Pushes the acked peers, in admission order, as the complete target list. Membership counts as
   * uncertain until a replace reports allRevoked.
   */
  PacketFanout.UpdateResult reconcile(long timeoutNs) throws InterruptedException {
    coordinator();
    if (closed || session <= 0) throw new IllegalStateException("not running");
    List<PacketFanout.Target> targets=new ArrayList<>();
    for (Peer p : peers.values()) if (p.acked) targets.add(new PacketFanout.Target(p.id,p.address,p.connection));
    membershipUncertain=true; PacketFanout.UpdateResult r=fanout.replace(session,epoch,generation,targets,timeoutNs);
    if (r.allRevoked) { membershipUncertain=false; membershipDirty=false; } return r;
  }
  boolean anyRetiredCloseInFlight() { coordinator(); return fanout.anyRetiredCloseInFlight(); }
  void retryRetired() throws InterruptedException { coordinator(); fanout.retryRetired(); }
  boolean takeKeyRequest() { coordinator(); return fanout.takeKeyRequest(); }
  boolean enableResetTraceForDebug() { coordinator(); return fanout.enableResetTraceForDebug(); }
  /**
   * Returns null unless membership is reconciled and the caller's source is the same identity the
   * peer was welcomed with.
   */
  PacketFanout.MemberBytes currentMemberBytes(String id, Object connection,
      SourceIdentity source) {
    coordinator(); Peer p=peers.get(id);
    if (closed || membershipDirty || membershipUncertain || p == null || !p.acked
        || p.connection != connection || p.welcomeSource == null || !p.welcomeSource.same(source)
        || source.session != session || source.epoch != epoch || source.generation != generation)
      return null;
    return fanout.currentMemberBytes(id,connection,source.session,source.epoch,source.generation);
  }
  /**
   * Unlike the control methods, this and the wall-first-key forwarders below do not call
   * coordinator().
   */
  void dumpResetTrace(java.io.PrintWriter writer) { fanout.dumpResetTrace(writer); }
  void observeWallFirstKey(String id, String role, SourceIdentity source,
      WallFirstKeyRendezvous.Observation observation) {
    // A null source is ignored silently rather than forwarded.
    if (source != null) fanout.observeWallFirstKey(id, role, source.session, source.epoch,
        source.generation, observation);
  }
  void failedWallFirstKeyObservation() { fanout.failedWallFirstKeyObservation(); }
  /**
   * Checks only that the peer is acked on this connection and membership is reconciled. The
   * session, epoch and generation are forwarded for the fanout to judge.
   */
  boolean referenceLost(String id, Object connection, long session, long epoch,
      long generation, long frameSequence) {
    coordinator(); Peer p=peers.get(id);
    if (closed || membershipDirty || membershipUncertain || p == null || !p.acked
        || p.connection != connection) return false;
    return fanout.referenceLost(id, connection, session, epoch, generation, frameSequence);
  }
  /**
   * Collapses the integer result into a boolean, where any nonzero value means true.
   */
  boolean referenceLost(String id, Object connection, long session, long epoch,
      long generation, long frameSequence, int result, long pts, long producerDeadline,
      long repairNow, long minimumRemaining) {
    return referenceLossResult(id, connection, session, epoch, generation, frameSequence,
        result, pts, producerDeadline, repairNow, minimumRemaining) != 0;
  }
  /**
   * Supplies no config proof and the status "NO_INITIAL_CONFIG_PROOF".
   */
  int referenceLossResult(String id, Object connection, long session, long epoch,
      long generation, long frameSequence, int result, long pts, long producerDeadline,
      long repairNow, long minimumRemaining) {
    return referenceLossResult(id, connection, session, epoch, generation, frameSequence,
        result, pts, producerDeadline, repairNow, minimumRemaining, null, "NO_INITIAL_CONFIG_PROOF");
  }
  PacketFanout.ReferenceAuthority currentReference(String id, Object connection,
      long session, long epoch, long generation) {
    coordinator(); Peer p=peers.get(id);
    if (closed || membershipDirty || membershipUncertain || p == null || !p.acked
        || p.connection != connection) return null;
    return fanout.currentReference(id, connection, session, epoch, generation);
  }
  int referenceLossResult(String id, Object connection, long session, long epoch,
      long generation, long frameSequence, int result, long pts, long producerDeadline,
      long repairNow, long minimumRemaining, InitialConfigWaitProof configProof,
      String configProofStatus) {
    return referenceLossResult(id, connection, session, epoch, generation, frameSequence,
        result, pts, producerDeadline, repairNow, minimumRemaining, configProof,
        configProofStatus, null);
  }
  /**
   * Returns 0 without consulting the fanout when the peer or membership checks fail.
   */
  int referenceLossResult(String id, Object connection, long session, long epoch,
      long generation, long frameSequence, int result, long pts, long producerDeadline,
      long repairNow, long minimumRemaining, InitialConfigWaitProof configProof,
      String configProofStatus, PacketFanout.NormalRepairPermit repairPermit) {
    coordinator(); Peer p=peers.get(id);
    if (closed || membershipDirty || membershipUncertain || p == null || !p.acked
        || p.connection != connection) return 0;
    return fanout.referenceLossResult(id, connection, session, epoch, generation,
        frameSequence, result, pts, producerDeadline, repairNow, minimumRemaining, configProof,
        configProofStatus, repairPermit);
  }
  /**
   * No coordinator check; note that the constructor receives bytes before packets.
   */
  FramePacketCollector collector(int packets, int bytes) {
    return new FramePacketCollector(fanout, bytes, packets);
  }
  /**
   * Frames are only accepted once the last replace has completed with all revocations confirmed
   * and nothing has changed since.
   */
  int offer(PacketFanout.Frame frame) {
    coordinator(); if (closed || membershipDirty || membershipUncertain)
      throw new IllegalStateException("membership not reconciled"); return fanout.offer(frame);
  }
  void setAggregateKbps(int kbps) { coordinator(); fanout.setAggregateKbps(kbps); }
  void setAggregateBudget(int udpKbps, int videoKbps) { coordinator(); fanout.setAggregateBudget(udpKbps, videoKbps); }
  FanoutPacer.Snapshot pacerSnapshot() { return fanout.pacerSnapshot(); }

  /**
   * Fanout callback when a frame starts. It first seals overdue flights, then evicts the oldest as
   * UNKNOWN_CAPACITY until there is room. A frame with no targets is sealed at once as NO_TARGET.
   */
  @Override public void started(PacketFanout.Frame frame, List<PacketFanout.Target> targets) {
    synchronized (ledgerLock) { expireLocked(System.nanoTime());
      while (flights.size() >= maxFlights) sealLocked(flights.values().iterator().next(), "UNKNOWN_CAPACITY");
      Flight flight = new Flight(frame, targets); flights.put(frame, flight); offered++;
      if (targets.isEmpty()) sealLocked(flight, "NO_TARGET");
    }
  }
  /**
   * Fanout callback with one target's final record. Anything that cannot be matched to a pending
   * target of a live flight is counted as late and dropped.
   */
  @Override public void terminal(PacketFanout.Frame frame, PacketFanout.Target target, PacketFanout.TerminalRecord record) {
    synchronized (ledgerLock) {
      Flight flight = flights.get(frame);
      if (flight == null || target == null || record == null) { late++; return; }
      // Rejects identities the flight never expected and any second record for the same target, so
      // each target resolves at most once.
      if (!flight.targets.containsKey(target.connectionIdentity)
          || flight.targets.get(target.connectionIdentity) != null) { late++; return; }
      // Compares by reference, so an equal but different Target object is not accepted.
      boolean owned=false; for (PacketFanout.Target t : flight.targetDefs) if (t == target) owned=true;
      if (!owned || record.session != frame.session || record.epoch != frame.epoch
          || record.generation != frame.generation || record.sequence != frame.sequence
          || record.ptsUs != frame.ptsUs || record.deadlineNs != frame.deadlineNs
          || record.outcome == null || record.sentPackets < 0 || record.totalPackets != frame.packets.length
          || record.sentPackets > record.totalPackets) { late++; return; }
      boolean sent="sent".equals(record.outcome);
      // Only a record that ended before the deadline with consistent packet counts is classified.
      TargetDisposition disposition=record.terminalNs > 0 && record.terminalNs < frame.deadlineNs
          && !record.outcome.contains("expired") && !record.outcome.contains("deadline")
          && (!sent || record.sentPackets == record.totalPackets)
          && !"socket-error".equals(record.outcome) && !"sent-gap-blocked".equals(record.outcome)
          && record.gapBlockedSequence < 0
          && (record.sentPackets <= 0 || (sent && record.sentPackets == record.totalPackets))
          ? sent && record.sentPackets == record.totalPackets && record.totalPackets > 0
              ? TargetDisposition.SOCKET_SENT : record.sentPackets == 0
                  ? TargetDisposition.NOT_SENT : TargetDisposition.UNKNOWN : TargetDisposition.UNKNOWN;
      // Example: outcome "sent" with 5 of 5 packets before the deadline gives SOCKET_SENT;
      // "waiting-key" with 0 packets gives NOT_SENT; any other outcome with 2 of 5 packets gives
      // UNKNOWN.
      flight.targets.put(target.connectionIdentity, new TargetTerminal(target, record.outcome,
          disposition, record.terminalNs, record.sentPackets, record.totalPackets, record.sentBytes,
          record.dataBytes, record.parityBytes, record.unknownBytes, -1, record.timingSelected,
          record.timing, record.reference, record.keyWait));
      // Bytes are added for every accepted record. An UNKNOWN disposition increments resolved but
      // none of sent, gapBlocked or failed, so Terminal later counts it as unknown.
      flight.bytes += record.sentBytes; flight.resolved++;
      if (disposition == TargetDisposition.SOCKET_SENT) { flight.sent++; peerSent++; }
      else if (disposition == TargetDisposition.SOCKET_SENT_GAP_BLOCKED) { flight.gapBlocked++; peerSent++; }
      else if (disposition == TargetDisposition.NOT_SENT) { flight.failed++; peerFailed++; }
      // Seals once every distinct connection identity has a record.
      if (flight.resolved == flight.targets.size()) sealLocked(flight, "ALL_TERMINAL");
    }
  }
  /**
   * Lets a caller seal overdue flights without waiting for the next started callback.
   */
  void expire(long nowNs) { synchronized (ledgerLock) { expireLocked(nowNs); } }
  /**
   * Seals every in-flight frame of exactly this source as UNKNOWN_SOURCE_RETIRED. Matches are
   * collected first because sealLocked removes entries from flights, which would break an iterator
   * still walking the map.
   */
  void retireSource(SourceIdentity source) {
    if (source == null) throw new IllegalArgumentException("source required");
    synchronized (ledgerLock) {
      List<Flight> stale=new ArrayList<>();
      for (Flight flight : flights.values()) if (flight.frame.session == source.session
          && flight.frame.epoch == source.epoch && flight.frame.generation == source.generation)
        stale.add(flight);
      for (Flight flight : stale) sealLocked(flight, "UNKNOWN_SOURCE_RETIRED");
    }
  }
  /**
   * A flight expires once nowNs reaches its frame deadline. It is collected before sealing for the
   * same iterator reason.
   */
  private void expireLocked(long nowNs) {
    List<Flight> expired = new ArrayList<>();
    for (Flight f : flights.values()) if (nowNs >= f.frame.deadlineNs) expired.add(f);
    for (Flight f : expired) sealLocked(f, "UNKNOWN_DEADLINE");
  }
  /**
   * Safe to call twice for the same flight, because only the call that actually removes it
   * proceeds.
   */
  private void sealLocked(Flight f, String reason) {
    if (flights.remove(f.frame) == null) return; Terminal t = new Terminal(f, reason);
    // Frame counters: unknown if any target is unknown, fullSent if there were targets and every
    // one was sent cleanly, otherwise failedOrPartial. A NO_TARGET frame lands in failedOrPartial.
    completed++; peerUnknown += t.unknown; if (t.unknown > 0) unknown++;
    else if (t.expected > 0 && t.failed == 0 && t.gapBlocked == 0) fullSent++; else failedOrPartial++;
    if (events.size() == eventCapacity) { events.removeFirst(); eventsEvicted++; }
    events.addLast(t);
    // The observer runs while ledgerLock is held, so a slow observer delays the fanout callbacks.
    // Its runtime and linkage errors are counted instead of propagating into them.
    TerminalObserver observer=terminalObserver;
    if (observer != null) {
      try { observer.terminal(t); }
      catch (RuntimeException | LinkageError ignored) { terminalObserverFailures++; }
    }
  }
  PacketFanout.AggregateStats aggregateSnapshot() { return fanout.aggregateSnapshot(); }
  /**
   * The fanout snapshots are taken before the lock, so they are not atomic with the ledger
   * counters, as the diagnostics' snapshot_scope records.
   */
  Metrics metrics() {
    Map<String, PacketFanout.Stats> target = fanout.snapshot();
    PacketFanout.AggregateStats aggregate = fanout.aggregateSnapshot();
    synchronized (ledgerLock) { return new Metrics(this, aggregate, target); }
  }
  /**
   * Writes nothing unless includePeerIds is true. Otherwise it emits one meta line, then one line
   * per retained frame, each followed by one line per target, and finally an export footer.
   */
  static void dumpRecentDiagnostics(PrintWriter writer, Metrics metrics,
      boolean includePeerIds) {
    if (!includePeerIds) return;
    long started = System.nanoTime();
    writer.println("FlexGo fanout_terminal_meta {\"schema\":1,\"capacity\":"
        + metrics.sourceEventCapacity + ",\"retained\":" + metrics.recent.size()
        + ",\"observed_total\":" + metrics.completed + ",\"overwritten\":"
        + metrics.sourceEventsEvicted + ",\"in_flight\":" + metrics.inFlight
        + ",\"late_target_terminals\":" + metrics.lateTargetTerminals
        + ",\"observer_failures\":" + metrics.observerFailures
        + ",\"terminal_observer_failures\":" + metrics.terminalObserverFailures
        + ",\"snapshot_scope\":\"source-ledger-atomic-target-aggregate-nonatomic\""
        + ",\"evidence\":\"socket-not-receive-or-presentation\"}");
    int targetRows = 0;
    for (Terminal terminal : metrics.recent) {
      String frame = "\"session\":" + terminal.identity.session + ",\"epoch\":"
          + terminal.identity.epoch + ",\"generation\":" + terminal.identity.generation
          + ",\"sequence\":" + terminal.identity.sequence + ",\"pts_us\":"
          + terminal.identity.ptsUs + ",\"deadline_ns\":" + terminal.identity.deadlineNs;
      writer.println("FlexGo fanout_terminal {" + frame
          + ",\"key_with_config_candidate\":" + terminal.identity.keyWithConfig
          + ",\"idr_completeness\":\"UNKNOWN\",\"finality\":\""
          + safeDiagnosticToken(terminal.finality) + "\",\"conclusion\":\""
          + terminal.conclusion.name() + "\",\"expected\":" + terminal.expected
          + ",\"socket_sent\":" + (terminal.sent + terminal.gapBlocked)
          + ",\"reference_ready\":" + terminal.sent
          + ",\"gap_blocked\":" + terminal.gapBlocked
          + ",\"known_not_sent\":" + terminal.failed + ",\"unknown\":" + terminal.unknown + "}");
      for (TargetTerminal target : terminal.targets) {
        targetRows++;
        // Ids that are not "peer-" followed by a number without a leading zero are printed as
        // UNKNOWN.
        String id = target.id != null && target.id.matches("peer-[1-9][0-9]{0,18}")
            ? target.id : "UNKNOWN";
        // Placeholder rows built in Terminal have terminalNs 0, so their per-record fields print
        // as null.
        boolean record = target.terminalNs > 0;
        PacketFanout.FrameTiming timing = target.timing;
        writer.println("FlexGo fanout_target_terminal {" + frame + ",\"target_id\":\""
            + id + "\",\"outcome\":\"" + safeDiagnosticToken(target.outcome)
            + "\",\"disposition\":\"" + target.disposition.name() + "\",\"terminal_ns\":"
            + (record ? target.terminalNs : "null") + ",\"record_present\":" + record
            + ",\"sent_packets\":" + (record ? target.sentPackets : "null")
            + ",\"total_packets\":" + target.totalPackets + ",\"gap_blocked_sequence\":"
            + (target.gapBlockedSequence >= 0 ? target.gapBlockedSequence : "null")
            + ",\"sent_bytes\":" + (record ? target.sentBytes : "null")
            + ",\"data_bytes\":" + (record ? target.dataBytes : "null")
            + ",\"fec_bytes\":" + (record ? target.parityBytes : "null")
            + ",\"unknown_bytes\":" + (record ? target.unknownBytes : "null")
            + ",\"timing_selected\":" + (record ? target.timingSelected : "null")
            + ",\"worker_start_ns\":" + (timing != null ? timing.workerStartNs : -1)
            + ",\"first_permit_ns\":" + (timing != null ? timing.firstPermitNs : -1)
            + ",\"last_returned_socket_ns\":"
            + (timing != null ? timing.lastReturnedSocketNs : -1)
            + ",\"actual_park_ns\":" + (timing != null ? timing.actualParkNs : -1)
            + ",\"socket_call_ns\":" + (timing != null ? timing.socketCallNs : -1)
            + ",\"socket_attempts\":" + (timing != null ? timing.attempts : -1)
            + ",\"socket_returned\":" + (timing != null ? timing.returned : -1)
            + ",\"socket_failures\":" + (timing != null ? timing.failures : -1)
            + ",\"platform_socket_calls\":"
            + (timing != null && timing.platformCalls > 0 ? timing.platformCalls : -1)
            + ",\"platform_observation_complete\":"
            + (timing != null && timing.platformCalls > 0
            ? timing.platformCalls == timing.attempts : "null")
            + ",\"platform_socket_failures\":"
            + (timing != null && timing.platformCalls > 0 ? timing.platformFailures : -1)
            + ",\"platform_socket_wall_ns\":"
            + (timing != null && timing.platformCalls > 0 ? timing.platformWallNs : -1)
            + ",\"platform_socket_cpu_ns\":"
            + (timing != null && timing.platformCalls > 0 ? timing.platformCpuNs : -1)
            + ",\"platform_cpu_known_calls\":"
            + (timing != null && timing.platformCalls > 0 ? timing.platformCpuKnown : -1)
            + ",\"platform_cpu_unknown_calls\":"
            + (timing != null && timing.platformCalls > 0 ? timing.platformCpuUnknown : -1)
            + ",\"packet_objects_allocated\":"
            + (timing != null && timing.platformCalls > 0 ? timing.packetAllocated : -1)
            + ",\"packet_objects_reused\":"
            + (timing != null && timing.platformCalls > 0 ? timing.packetReused : -1)
            + ",\"packet_objects_origin_unknown\":"
            + (timing != null && timing.platformCalls > 0 ? timing.packetOriginUnknown : -1) + "}");
      }
    }
    // Footer line; the elapsed time is clamped at zero and covers only this method's formatting
    // and writer calls.
    writer.println("FlexGo fanout_terminal_export {\"frame_rows\":"
        + metrics.recent.size() + ",\"target_rows\":" + targetRows + ",\"dump_body_ns\":"
        + Math.max(0, System.nanoTime() - started)
        + ",\"cost_scope\":\"format-and-PrintWriter-calls-only-excludes-snapshot-lock-wait-and-final-file-write\""
        + ",\"outer_truncation\":\"UNKNOWN-check-final-session-footer\"}");
  }

  /**
   * Accepts 1 to 64 letters, digits, underscores or hyphens and replaces anything else with
   * UNKNOWN, so the value cannot break the quoted JSON fields.
   */
  private static String safeDiagnosticToken(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{1,64}") ? value : "UNKNOWN";
  }
  /**
   * Marks the bridge closed and closes the fanout. Passing Long.MAX_VALUE reaches every deadline,
   * so every remaining flight is sealed as UNKNOWN_DEADLINE.
   */
  @Override public void close() { coordinator(); closed=true; fanout.close(); expire(Long.MAX_VALUE); }
}

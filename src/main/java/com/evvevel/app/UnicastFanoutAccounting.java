/*
 * Counts datagram send attempts and their outcomes per session and per destination, always under
 * the instance lock. update publishes a new Snapshot of destinations with a rising revision. It
 * reuses the Session and per-destination Member counters when the session id is unchanged, and
 * starts fresh ones otherwise. begin accepts only the current snapshot and one of its
 * destinations, records an attempt on both counters and returns a Ticket, which finish closes once
 * as accepted or failed. sessionTotals and targetTotals copy counters out of any snapshot of this
 * instance, including older snapshots, whose counters may still be live.
 */
package com.evvevel.app;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host-global fan-out accounting for already-admitted datagrams.
 *
 * <p>Snapshots are immutable. Session totals carry over while the session id
 * stays the same; target totals carry over for endpoints that were present in
 * the previous snapshot of the same session.</p>
 */
final class UnicastFanoutAccounting {
  static final class Totals {
    final long attempts;
    final long attemptedPayloadBytes;
    final long accepted;
    final long acceptedPayloadBytes;
    final long failed;
    final long failedPayloadBytes;

    Totals(long attempts, long attemptedPayloadBytes,
           long accepted, long acceptedPayloadBytes,
           long failed, long failedPayloadBytes) {
      this.attempts = attempts;
      this.attemptedPayloadBytes = attemptedPayloadBytes;
      this.accepted = accepted;
      this.acceptedPayloadBytes = acceptedPayloadBytes;
      this.failed = failed;
      this.failedPayloadBytes = failedPayloadBytes;
    }
  }

  /**
   * Attempts are counted in begin and outcomes in finish. Until saturation, attempts minus
   * accepted minus failed equals the number of tickets not yet finished.
   */
  private static final class Counters {
    long attempts;
    long attemptedBytes;
    long accepted;
    long acceptedBytes;
    long failed;
    long failedBytes;

    void attempt(int bytes) {
      attempts = add(attempts, 1L);
      attemptedBytes = add(attemptedBytes, bytes);
    }

    void finish(int bytes, boolean success) {
      if (success) {
        accepted = add(accepted, 1L);
        acceptedBytes = add(acceptedBytes, bytes);
      } else {
        failed = add(failed, 1L);
        failedBytes = add(failedBytes, bytes);
      }
    }

    Totals copy() {
      return new Totals(attempts, attemptedBytes, accepted, acceptedBytes,
          failed, failedBytes);
    }

    /**
     * Saturating addition: when the addend exceeds the room left, the result sticks at
     * Long.MAX_VALUE instead of wrapping negative. For example, Long.MAX_VALUE - 2 plus 5 yields
     * Long.MAX_VALUE.
     */
    private static long add(long current, long addend) {
      return Long.MAX_VALUE - current < addend ? Long.MAX_VALUE : current + addend;
    }
  }

  private static final class Session {
    final long id;
    final Counters counters = new Counters();

    Session(long id) { this.id = id; }
  }

  private static final class Member {
    final InetSocketAddress address;
    final Counters counters = new Counters();

    Member(InetSocketAddress address) { this.address = address; }
  }

  final class Snapshot {
    /**
     * Captures the enclosing instance so that sessionTotals, targetTotals and finish can reject
     * objects created by another accounting instance.
     */
    private final UnicastFanoutAccounting owner = UnicastFanoutAccounting.this;
    final long revision;
    final long sessionId;
    final List<InetSocketAddress> destinations;
    private final Session session;
    private final Map<InetSocketAddress, Member> members;

    Snapshot(long revision, Session session,
             Map<InetSocketAddress, Member> members) {
      this.revision = revision;
      this.session = session;
      this.sessionId = session.id;
      // The map and destination list are copied, so each snapshot keeps its own membership view.
      // Member and Session objects are shared with later snapshots of the same session.
      this.members = Collections.unmodifiableMap(
          new LinkedHashMap<InetSocketAddress, Member>(members));
      this.destinations = Collections.unmodifiableList(
          new ArrayList<InetSocketAddress>(members.keySet()));
    }
  }

  final class Ticket {
    private final UnicastFanoutAccounting owner = UnicastFanoutAccounting.this;
    private final Session session;
    private final Member member;
    private final int bytes;
    /**
     * Guarded by the accounting lock and set only by finish, so a ticket's outcome is counted at
     * most once.
     */
    private boolean finished;

    Ticket(Session session, Member member, int bytes) {
      this.session = session;
      this.member = member;
      this.bytes = bytes;
    }
  }

  private Snapshot current;
  private long nextRevision;

  Snapshot update(long sessionId, List<InetSocketAddress> destinations) {
    synchronized (this) {
      if (sessionId < 0L || destinations == null) {
        throw new IllegalArgumentException("invalid session or endpoints");
      }
      // The first update, or a different session id, starts the session counters at zero and
      // discards every previous member's counters.
      boolean sameSession = current != null &&
          current.session.id == sessionId;
      Session session =
          sameSession ? current.session : new Session(sessionId);
      Map<InetSocketAddress, Member> members =
          new LinkedHashMap<InetSocketAddress, Member>();
      for (InetSocketAddress destination : destinations) {
        validate(destination);
        // A repeated destination is validated but kept only at its first position; that insertion
        // order defines the destinations list.
        if (members.containsKey(destination)) continue;
        // Only members of the directly preceding snapshot carry over. A destination dropped in one
        // update and re-added in the next starts again from zero.
        Member member = sameSession ? current.members.get(destination) : null;
        if (member == null) member = new Member(destination);
        members.put(destination, member);
      }
      // Validation errors above throw before current changes, so the previous snapshot stays in
      // force. This check runs before the increment so the revision never wraps.
      if (nextRevision == Long.MAX_VALUE) {
        throw new IllegalStateException("revision exhausted");
      }
      current = new Snapshot(++nextRevision, session, members);
      return current;
    }
  }

  private static void validate(InetSocketAddress endpoint) {
    InetAddress address = endpoint == null ? null : endpoint.getAddress();
    // Rejects null or unresolved endpoints, IPv6, wildcard, loopback, multicast and
    // limited-broadcast addresses, and ports outside 1 to 65535.
    if (!(address instanceof Inet4Address) || address.isAnyLocalAddress() ||
        address.isLoopbackAddress() || address.isMulticastAddress() ||
        endpoint.getPort() < 1 || endpoint.getPort() > 65535 ||
        "255.255.255.255".equals(address.getHostAddress())) {
      throw new IllegalArgumentException(
          "expected resolved IPv4 unicast endpoint");
    }
  }

  Ticket begin(Snapshot snapshot, InetSocketAddress destination, int bytes) {
    synchronized (this) {
      // Compared by identity: after any update, even one with identical destinations, begin
      // returns null for every older snapshot.
      if (snapshot == null || snapshot != current || bytes <= 0) return null;
      Member member = snapshot.members.get(destination);
      if (member == null) return null;
      member.counters.attempt(bytes);
      snapshot.session.counters.attempt(bytes);
      return new Ticket(snapshot.session, member, bytes);
    }
  }

  boolean finish(Ticket ticket, boolean handedToKernel) {
    synchronized (this) {
      // The ticket's snapshot need not still be current. A ticket opened before an update still
      // lands on the session and member counters it captured.
      if (ticket == null || ticket.owner != this || ticket.finished) return false;
      ticket.finished = true;
      ticket.member.counters.finish(ticket.bytes, handedToKernel);
      ticket.session.counters.finish(ticket.bytes, handedToKernel);
      return true;
    }
  }

  Totals sessionTotals(Snapshot snapshot) {
    synchronized (this) {
      if (snapshot == null || snapshot.owner != this) {
        throw new IllegalArgumentException("foreign snapshot");
      }
      return snapshot.session.counters.copy();
    }
  }

  Totals targetTotals(Snapshot snapshot, InetSocketAddress destination) {
    synchronized (this) {
      if (snapshot == null || snapshot.owner != this) {
        throw new IllegalArgumentException("foreign snapshot");
      }
      Member member = snapshot.members.get(destination);
      // Returns null when the destination is not part of this snapshot.
      return member == null ? null : member.counters.copy();
    }
  }
}

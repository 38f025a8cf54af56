/*
 * Builds an immutable list of the peers that may receive the host's unicast stream for one session
 * and epoch, and later re-checks a chosen member against fresh peer records. snapshot passes each
 * peer through ready and then through duplicate. ready requires a matching session and epoch, all
 * three flags set, a valid endpoint and feedback no older than LEASE_MS. duplicate drops any peer
 * whose connection or endpoint also appears in another record. permits repeats those checks for
 * the record holding the member's connection. It also requires that the endpoint is unchanged and
 * that feedback time and packet count have not gone backwards.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Immutable consumer-authority view of the current host audience.
 *
 * <p>The policy deliberately rejects contradictory complete records rather than
 * reconciling them: a peer that shares its connection or endpoint with another
 * record is excluded.</p>
 */
final class UnicastAudiencePolicy {
  /**
   * Lease in milliseconds. With nowMs at 10000, feedback at 6500 still passes ready (10000 - 6500
   * = 3500), while feedback at 6499 fails it.
   */
  static final long LEASE_MS = 3500L;

  static final class Peer {
    final Object connection;
    final CommonUnicastRoutePolicy.Endpoint endpoint;
    final long session;
    final long epoch;
    final long connectedMs;
    final long feedbackMs;
    final long udpPackets;
    final boolean authorized;
    final boolean welcomeApplied;
    final boolean endpointConfirmed;

    Peer(Object connection, CommonUnicastRoutePolicy.Endpoint endpoint,
         long session, long epoch, long connectedMs, long feedbackMs,
         long udpPackets, boolean authorized, boolean welcomeApplied,
         boolean endpointConfirmed) {
      this.connection = connection;
      this.endpoint = endpoint;
      this.session = session;
      this.epoch = epoch;
      this.connectedMs = connectedMs;
      this.feedbackMs = feedbackMs;
      this.udpPackets = udpPackets;
      this.authorized = authorized;
      this.welcomeApplied = welcomeApplied;
      this.endpointConfirmed = endpointConfirmed;
    }
  }

  static final class Member {
    final Object connection;
    final CommonUnicastRoutePolicy.Endpoint endpoint;
    final long session;
    final long epoch;
    final long feedbackMs;
    final long udpPackets;

    private Member(Peer peer) {
      connection = peer.connection;
      endpoint = peer.endpoint;
      session = peer.session;
      epoch = peer.epoch;
      feedbackMs = peer.feedbackMs;
      udpPackets = peer.udpPackets;
    }
  }

  static final class Snapshot {
    final long session;
    final long epoch;
    final List<Member> members;
    final int excluded;

    private Snapshot(long session, long epoch, List<Member> members, int excluded) {
      this.session = session;
      this.epoch = epoch;
      this.members = Collections.unmodifiableList(members);
      this.excluded = excluded;
    }
  }

  /**
   * Feedback must be positive and lie between connectedMs and nowMs. A peer whose feedbackMs is
   * still 0 is therefore never ready, however recently it connected.
   */
  private static boolean ready(Peer peer, long session, long epoch, long nowMs) {
    return session >= 0L && epoch >= 0L && nowMs >= 0L &&
        peer != null && peer.connection != null && peer.endpoint != null &&
        peer.endpoint.valid && peer.authorized && peer.welcomeApplied &&
        peer.endpointConfirmed && peer.session == session &&
        peer.epoch == epoch && peer.connectedMs >= 0L &&
        peer.connectedMs <= nowMs && peer.feedbackMs > 0L &&
        peer.feedbackMs >= peer.connectedMs && peer.feedbackMs <= nowMs &&
        nowMs - peer.feedbackMs <= LEASE_MS && peer.udpPackets >= 0L;
  }

  /**
   * The peer itself is in the list and matches itself once, by connection identity. A second match
   * therefore means another non-null record shares its connection or an endpoint that same reports
   * as equal.
   */
  private static boolean duplicate(Peer peer, List<Peer> peers) {
    int matches = 0;
    for (Peer candidate : peers) {
      if (candidate == null) continue;
      if (peer.connection == candidate.connection ||
          (peer.endpoint != null && candidate.endpoint != null &&
              peer.endpoint.same(candidate.endpoint))) {
        matches++;
        if (matches > 1) return true;
      }
    }
    return false;
  }

  static Snapshot snapshot(long session, long epoch, long nowMs,
                           List<Peer> peers) {
    if (peers == null) {
      throw new IllegalArgumentException("peer list required");
    }
    List<Member> members = new ArrayList<>();
    for (Peer peer : peers) {
      // Both colliding records are dropped, not only the later one, because each finds the other
      // when duplicate runs for it.
      if (!ready(peer, session, epoch, nowMs) || duplicate(peer, peers)) continue;
      members.add(new Member(peer));
    }
    // excluded counts every rejected entry, null entries included, because it is the list size
    // minus the admitted members.
    return new Snapshot(session, epoch, members, peers.size() - members.size());
  }

  static boolean permits(Member member, long session, long epoch, long nowMs,
                         List<Peer> peers) {
    if (member == null || peers == null || member.session != session ||
        member.epoch != epoch) {
      return false;
    }
    // Only the first non-null record with the member's connection is judged. If it fails, later
    // records with that connection are not consulted. If no record has the connection, the member
    // is refused.
    for (Peer peer : peers) {
      if (peer == null || peer.connection != member.connection) continue;
      return ready(peer, session, epoch, nowMs) &&
          !duplicate(peer, peers) &&
          member.endpoint.same(peer.endpoint) &&
          peer.feedbackMs >= member.feedbackMs &&
          peer.udpPackets >= member.udpPackets;
    }
    return false;
  }
}

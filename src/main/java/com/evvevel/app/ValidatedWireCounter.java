/*
 * Counts the bytes and packets of datagrams from one source session whose sequence number is
 * exactly one past the previous one, starting from optional initial totals. record ignores other
 * sessions, empty or oversized lengths and sequence gaps. It clears valid on an impossible
 * sequence or a counter overflow, and after that nothing more is counted. snapshot copies the
 * totals with a System.nanoTime stamp under the same lock, and Snapshot.toJson writes them as a
 * JSON object.
 */
package com.evvevel.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accountant for the datagrams of one source session.
 *
 * <p>Only datagrams whose sequence directly follows the previous one are
 * counted; other datagrams are ignored. An invalid sequence value or counter
 * overflow irreversibly invalidates the snapshot.</p>
 */
final class ValidatedWireCounter {
  static final class Snapshot {
    final long sourceSession;
    final long bytes;
    final long packets;
    final long sampledNs;
    final boolean valid;

    Snapshot(long sourceSession, long bytes, long packets,
             long sampledNs, boolean valid) {
      this.sourceSession = sourceSession;
      this.bytes = bytes;
      this.packets = packets;
      this.sampledNs = sampledNs;
      this.valid = valid;
    }

    JSONObject toJson() throws JSONException {
      return new JSONObject()
          .put("source_session", sourceSession)
          .put("valid_udp_bytes", bytes)
          .put("valid_udp_packets", packets)
          .put("sampled_ns", sampledNs)
          .put("counter_valid", valid);
    }
  }

  private final long sourceSession;
  private final int maxDatagram;
  private long bytes;
  private long packets;
  private boolean valid = true;

  ValidatedWireCounter(long sourceSession, int maxDatagram,
                       long initialBytes, long initialPackets) {
    if (sourceSession < 0L || maxDatagram <= 0 ||
        initialBytes < 0L || initialPackets < 0L) {
      throw new IllegalArgumentException("invalid wire counter origin");
    }
    this.sourceSession = sourceSession;
    this.maxDatagram = maxDatagram;
    bytes = initialBytes;
    packets = initialPackets;
  }

  ValidatedWireCounter(long sourceSession, int maxDatagram) {
    this(sourceSession, maxDatagram, 0L, 0L);
  }

  synchronized void record(long session, int length,
                           long previousSequence, long sequence) {
    if (!valid || session != sourceSession || length <= 0 ||
        length > maxDatagram) {
      return;
    }
    // A previousSequence of Long.MAX_VALUE has no successor, and a negative sequence is rejected,
    // so both invalidate the counter instead of being skipped.
    if (previousSequence == Long.MAX_VALUE || sequence < 0L) {
      valid = false;
      return;
    }
    // A negative previousSequence, or a gap such as 5 followed by 7, is skipped without
    // invalidating the counter.
    if (previousSequence < 0L || sequence != previousSequence + 1L) return;
    // The check runs before adding. With bytes at Long.MAX_VALUE - 100, a length of 101
    // invalidates the counter instead of wrapping.
    if (bytes > Long.MAX_VALUE - length || packets == Long.MAX_VALUE) {
      valid = false;
      return;
    }
    bytes += length;
    packets++;
  }

  synchronized Snapshot snapshot() {
    return new Snapshot(sourceSession, bytes, packets, System.nanoTime(), valid);
  }
}

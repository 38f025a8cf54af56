/*
 * Splits one AAC access unit into datagrams of at most 1200 bytes, each with a fixed big-endian
 * header and a truncated HMAC-SHA256 tag, and reassembles them on the receiving side. The sender
 * builds every datagram from the frame and key; the receiver's assembler parses each one, checks
 * its tag, session and epoch, then copies the payload into a partial frame keyed by sequence until
 * every fragment has arrived. Partial frames share a frame-count and byte budget. They are dropped
 * when their deadline passes, when they fall 256 sequences behind the highest seen, or to make
 * room. Each dropped or finished sequence is retired so that late fragments count as duplicates,
 * and callers must pass clock values that never go backwards.
 */
package com.evvevel.app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class AudioWire {
    /**
     * A full datagram is 52 header + 1132 payload + 16 tag = 1200 bytes, exactly
     * MAX_DATAGRAM_BYTES. A 65536-byte frame needs 58 fragments, the last holding 65536 - 57*1132
     * = 1012 bytes.
     */
    static final int HEADER_BYTES = 52, TAG_BYTES = 16, MAX_DATAGRAM_BYTES = 1200, MAX_FRAGMENT_BYTES = 1132, MAX_FRAME_BYTES = 65536, MAX_PENDING_FRAMES = 8, MAX_PENDING_BYTES = 262144, SEQUENCE_WINDOW = 256;
    private static final int MAGIC = 0x554C4131, VERSION = 1, CODEC_AAC = 1;
    /**
     * Sequences travel as unsigned 32-bit values, so this is the largest one packetize accepts.
     */
    private static final long MAX_SEQUENCE = 0xffff_ffffL;

    private AudioWire() {
    }

    /**
     * Rejects bad metadata before building anything, so a caller gets either every fragment of the
     * frame or an exception. The returned list cannot be modified.
     */
    static List<byte[]> packetize(byte[] key, long session, int epoch, long sequence, long sourceNs,
            int sampleRate, int channels, byte[] frame) {
        validateKey(key);
        if (session <= 0 || epoch < 0 || sequence < 0 || sequence > MAX_SEQUENCE || sourceNs < 0 ||
                sampleRate < 8000 || sampleRate > 192000 || channels < 1 || channels > 8 ||
                frame == null || frame.length < 1 || frame.length > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("Invalid audio access unit metadata");
        }
        // Ceiling division: a 2500-byte frame gives (2500 + 1131) / 1132 = 3 fragments of 1132,
        // 1132 and 236 bytes, producing datagrams of 1200, 1200 and 304 bytes.
        int count = (frame.length + MAX_FRAGMENT_BYTES - 1) / MAX_FRAGMENT_BYTES;
        ArrayList<byte[]> datagrams = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int offset = index * MAX_FRAGMENT_BYTES, length = Math.min(MAX_FRAGMENT_BYTES, frame.length - offset);
            byte[] data = new byte[HEADER_BYTES + length + TAG_BYTES];
            // Header offsets are magic 0, version 4, codec 5, zero 6, session 8, epoch 16,
            // sequence 20, source time 24, total length 32, index 36, count 38, rate 40, channels
            // 44, flag 45, fragment length 46 and zero 48, then the payload from 52. A sequence of
            // 0xFFFFFFFF is written as int -1 and parse reads it back as 4294967295.
            ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).putInt(MAGIC).put((byte) VERSION)
                    .put((byte) CODEC_AAC).putShort((short) 0).putLong(session).putInt(epoch)
                    .putInt((int) sequence).putLong(sourceNs).putInt(frame.length).putShort((short) index)
                    .putShort((short) count).putInt(sampleRate).put((byte) channels).put((byte) 0)
                    .putShort((short) length).putInt(0).put(frame, offset, length);
            // The MAC covers every byte before the tag slot, which is still zero at this point,
            // and only the first 16 of its 32 bytes are kept.
            System.arraycopy(tag(key, data, data.length - TAG_BYTES), 0, data, data.length - TAG_BYTES,
                    TAG_BYTES);
            datagrams.add(data);
        }
        return Collections.unmodifiableList(datagrams);
    }

    /**
     * DUPLICATE covers both an already retired sequence and a repeat of a fragment already stored,
     * while INVALID also covers conflicting fragments and a clock that moved backwards.
     */
    enum Status { ACCEPTED, COMPLETE, DUPLICATE, TOO_OLD, INVALID, AUTH_FAILED, WRONG_SESSION, CLOSED }

    /**
     * Metadata comes from the fragment that completed the frame, which matches the first fragment
     * on every compared field. The assembler hands over its buffer, and callers only ever receive
     * copies of it.
     */
    static final class Frame {
        final long session, sequence, sourceTimeNs;
        final int epoch, sampleRate, channels;
        private final byte[] bytes;

        private Frame(Fragment fragment, byte[] bytes) {
            session = fragment.session;
            epoch = fragment.epoch;
            sequence = fragment.sequence;
            sourceTimeNs = fragment.sourceTimeNs;
            sampleRate = fragment.sampleRate;
            channels = fragment.channels;
            this.bytes = bytes;
        }

        byte[] bytes() {
            return bytes.clone();
        }

        int length() {
            return bytes.length;
        }
    }

    static final class Result {
        final Status status;
        final Frame frame;

        private Result(Status status, Frame frame) {
            this.status = status;
            this.frame = frame;
        }

        private static Result of(Status status) {
            return new Result(status, null);
        }
    }

    /**
     * Taken while the assembler's lock is held, so all values describe the same moment.
     */
    static final class Counters {
        final long packets, invalid, authFailed, wrongSession, duplicates, tooOld, framesStarted,
                completed, expired, evicted, conflicts, closedPending;
        final int pendingFrames, pendingBytes;

        private Counters(Assembler assembler) {
            packets = assembler.packets;
            invalid = assembler.invalid;
            authFailed = assembler.authFailed;
            wrongSession = assembler.wrongSession;
            duplicates = assembler.duplicates;
            tooOld = assembler.tooOld;
            framesStarted = assembler.framesStarted;
            completed = assembler.completed;
            expired = assembler.expired;
            evicted = assembler.evicted;
            conflicts = assembler.conflicts;
            closedPending = assembler.closedPending;
            pendingFrames = assembler.pending.size();
            pendingBytes = assembler.pendingBytes;
        }
    }

    /**
     * All public entry points synchronize on the assembler, and the key is copied so that close
     * can zero it without touching the caller's array.
     */
    static final class Assembler implements AutoCloseable {
        private final byte[] key;
        private final long session, maxAgeNs;
        private final int epoch, maxFrames, maxBytes;
        /**
         * Insertion-ordered, so the first entry is the earliest started frame rather than the
         * lowest sequence.
         */
        private final LinkedHashMap<Long, Partial> pending = new LinkedHashMap<>();
        /**
         * Used as an ordered set of at most SEQUENCE_WINDOW finished or dropped sequences.
         */
        private final LinkedHashMap<Long, Boolean> retired = new LinkedHashMap<>();
        /**
         * A value of -1 means no clock value or sequence has been seen yet.
         */
        private long lastNow = -1, highestSequence = -1;
        private int pendingBytes;
        private boolean closed;
        private long packets, invalid, authFailed, wrongSession, duplicates, tooOld, framesStarted,
                completed, expired, evicted, conflicts, closedPending;

        Assembler(byte[] key, long session, int epoch, long maxAgeNs, int maxFrames, int maxBytes) {
            validateKey(key);
            if (session <= 0 || epoch < 0 || maxAgeNs <= 0 || maxFrames <= 0 || maxFrames > MAX_PENDING_FRAMES ||
                    maxBytes < MAX_FRAME_BYTES || maxBytes > MAX_PENDING_BYTES) {
                throw new IllegalArgumentException("Invalid audio assembler limits");
            }
            this.key = key.clone();
            this.session = session;
            this.epoch = epoch;
            this.maxAgeNs = maxAgeNs;
            this.maxFrames = maxFrames;
            this.maxBytes = maxBytes;
        }

        /**
         * Checks run cheapest first: closed state, clock, structure, tag, session, window and
         * retirement. Only a fragment that passes them all can change highestSequence or pending
         * state.
         */
        synchronized Result accept(byte[] datagram, long nowNs) {
            if (closed) return Result.of(Status.CLOSED);
            packets++;
            // Expiry runs before parsing, so even a bad datagram ages out stale partials.
            if (!advance(nowNs)) { invalid++; return Result.of(Status.INVALID); }
            Fragment fragment = parse(datagram);
            if (fragment == null) { invalid++; return Result.of(Status.INVALID); }
            if (!authenticated(key, datagram)) { authFailed++; return Result.of(Status.AUTH_FAILED); }
            if (fragment.session != session || fragment.epoch != epoch) { wrongSession++; return Result.of(Status.WRONG_SESSION); }
            // If the highest sequence is 1000, then 744 is rejected because 744 + 256 <= 1000,
            // while 745 passes.
            if (highestSequence >= 0 && fragment.sequence + SEQUENCE_WINDOW <= highestSequence) {
                tooOld++; return Result.of(Status.TOO_OLD);
            }
            if (retired.containsKey(fragment.sequence)) { duplicates++; return Result.of(Status.DUPLICATE); }
            highestSequence = Math.max(highestSequence, fragment.sequence);
            // Raising the highest sequence can push older partials out of the window, and those
            // are dropped before any space is reserved.
            evictOutsideWindow();
            Partial partial = pending.get(fragment.sequence);
            if (partial == null) {
                // The constructor keeps maxBytes >= MAX_FRAME_BYTES >= totalBytes, so both
                // conditions hold once pending is empty and the loop always ends.
                while (pending.size() >= maxFrames || pendingBytes > maxBytes - fragment.totalBytes) {
                    evictOldest();
                }
                partial = new Partial(fragment, deadline(nowNs, maxAgeNs));
                pending.put(fragment.sequence, partial);
                pendingBytes += fragment.totalBytes;
                framesStarted++;
            } else if (!partial.matches(fragment)) {
                remove(partial);
                retire(fragment.sequence);
                conflicts++;
                invalid++;
                return Result.of(Status.INVALID);
            }
            int output = fragment.index * MAX_FRAGMENT_BYTES;
            // A repeated fragment must carry identical payload. Any difference discards the frame
            // in the same way as a metadata conflict.
            if (partial.received[fragment.index]) {
                if (!sameBytes(partial.bytes, output, datagram, HEADER_BYTES, fragment.fragmentBytes)) {
                    remove(partial);
                    retire(fragment.sequence);
                    conflicts++;
                    invalid++;
                    return Result.of(Status.INVALID);
                }
                duplicates++;
                return Result.of(Status.DUPLICATE);
            }
            System.arraycopy(datagram, HEADER_BYTES, partial.bytes, output, fragment.fragmentBytes);
            partial.received[fragment.index] = true;
            // The partial is removed and retired before its buffer is returned, so the assembler
            // keeps no reference to the completed bytes.
            if (++partial.receivedCount != partial.received.length) return Result.of(Status.ACCEPTED);
            remove(partial);
            retire(fragment.sequence);
            completed++;
            return new Result(Status.COMPLETE, new Frame(fragment, partial.bytes));
        }

        /**
         * Returns false if the assembler is closed or nowNs is earlier than the last clock value.
         */
        synchronized boolean expire(long nowNs) {
            return !closed && advance(nowNs);
        }

        /**
         * Equal timestamps are allowed. A partial expires once nowNs reaches its deadline, and
         * expired sequences are retired so their late fragments are reported as duplicates.
         */
        private boolean advance(long nowNs) {
            if (nowNs < 0 || lastNow >= 0 && nowNs < lastNow) return false;
            lastNow = nowNs;
            Iterator<Map.Entry<Long, Partial>> iterator = pending.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Partial> entry = iterator.next();
                if (nowNs >= entry.getValue().deadlineNs) {
                    pendingBytes -= entry.getValue().bytes.length;
                    iterator.remove();
                    retire(entry.getKey());
                    expired++;
                }
            }
            return true;
        }

        /**
         * Uses the same test as the window check in accept, applied to pending keys after
         * highestSequence has risen.
         */
        private void evictOutsideWindow() {
            Iterator<Map.Entry<Long, Partial>> iterator = pending.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Partial> entry = iterator.next();
                if (entry.getKey() + SEQUENCE_WINDOW <= highestSequence) {
                    pendingBytes -= entry.getValue().bytes.length;
                    iterator.remove();
                    retire(entry.getKey());
                    evicted++;
                }
            }
        }

        /**
         * Drops the earliest inserted partial and retires its sequence.
         */
        private void evictOldest() {
            Iterator<Map.Entry<Long, Partial>> iterator = pending.entrySet().iterator();
            if (!iterator.hasNext()) throw new IllegalStateException("No eligible frame for eviction");
            Map.Entry<Long, Partial> entry = iterator.next();
            pendingBytes -= entry.getValue().bytes.length;
            iterator.remove();
            retire(entry.getKey());
            evicted++;
        }

        private void remove(Partial partial) {
            pending.remove(partial.first.sequence);
            pendingBytes -= partial.bytes.length;
        }

        /**
         * When the set grows past SEQUENCE_WINDOW entries, the oldest inserted entries are dropped
         * first. Such a sequence could then start a new partial if it is still inside the window.
         */
        private void retire(long sequence) {
            retired.put(sequence, Boolean.TRUE);
            while (retired.size() > SEQUENCE_WINDOW) {
                retired.remove(retired.keySet().iterator().next());
            }
        }

        synchronized Counters counters() {
            return new Counters(this);
        }

        /**
         * Idempotent. Pending frames are counted as closedPending, all state is cleared and the
         * key copy is zeroed, after which accept returns CLOSED without counting packets.
         */
        @Override
        public synchronized void close() {
            if (closed) return;
            closed = true;
            closedPending += pending.size();
            pending.clear();
            pendingBytes = 0;
            retired.clear();
            java.util.Arrays.fill(key, (byte) 0);
        }
    }

    private static final class Fragment {
        long session, sequence, sourceTimeNs;
        int epoch, totalBytes, index, count, sampleRate, channels, fragmentBytes;
    }

    private static final class Partial {
        final Fragment first;
        final byte[] bytes;
        final boolean[] received;
        final long deadlineNs;
        int receivedCount;

        Partial(Fragment first, long deadlineNs) {
            this.first = first;
            this.deadlineNs = deadlineNs;
            bytes = new byte[first.totalBytes];
            received = new boolean[first.count];
        }

        /**
         * Index and fragment length are left out because they differ between fragments, and parse
         * already ties the fragment length to totalBytes and index.
         */
        boolean matches(Fragment other) {
            return first.session == other.session && first.epoch == other.epoch &&
                    first.sequence == other.sequence && first.sourceTimeNs == other.sourceTimeNs &&
                    first.totalBytes == other.totalBytes && first.count == other.count &&
                    first.sampleRate == other.sampleRate && first.channels == other.channels;
        }
    }

    /**
     * Returns null for any structural fault, including a length outside 69..1200 bytes. Field
     * widths are read as unsigned where packetize writes them that way, and the tag is checked
     * separately by the caller.
     */
    private static Fragment parse(byte[] data) {
        if (data == null || data.length < HEADER_BYTES + TAG_BYTES + 1 ||
                data.length > MAX_DATAGRAM_BYTES) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        if (buffer.getInt() != MAGIC || (buffer.get() & 0xff) != VERSION ||
                (buffer.get() & 0xff) != CODEC_AAC || buffer.getShort() != 0) return null;
        Fragment fragment = new Fragment();
        fragment.session = buffer.getLong();
        fragment.epoch = buffer.getInt();
        fragment.sequence = Integer.toUnsignedLong(buffer.getInt());
        fragment.sourceTimeNs = buffer.getLong();
        fragment.totalBytes = buffer.getInt();
        fragment.index = Short.toUnsignedInt(buffer.getShort());
        fragment.count = Short.toUnsignedInt(buffer.getShort());
        fragment.sampleRate = buffer.getInt();
        fragment.channels = buffer.get() & 0xff;
        int keyFlag = buffer.get() & 0xff;
        fragment.fragmentBytes = Short.toUnsignedInt(buffer.getShort());
        int reserved = buffer.getInt();
        // The count and each fragment length must equal what packetize would produce for
        // totalBytes. For a 2500-byte frame, index 2 must say 3 fragments and 236 bytes, and the
        // datagram must be exactly 52 + 236 + 16 = 304 bytes.
        int expectedCount = (fragment.totalBytes + MAX_FRAGMENT_BYTES - 1) / MAX_FRAGMENT_BYTES;
        int expectedFragmentBytes = Math.min(MAX_FRAGMENT_BYTES,
                fragment.totalBytes - fragment.index * MAX_FRAGMENT_BYTES);
        if (fragment.session <= 0 || fragment.epoch < 0 || fragment.sourceTimeNs < 0 ||
                fragment.totalBytes < 1 || fragment.totalBytes > MAX_FRAME_BYTES ||
                fragment.sampleRate < 8000 || fragment.sampleRate > 192000 ||
                fragment.channels < 1 || fragment.channels > 8 || keyFlag != 0 || reserved != 0 ||
                fragment.count != expectedCount || fragment.index >= fragment.count ||
                fragment.fragmentBytes != expectedFragmentBytes ||
                data.length != HEADER_BYTES + fragment.fragmentBytes + TAG_BYTES) return null;
        return fragment;
    }

    private static void validateKey(byte[] key) {
        if (key == null || key.length < 16 || key.length > 64) {
            throw new IllegalArgumentException("Invalid audio session key");
        }
    }

    private static byte[] tag(byte[] key, byte[] data, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(data, 0, length);
            return mac.doFinal();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("HMAC unavailable", exception);
        }
    }

    /**
     * Recomputes the MAC over everything before the tag, truncates it to 16 bytes and compares it
     * with MessageDigest.isEqual.
     */
    private static boolean authenticated(byte[] key, byte[] data) {
        byte[] expected = Arrays.copyOf(tag(key, data, data.length - TAG_BYTES), TAG_BYTES);
        byte[] actual = Arrays.copyOfRange(data, data.length - TAG_BYTES, data.length);
        return MessageDigest.isEqual(expected, actual);
    }

    /**
     * XOR results are OR-ed over every byte with no early exit, so the loop always runs the full
     * length.
     */
    private static boolean sameBytes(byte[] left, int leftOffset, byte[] right, int rightOffset, int length) {
        int difference = 0;
        for (int index = 0; index < length; index++) difference |= left[leftOffset + index] ^ right[rightOffset + index];
        return difference == 0;
    }

    /**
     * Saturates instead of overflowing: with nowNs = Long.MAX_VALUE - 5 and maxAgeNs = 10, the
     * deadline is Long.MAX_VALUE.
     */
    private static long deadline(long nowNs, long maxAgeNs) {
        return Long.MAX_VALUE - nowNs < maxAgeNs ? Long.MAX_VALUE : nowNs + maxAgeNs;
    }
}

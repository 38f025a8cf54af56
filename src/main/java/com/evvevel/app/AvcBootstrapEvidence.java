/*
 * Tracks one encoder's output to decide whether a complete H.264 access unit can stand on its own
 * as an IDR starting point. onFormat parses base64 csd0/csd1 from a JSON format into SPS/PPS
 * tables. onConfig checks or buffers codec-config buffers against those tables. onVideo
 * reassembles chunked video for one Submission and tests the result with independentIdr. All three
 * share the format, partial-unit and closed state under the object lock, and any rejected call
 * closes the tracker so every later call fails.
 */
package com.evvevel.app;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Byte-level evidence for one encoder: checks the reported format and config
 * data and admits only a structurally sound clean-IDR access unit as a
 * candidate. Any inconsistency closes the tracker for good.
 */
final class AvcBootstrapEvidence {

    /**
     * Bit flags carried in the flags argument; onConfig requires exactly CONFIG, and onVideo
     * accepts only combinations of KEY and PARTIAL.
     */
    private static final int KEY = 1;
    private static final int CONFIG = 2;
    private static final int PARTIAL = 8;
    private static final int EOS = 4;

    /**
     * state() reports UNKNOWN as soon as any one of its checks fails.
     */
    enum State { UNKNOWN, STRUCTURAL_IDR_CANDIDATE }

    /**
     * Compared by reference against every source argument and submission codec, so an equal but
     * distinct object is rejected.
     */
    private final Object codec;
    /**
     * Caps the raw format bytes, the decoded csd0 plus csd1, each config buffer, and the running
     * total of config buffered before a format.
     */
    private final int maxConfig;
    /**
     * Caps the reassembled access unit summed over all of its chunks.
     */
    private final int maxAu;
    /**
     * Config buffers that arrive before any format, cloned and held until onFormat checks them;
     * earlyBytes is their summed length.
     */
    private final List<byte[]> earlyConfig = new ArrayList<>();
    private int earlyBytes;
    /**
     * Null until onFormat succeeds and again after close; onVideo rejects while it is null.
     */
    private Format format;
    /**
     * Counter behind Format.revision; it is pre-incremented, so the first accepted format is
     * revision 1.
     */
    private long formatRevision;
    /**
     * Non-null only while an access unit is mid-assembly; onFormat and onConfig reject in that
     * window, so config cannot change under a half-built unit.
     */
    private ByteArrayOutputStream partial;
    private EncoderOutputEvidence.Submission partialInput;
    private int partialFlags;
    private boolean closed;

    AvcBootstrapEvidence(Object codec, int maxConfig, int maxAu) {
        if (codec == null || maxConfig <= 0 || maxAu <= 0) {
            throw new IllegalArgumentException();
        }
        this.codec = codec;
        this.maxConfig = maxConfig;
        this.maxAu = maxAu;
    }

    synchronized boolean onFormat(Object source, byte[] formatUtf8) {
        if (closed || source != codec || formatUtf8 == null || formatUtf8.length == 0
                || formatUtf8.length > maxConfig || partial != null) {
            return fail();
        }
        try {
            // Malformed JSON, or base64 that Base64.getDecoder rejects with
            // IllegalArgumentException, lands in the catch and closes the tracker.
            JSONObject json = new JSONObject(new String(formatUtf8, StandardCharsets.UTF_8));
            // A missing key yields an empty array, which addConfig accepts as adding nothing;
            // complete() then decides whether the remaining sets suffice.
            byte[] csd0 = decode(json.optString("csd0", ""));
            byte[] csd1 = decode(json.optString("csd1", ""));
            if (csd0.length + csd1.length > maxConfig) {
                return fail();
            }
            ParameterSets parsed = new ParameterSets();
            if (!parsed.addConfig(csd0) || !parsed.addConfig(csd1) || !parsed.complete()) {
                return fail();
            }
            // Config seen before the format must match the format's parameter sets.
            for (byte[] early : earlyConfig) {
                if (!parsed.containsOnly(early)) {
                    return fail();
                }
            }
            // The raw UTF-8 format, not the decoded csd, becomes Format.config, which onVideo and
            // Candidate.state compare byte for byte with each submission's config copy. Replacing
            // format makes older candidates report UNKNOWN, since state() compares it by identity.
            earlyConfig.clear();
            earlyBytes = 0;
            format = new Format(++formatRevision, formatUtf8, parsed);
            return true;
        } catch (Exception e) {
            return fail();
        }
    }

    synchronized boolean onConfig(Object source, byte[] bytes, int flags) {
        // flags must equal CONFIG exactly; CONFIG combined with any other bit is rejected.
        if (closed || source != codec || flags != CONFIG || bytes == null
                || bytes.length == 0 || bytes.length > maxConfig || partial != null) {
            return fail();
        }
        if (format != null) {
            // Once a format exists, each NAL unit in the buffer must be byte-identical to a known
            // SPS or PPS; new sets are never learned here.
            if (!format.sets.containsOnly(bytes)) {
                return fail();
            }
        } else {
            // Written as a subtraction to avoid int overflow; bytes.length is already at most
            // maxConfig, so the right side is never negative. Example: maxConfig 100, earlyBytes
            // 60 and a 50-byte buffer give 60 > 50, which closes the tracker.
            if (earlyBytes > maxConfig - bytes.length) {
                return fail();
            }
            // Cloned, so later reuse of the caller's array cannot change what is checked at format
            // time.
            earlyConfig.add(bytes.clone());
            earlyBytes += bytes.length;
        }
        return true;
    }

    synchronized Candidate onVideo(Object source,
                                   EncoderOutputEvidence.Submission input,
                                   long pts,
                                   int flags,
                                   byte[] bytes) {
        // Beyond matching codec and pts, the submission's producer must not be retired and must
        // still hold the very configRef array. configRef, the submission's configCopy and the
        // current format's raw bytes must all be equal in content.
        if (closed || format == null || source != codec || input == null
                || !input.mayObserve() || input.codec != codec || input.ptsUs != pts
                || input.producer == null || input.producer.retired
                || input.producer.codec != codec || input.producer.config != input.configRef
                || input.configRef == null || !Arrays.equals(input.configCopy,
                input.configRef) || !Arrays.equals(format.config, input.configCopy)
                || (flags & ~(KEY | PARTIAL)) != 0 || bytes == null || bytes.length == 0) {
            return invalidVideo();
        }
        // Every chunk of one access unit must come from the same Submission object; a chunk from
        // another one closes the tracker.
        if (partial != null && partialInput != input) {
            return invalidVideo();
        }
        if (partial == null) {
            partial = new ByteArrayOutputStream();
            partialInput = input;
            partialFlags = 0;
        }
        // Overflow-safe bound on the assembled size: with maxAu 1000, 900 bytes held and a
        // 150-byte chunk, 900 > 850 closes the tracker before anything is written.
        if (partial.size() > maxAu - bytes.length) {
            return invalidVideo();
        }
        partial.write(bytes, 0, bytes.length);
        // KEY is ORed across chunks, so a key flag on any chunk marks the whole unit.
        partialFlags |= flags;
        if ((flags & PARTIAL) != 0) {
            // Null here means more chunks are expected; the same null also comes back for a
            // completed non-IDR unit and after closing.
            return null;
        }
        byte[] completed = partial.toByteArray();
        int completedFlags = partialFlags;
        // Assembly state is cleared before the structural test, so a unit that fails
        // independentIdr just returns null and does not close the tracker.
        partial = null;
        partialInput = null;
        partialFlags = 0;
        if ((completedFlags & KEY) != 0 && format.sets.independentIdr(completed)) {
            // completed is a fresh array from toByteArray, and Candidate only hands out clones of
            // it.
            return new Candidate(this, format, input, completed);
        }
        return null;
    }

    /**
     * Idempotent; after it every onFormat and onConfig returns false and every onVideo returns
     * null, because each checks closed first.
     */
    synchronized void close() {
        closed = true;
        format = null;
        partial = null;
        partialInput = null;
        earlyConfig.clear();
    }

    private boolean fail() {
        close();
        return false;
    }

    private Candidate invalidVideo() {
        close();
        return null;
    }

    private static byte[] decode(String text) {
        return text == null || text.isEmpty() ? new byte[0]
                : Base64.getDecoder().decode(text);
    }

    /** Splits Annex B data into NAL units; null if it is malformed. */
    private static List<byte[]> split(byte[] data) {
        // Needs at least four bytes and a start code at offset zero; any byte before the first
        // start code makes the whole buffer malformed.
        if (data == null || data.length < 4) {
            return null;
        }
        List<byte[]> out = new ArrayList<>();
        int position = prefix(data, 0);
        if (position == 0) {
            return null;
        }
        // Example: 00 00 00 01 67 AA 00 00 01 68 BB gives position 4 and finds the 3-byte code at
        // 6, so it emits [67 AA]. It then resumes at 9 and emits [68 BB] when next reaches the
        // end.
        while (position < data.length) {
            int bodyStart = position;
            int next = bodyStart;
            while (next < data.length && prefix(data, next) == 0) {
                ++next;
            }
            int bodyEnd = next;
            // Zero bytes just before the next start code are trimmed, so extra zeros in a
            // separator never stay on a unit; a body made only of zeros returns null.
            while (bodyEnd > bodyStart && data[bodyEnd - 1] == 0) {
                --bodyEnd;
            }
            if (bodyEnd <= bodyStart) {
                return null;
            }
            byte[] unit = Arrays.copyOfRange(data, bodyStart, bodyEnd);
            // The forbidden bit must be clear and the NAL type must be non-zero.
            if ((unit[0] & 0x80) != 0 || (unit[0] & 0x1f) == 0) {
                return null;
            }
            out.add(unit);
            if (next == data.length) {
                break;
            }
            // A start code with nothing after it, such as data ending in 00 00 01, makes the
            // buffer malformed.
            position = next + prefix(data, next);
            if (position >= data.length) {
                return null;
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** Length of the start code at the given offset, or 0 if there is none. */
    private static int prefix(byte[] bytes, int at) {
        // Needs three bytes from at; 00 00 01 gives 3 and 00 00 00 01 gives 4.
        if (at + 3 > bytes.length || bytes[at] != 0 || bytes[at + 1] != 0) {
            return 0;
        }
        if (bytes[at + 2] == 1) {
            return 3;
        }
        if (at + 4 <= bytes.length && bytes[at + 2] == 0 && bytes[at + 3] == 1) {
            return 4;
        }
        return 0;
    }

    private static final class Format {
        final long revision;
        final byte[] config;
        final ParameterSets sets;

        Format(long revision, byte[] config, ParameterSets sets) {
            this.revision = revision;
            this.config = config.clone();
            this.sets = sets;
        }
    }

    /**
     * Tables keyed by id: sps and pps hold cloned NAL units, and ppsSps records which SPS id each
     * PPS references.
     */
    private static final class ParameterSets {
        final Map<Integer, byte[]> sps = new HashMap<>();
        final Map<Integer, byte[]> pps = new HashMap<>();
        final Map<Integer, Integer> ppsSps = new HashMap<>();

        boolean addConfig(byte[] bytes) {
            if (bytes.length == 0) {
                return true;
            }
            List<byte[]> units = split(bytes);
            if (units == null) {
                return false;
            }
            for (byte[] unit : units) {
                int type = unit[0] & 0x1f;
                // Config may hold only SPS (7) and PPS (8) units, and each must have a non-zero
                // nal_ref_idc.
                if ((type != 7 && type != 8) || (unit[0] & 0x60) == 0) {
                    return false;
                }
                Bits bits = new Bits(unit);
                if (!bits.valid) {
                    return false;
                }
                if (type == 7) {
                    // profile_idc, constraint flags and level_idc precede the SPS id.
                    if (!bits.skip(24)) {
                        return false;
                    }
                    int id = bits.ue();
                    if (id < 0 || id > 31 || !add(sps, id, unit)) {
                        return false;
                    }
                } else {
                    int id = bits.ue();
                    int spsId = bits.ue();
                    // After the two ids, two flag bits are skipped and the next Exp-Golomb value
                    // must be 0, so only a PPS without extra slice groups is accepted.
                    if (id < 0 || id > 255 || spsId < 0 || spsId > 31
                            || !bits.skip(2) || bits.ue() != 0
                            || !add(pps, id, unit)) {
                        return false;
                    }
                    Integer old = ppsSps.put(id, spsId);
                    if (old != null && old != spsId) {
                        return false;
                    }
                }
            }
            return true;
        }

        boolean complete() {
            // Needs at least one SPS and one PPS, and every PPS must reference an SPS in the
            // table; an SPS no PPS references is allowed.
            if (sps.isEmpty() || pps.isEmpty()) {
                return false;
            }
            for (int id : ppsSps.values()) {
                if (!sps.containsKey(id)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Passes only when every NAL unit is an SPS or PPS byte-identical to one already stored;
         * matching goes by content, not by id.
         */
        boolean containsOnly(byte[] bytes) {
            List<byte[]> units = split(bytes);
            if (units == null) {
                return false;
            }
            for (byte[] unit : units) {
                Map<Integer, byte[]> table = null;
                switch (unit[0] & 0x1f) {
                    case 7: table = sps; break;
                    case 8: table = pps; break;
                    default: return false;
                }
                boolean same = false;
                for (byte[] known : table.values()) {
                    if (Arrays.equals(known, unit)) {
                        same = true;
                        break;
                    }
                }
                if (!same) {
                    return false;
                }
            }
            return true;
        }

        boolean independentIdr(byte[] access) {
            List<byte[]> units = split(access);
            if (units == null) {
                return false;
            }
            boolean seenIdr = false;
            int lastPpsId = -1;
            int lastFirstMb = -1;
            for (byte[] unit : units) {
                int type = unit[0] & 0x1f;
                if (type == 5) {
                    if ((unit[0] & 0x60) == 0) {
                        return false;
                    }
                    Bits bits = new Bits(unit);
                    int firstMb = bits.ue();
                    int sliceType = bits.ue();
                    int ppsId = bits.ue();
                    if (!bits.valid || firstMb < 0 || sliceType < 0
                            || sliceType > 9 || sliceType % 5 != 2
                            || ppsId < 0 || !pps.containsKey(ppsId)
                            || !sps.containsKey(ppsSps.get(ppsId))
                            || !(seenIdr ? firstMb > lastFirstMb && ppsId == lastPpsId
                                         : firstMb == 0)) {
                        return false;
                    }
                    seenIdr = true;
                    lastFirstMb = firstMb;
                    lastPpsId = ppsId;
                } else if ((type == 7 || type == 8) && containsNal(unit)) {
                    continue;
                } else if (type == 6 || type == 9) {
                    continue;
                } else {
                    return false;
                }
            }
            // A unit holding only SPS, PPS, SEI or delimiters has no slice and fails.
            return seenIdr;
        }

        private boolean containsNal(byte[] unit) {
            Map<Integer, byte[]> table = (unit[0] & 0x1f) == 7 ? sps : pps;
            for (byte[] known : table.values()) {
                if (Arrays.equals(known, unit)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A repeated id is accepted only with identical bytes, and the stored copy is a clone.
         */
        private static boolean add(Map<Integer, byte[]> table, int id, byte[] unit) {
            byte[] old = table.get(id);
            if (old != null && !Arrays.equals(old, unit)) {
                return false;
            }
            table.put(id, unit.clone());
            return true;
        }
    }

    /** Bit reader over a NAL unit payload with emulation prevention bytes removed. */
    private static final class Bits {
        final byte[] data;
        int at;
        boolean valid = true;

        /**
         * Drops the header byte and every 03 that follows two zero bytes. Such an 03 must be
         * followed by a byte no greater than 03 and may not be the last byte, or the reader
         * becomes invalid. The zero count restarts after each dropped byte.
         */
        Bits(byte[] unit) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int zeros = 0;
            for (int i = 1; i < unit.length; ++i) {
                int value = unit[i] & 0xff;
                if (zeros >= 2 && value == 3) {
                    if (i + 1 >= unit.length || (unit[i + 1] & 0xff) > 3) {
                        valid = false;
                        break;
                    }
                    zeros = 0;
                    continue;
                }
                out.write(value);
                zeros = value == 0 ? zeros + 1 : 0;
            }
            data = out.toByteArray();
        }

        boolean skip(int bits) {
            // Written to avoid overflow in at + bits; once valid is false, every later read fails.
            if (!valid || bits < 0 || at > data.length * 8 - bits) {
                valid = false;
                return false;
            }
            at += bits;
            return true;
        }

        int bit() {
            if (!skip(1)) {
                return -1;
            }
            int i = at - 1;
            // Reads the most significant bit first: bit index 10 is byte 1, shift 5.
            return (data[i / 8] >> (7 - i % 8)) & 1;
        }

        /** Unsigned Exp-Golomb value, or -1 on malformed input. */
        int ue() {
            // Counts leading zeros, then reads that many suffix bits: 00111 has two zeros and
            // suffix 3, giving 3 + 3 = 6. The 30-zero cap keeps the result at most 2^31 - 2,
            // within int.
            int zeros = 0;
            while (true) {
                int b = bit();
                if (b == 0) {
                    ++zeros;
                    if (zeros > 30) {
                        valid = false;
                        return -1;
                    }
                    continue;
                }
                if (b < 0) {
                    return -1;
                }
                int value = 0;
                for (int i = 0; i < zeros; ++i) {
                    int next = bit();
                    if (next < 0) {
                        return -1;
                    }
                    value = (value << 1) | next;
                }
                return (1 << zeros) - 1 + value;
            }
        }
    }

    /**
     * Ties one assembled IDR unit to the format and submission that produced it; only onVideo
     * builds one.
     */
    static final class Candidate {
        private final AvcBootstrapEvidence owner;
        private final Format format;
        private final EncoderOutputEvidence.Submission input;
        private final byte[] au;

        private Candidate(AvcBootstrapEvidence owner, Format format,
                          EncoderOutputEvidence.Submission input, byte[] au) {
            this.owner = owner;
            this.format = format;
            this.input = input;
            this.au = au;
        }

        /**
         * Re-runs the tracker and submission checks under the tracker's lock; because owner.format
         * is compared by identity, a later onFormat or close yields UNKNOWN.
         */
        State state() {
            synchronized (owner) {
                return !owner.closed && owner.format == format
                        && input.stillValid() && !input.producer.retired
                        && input.producer.codec == owner.codec
                        && input.producer.config == input.configRef
                        && Arrays.equals(input.configCopy, input.configRef)
                        && Arrays.equals(format.config, input.configCopy)
                        ? State.STRUCTURAL_IDR_CANDIDATE : State.UNKNOWN;
            }
        }

        /**
         * Each call returns a fresh clone, so callers cannot alter the stored unit.
         */
        byte[] copyAu() {
            return au.clone();
        }

        long formatRevision() {
            return format.revision;
        }

        /**
         * Returns false whatever state() reports.
         */
        boolean authorizesFanout() {
            return false;
        }
    }
}

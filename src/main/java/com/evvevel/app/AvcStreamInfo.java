/*
 * Validates H.264 codec-specific data, given either as Annex B start-code streams or as an avcC
 * record, and decides whether the stream may take the native Baseline decode path. fromConfig
 * reads base64 CSD, colour hints and dimensions from a JSON object and passes them to
 * parseInternal. parseInternal splits the input into NAL units and unescapes each into an RBSP bit
 * reader. It then walks the SPS (with VUI and HRD) and the PPS syntax into a mutable State,
 * reconciles colour metadata and applies the admission limits. Every malformed input raises an
 * IllegalArgumentException from check, which the entry points catch and turn into a non-parsed
 * result carrying the message; otherwise the result is an immutable snapshot of State plus a
 * normalized Annex B copy of SPS then PPS.
 */
package com.evvevel.app;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

/** Parses AVC parameter sets (Annex B or avcC) and decides native Baseline admission. */
public final class AvcStreamInfo {
    /**
     * Upper bound on the combined raw CSD size; it is also the per-NAL size limit and, doubled,
     * the base64 text length limit.
     */
    public static final int MAX_CSD_BYTES = 65536;
    /**
     * Caps how many parameter-set NALs addNal accepts across both CSD buffers together.
     */
    private static final int MAX_NALS = 64;

    /**
     * True when SPS and PPS were fully read; a parsed result can still be refused admission.
     */
    public final boolean parsed;
    public final boolean nativeEligible;
    /**
     * Holds "eligible" when admitted, otherwise the first rejection or parse-error text.
     */
    public final String reason;
    public final int profileIdc;
    public final int constraintFlags;
    public final int levelIdc;
    public final int spsId;
    public final int ppsId;
    public final int chromaFormatIdc;
    public final int bitDepthLuma;
    public final int bitDepthChroma;
    public final int codedWidth;
    public final int codedHeight;
    public final int visibleWidth;
    public final int visibleHeight;
    public final int cropLeft;
    public final int cropRight;
    public final int cropTop;
    public final int cropBottom;
    public final boolean frameMbsOnly;
    public final boolean separateColourPlane;
    public final boolean gapsInFrameNumAllowed;
    public final int maxNumRefFrames;
    public final int picOrderCntType;
    public final boolean vuiPresent;
    public final boolean videoSignalTypePresent;
    public final boolean colourDescriptionPresent;
    public final int fullRange;
    public final int colourPrimaries;
    public final int transferCharacteristics;
    public final int matrixCoefficients;
    public final boolean bitstreamRestriction;
    public final int maxNumReorderFrames;
    public final int maxDecFrameBuffering;
    public final boolean timingInfoPresent;
    public final boolean fixedFrameRate;
    public final long numUnitsInTick;
    public final long timeScale;
    public final double framesPerSecond;
    public final int sarWidth;
    public final int sarHeight;
    /**
     * Output-side codes chosen in resolveColor; 0 means the value could not be resolved.
     */
    public final int colorStandard;
    public final int colorTransfer;
    public final int colorRange;
    /**
     * SPS-style codes after merging SPS values with the output hints, -1 when neither side
     * supplied one.
     */
    public final int resolvedColourPrimaries;
    public final int resolvedMatrixCoefficients;
    public final int resolvedTransferCharacteristics;
    public final String colorMetadataSource;
    /**
     * avcC NAL length size in bytes (1, 2 or 4); stays 0 when all CSD was Annex B.
     */
    public final int nalLengthSize;
    /**
     * SPS then PPS, each behind a four-byte start code, whatever the input format was.
     */
    private final byte[] normalizedCsd;

    /**
     * A null reason means admitted, so eligibility needs both a successful parse and no rejection
     * reason.
     */
    private AvcStreamInfo(State s, boolean parsed, String reason) {
        this.parsed = parsed;
        nativeEligible = parsed && reason == null;
        this.reason = reason == null ? "eligible" : reason;
        profileIdc = s.profile; constraintFlags = s.constraints; levelIdc = s.level;
        spsId = s.spsId; ppsId = s.ppsId; chromaFormatIdc = s.chroma;
        bitDepthLuma = s.lumaDepth; bitDepthChroma = s.chromaDepth;
        codedWidth = s.codedWidth; codedHeight = s.codedHeight;
        visibleWidth = s.width; visibleHeight = s.height;
        cropLeft = s.left; cropRight = s.right; cropTop = s.top; cropBottom = s.bottom;
        frameMbsOnly = s.frameOnly; separateColourPlane = s.separate;
        gapsInFrameNumAllowed = s.gaps; maxNumRefFrames = s.refs;
        picOrderCntType = s.poc; vuiPresent = s.vui;
        videoSignalTypePresent = s.videoSignal;
        colourDescriptionPresent = s.description; fullRange = s.fullRange;
        colourPrimaries = s.primaries; transferCharacteristics = s.transfer;
        matrixCoefficients = s.matrix; bitstreamRestriction = s.restriction;
        maxNumReorderFrames = s.reorder; maxDecFrameBuffering = s.dpb;
        timingInfoPresent = s.timing; fixedFrameRate = s.fixedRate;
        numUnitsInTick = s.tick; timeScale = s.scale;
        // Derived only when timing is present and the rate is fixed, otherwise -1; for example
        // timeScale 60000 and numUnitsInTick 1001 give 60000 / 2002, about 29.97.
        framesPerSecond = s.timing && s.fixedRate ? s.scale / (2.0 * s.tick) : -1;
        sarWidth = s.sarWidth; sarHeight = s.sarHeight;
        colorStandard = s.colorStandard; colorTransfer = s.colorTransfer;
        colorRange = s.colorRange;
        resolvedColourPrimaries = s.resolvedPrimaries;
        resolvedMatrixCoefficients = s.resolvedMatrix;
        resolvedTransferCharacteristics = s.resolvedTransfer;
        colorMetadataSource = s.colorSource;
        nalLengthSize = s.lengthSize;
        // Cloned so the instance shares no array with the State; csdAnnexB also hands out a fresh
        // copy on each call.
        normalizedCsd = s.normalized.clone();
    }

    public byte[] csdAnnexB() { return normalizedCsd.clone(); }

    /**
     * A RuntimeException raised while reading the JSON, decoding base64 or checking numbers yields
     * a non-parsed result whose reason starts with "invalid CONFIG: "; parse errors inside the CSD
     * are reported by parse itself.
     */
    public static AvcStreamInfo fromConfig(JSONObject cfg) {
        boolean present = cfg != null;
        try {
            check(present, "missing CONFIG");
            // Either key may be absent and give null; parseInternal fails only when both buffers
            // together are empty.
            byte[] csd0 = decodeBase64(cfg, "csd0");
            byte[] csd1 = decodeBase64(cfg, "csd1");
            OutputColor colour = new OutputColor(
                configInt(cfg, "color_standard", 0),
                configInt(cfg, "color_transfer", 0),
                configInt(cfg, "color_range", 0));
            // A missing width or height becomes 0, which never equals a positive SPS size, so a
            // parsed result is then forced onto the dimension-mismatch reason.
            int cfgWidth = configInt(cfg, "width", 0);
            int cfgHeight = configInt(cfg, "height", 0);
            AvcStreamInfo parsed = parse(csd0, csd1, colour);
            // A failed parse is returned unchanged; a parsed result is kept only when CONFIG gives
            // both dimensions and they equal the SPS visible size after cropping.
            if (!parsed.parsed || cfgWidth > 0 && cfgHeight > 0
                    && cfgWidth == parsed.visibleWidth && cfgHeight == parsed.visibleHeight) {
                return parsed;
            }
            // Rebuilds the State so every parsed field survives while the reason is replaced; this
            // overrides any earlier rejection such as a colour reason and leaves nativeEligible
            // false.
            return new AvcStreamInfo(parsed.toState(), true,
                "CONFIG dimensions do not match SPS visible picture");
        } catch (RuntimeException e) {
            return new AvcStreamInfo(new State(), false,
                "invalid CONFIG: " + e.getMessage());
        }
    }

    /**
     * Public entry with strict off, so the non-strict geometry limits apply and the SPS is emitted
     * as read.
     */
    public static AvcStreamInfo parse(byte[] csd0, byte[] csd1, OutputColor outputColor) {
        return parseInternal(csd0, csd1, outputColor, false);
    }

    private static AvcStreamInfo parseInternal(
            byte[] csd0, byte[] csd1, OutputColor outputColor, boolean strict) {
        // Created outside the try, so fields read before a failure still appear in the non-parsed
        // result.
        State s = new State();
        byte[] sps = null;
        byte[] pps = null;
        try {
            // Summed as a long so two large arrays cannot overflow an int; null or empty input on
            // both sides fails here.
            long rawSize = (long) (csd0 == null ? 0 : csd0.length) + (csd1 == null ? 0 : csd1.length);
            check(rawSize > 0 && rawSize <= MAX_CSD_BYTES, "CSD size outside bound");
            ArrayList<byte[]> nals = new ArrayList<>();
            addCsd(csd0, nals, s);
            addCsd(csd1, nals, s);
            for (byte[] nal : nals) {
                // Requires forbidden_zero_bit clear and a non-zero nal_ref_idc, since parameter
                // sets must be reference NALs; nal_unit_type sits in the low five bits.
                boolean validHeader = nal.length >= 2 && (nal[0] & 0x80) == 0
                    && (nal[0] & 0x60) != 0;
                check(validHeader, "invalid parameter-set NAL header");
                int type = nal[0] & 0x1f;
                // Type 7 is SPS and type 8 is PPS. A byte-identical repeat is accepted, but a
                // second, differing SPS or PPS fails, so exactly one of each survives.
                if (type == 7) {
                    check(sps == null || Arrays.equals(sps, nal),
                        "ambiguous or conflicting SPS");
                    sps = nal;
                } else if (type == 8) {
                    check(pps == null || Arrays.equals(pps, nal),
                        "ambiguous or conflicting PPS");
                    pps = nal;
                } else throw invalid("unsupported NAL in CSD");
            }
            check(sps != null && pps != null, "complete SPS and PPS required");
            // The SPS must be read first because readPps checks the SPS id and uses the chroma
            // format and luma bit depth taken from it.
            readSps(sps, s);
            readPps(pps, s);
            // The avcC header is compared only when an avcC record was seen; otherwise avccProfile
            // stays at -1.
            if (s.avccProfile >= 0) {
                check(s.profile == s.avccProfile
                    && s.constraints == s.avccCompatibility
                    && s.level == s.avccLevel, "avcC header conflicts with SPS");
            }
            // The same applies to the optional avcC extension, whose presence sets avccChroma.
            if (s.avccChroma >= 0) {
                check(s.chroma == s.avccChroma && s.lumaDepth == s.avccLuma
                    && s.chromaDepth == s.avccChromaDepth,
                    "avcC extension conflicts with SPS");
            }
            // In strict mode the emitted SPS has its gaps flag cleared and State follows, so
            // admission judges the rewritten SPS.
            if (strict) sps = restrictGaps(sps, s);
            if (strict) s.gaps = false;
            // Output is always Annex B with four-byte start codes, even for avcC input, so
            // identical parameter sets always yield identical bytes.
            ByteArrayOutputStream normalized = new ByteArrayOutputStream();
            appendAnnexB(normalized, sps);
            appendAnnexB(normalized, pps);
            s.normalized = normalized.toByteArray();
            // A colour rejection is reported ahead of the admission checks; admissionRejection
            // runs only when colour resolves cleanly.
            String colorReject = resolveColor(s,
                outputColor == null ? OutputColor.UNKNOWN : outputColor);
            String reject = colorReject == null ? admissionRejection(s, strict)
                : colorReject;
            return new AvcStreamInfo(s, true, reject);
        } catch (RuntimeException e) {
            // Any RuntimeException from the block, including an index error, produces parsed=false
            // with the message prefixed.
            return new AvcStreamInfo(s, false, "invalid CSD: " + e.getMessage());
        }
    }

    static AvcStreamInfo strict1080LocalCopy(JSONObject cfg, AvcStreamInfo original) {
        check(false, "strict1080 is DEBUG-only");
        check(original != null && original.parsed, "original CONFIG is not parsed");
        AvcStreamInfo copied = fromConfig(cfg);
        check(copied.parsed && Arrays.equals(copied.csdAnnexB(), original.csdAnnexB())
            && copied.nalLengthSize == original.nalLengthSize
            && copied.colorStandard == original.colorStandard
            && copied.colorTransfer == original.colorTransfer
            && copied.colorRange == original.colorRange
            && copied.reason.equals(original.reason),
            "CONFIG differs from original configuration");
        check(configInt(cfg, "width", 0) == copied.visibleWidth
            && configInt(cfg, "height", 0) == copied.visibleHeight,
            "CONFIG dimensions do not match SPS visible picture");
        OutputColor colour = new OutputColor(
            configInt(cfg, "color_standard", 0),
            configInt(cfg, "color_transfer", 0),
            configInt(cfg, "color_range", 0));
        AvcStreamInfo strict = parseInternal(decodeBase64(cfg, "csd0"),
            decodeBase64(cfg, "csd1"), colour, true);
        check(strict.nativeEligible,
            "strict1080 local configuration rejected: " + strict.reason);
        return strict;
    }

    /** Clears gaps_in_frame_num_allowed in the SPS and re-applies emulation prevention. */
    private static byte[] restrictGaps(byte[] nal, State s) {
        // When gaps is already clear the SPS is returned as an unchanged copy.
        if (!s.gaps) return nal.clone();
        // Works on the unescaped RBSP because gapsBit, recorded by readSps, is a bit offset in
        // RBSP coordinates.
        byte[] rbsp = rbsp(nal).data.clone();
        check(s.gapsBit >= 0 && s.gapsBit < rbsp.length * 8,
            "missing SPS gaps bit");
        // Bit offsets count from the most significant bit; for example gapsBit 37 gives byte 4 and
        // mask 1 << 2.
        int index = s.gapsBit / 8;
        int mask = 1 << (7 - s.gapsBit % 8);
        // Confirms that the bit at that offset still matches what readSps parsed before clearing
        // it.
        check((rbsp[index] & mask) != 0, "SPS gaps bit differs from parsed value");
        rbsp[index] &= (byte) ~mask;
        ByteArrayOutputStream escaped = new ByteArrayOutputStream(nal.length);
        // The header byte is copied verbatim because rbsp skipped it.
        escaped.write(nal[0] & 0xff);
        int zeros = 0;
        for (byte value : rbsp) {
            int unsigned = value & 0xff;
            // Re-inserts an emulation-prevention 0x03 whenever two zero bytes precede a byte of 0
            // to 3, and resets the run because the inserted byte is non-zero.
            if (zeros >= 2 && unsigned <= 3) {
                escaped.write(3);
                zeros = 0;
            }
            escaped.write(unsigned);
            if (unsigned == 0) zeros++;
            else zeros = 0;
        }
        return escaped.toByteArray();
    }

    /**
     * Inverse of the constructor's copy; fields the constructor does not keep, such as the PPS
     * tool flags, the avcC header copies and gapsBit, stay at State defaults.
     */
    private State toState() {
        State s = new State();
        s.profile = profileIdc; s.constraints = constraintFlags;
        s.level = levelIdc; s.spsId = spsId; s.ppsId = ppsId;
        s.chroma = chromaFormatIdc; s.lumaDepth = bitDepthLuma;
        s.chromaDepth = bitDepthChroma; s.codedWidth = codedWidth;
        s.codedHeight = codedHeight; s.width = visibleWidth;
        s.height = visibleHeight; s.left = cropLeft; s.right = cropRight;
        s.top = cropTop; s.bottom = cropBottom; s.frameOnly = frameMbsOnly;
        s.separate = separateColourPlane; s.gaps = gapsInFrameNumAllowed;
        s.refs = maxNumRefFrames; s.poc = picOrderCntType;
        s.vui = vuiPresent; s.videoSignal = videoSignalTypePresent;
        s.description = colourDescriptionPresent; s.fullRange = fullRange;
        s.primaries = colourPrimaries; s.transfer = transferCharacteristics;
        s.matrix = matrixCoefficients; s.restriction = bitstreamRestriction;
        s.reorder = maxNumReorderFrames; s.dpb = maxDecFrameBuffering;
        s.sarWidth = sarWidth; s.sarHeight = sarHeight;
        s.timing = timingInfoPresent; s.fixedRate = fixedFrameRate;
        s.tick = numUnitsInTick; s.scale = timeScale;
        s.colorStandard = colorStandard; s.colorTransfer = colorTransfer;
        s.colorRange = colorRange; s.colorSource = colorMetadataSource;
        s.resolvedPrimaries = resolvedColourPrimaries;
        s.resolvedMatrix = resolvedMatrixCoefficients;
        s.resolvedTransfer = resolvedTransferCharacteristics;
        s.lengthSize = nalLengthSize; s.normalized = normalizedCsd;
        return s;
    }

    /**
     * An absent key gives null; a present non-string value or oversized text fails.
     */
    private static byte[] decodeBase64(JSONObject cfg, String key) {
        if (!cfg.has(key)) return null;
        Object value = cfg.opt(key);
        check(value instanceof String, "invalid " + key);
        String text = (String) value;
        check(text.length() <= MAX_CSD_BYTES * 2, "oversized base64 CSD");
        // Whitespace is stripped because the basic decoder rejects any character outside its
        // alphabet; other bad input makes decode throw IllegalArgumentException, which fromConfig
        // catches.
        String clean = text.replace("\r", "").replace("\n", "")
            .replace(" ", "").replace("\t", "");
        return Base64.getDecoder().decode(clean);
    }

    /**
     * Accepts only finite, whole, non-negative numbers up to Integer.MAX_VALUE, so 1920.0 passes
     * while 1920.5, -1 or a numeric string fails.
     */
    private static int configInt(JSONObject cfg, String key, int fallback) {
        if (!cfg.has(key)) return fallback;
        Object value = cfg.opt(key);
        check(value instanceof Number, "invalid " + key);
        double number = ((Number) value).doubleValue();
        check(Double.isFinite(number) && number == Math.rint(number)
            && number >= 0 && number <= Integer.MAX_VALUE,
            "invalid " + key);
        return (int) number;
    }

    /**
     * A null or empty buffer adds nothing. avcC is recognised by its leading version byte 1;
     * anything else must be Annex B, starting with zero bytes that lead into a start code.
     */
    private static void addCsd(byte[] csd, List<byte[]> nals, State s) {
        if (csd == null || csd.length == 0) return;
        if ((csd[0] & 0xff) == 1) {
            readAvcc(csd, nals, s);
            return;
        }
        int pos = findPrefix(csd, 0);
        check(pos >= 0, "CSD must be Annex B or avcC");
        // Only zero bytes may come before the first start code.
        for (int i = 0; i < pos; i++)
            check(csd[i] == 0, "garbage before Annex B prefix");
        while (pos < csd.length) {
            // Each iteration consumes one start code, then the NAL up to the next start code or
            // the end of the buffer.
            int prefix = prefix(csd, pos);
            check(prefix > 0, "invalid Annex B boundary");
            int start = pos + prefix;
            int next = findPrefix(csd, start);
            // Zero bytes just before the next prefix are trimmed off the payload; for example a
            // NAL followed by 00 00 00 00 01 leaves one extra 00 in front of the four-byte prefix
            // that was found, and this loop drops it.
            int end = next < 0 ? csd.length : next;
            while (end > start && csd[end - 1] == 0) end--;
            // A start code followed only by zeros fails as an empty NAL.
            check(end > start, "empty Annex B NAL");
            addNal(nals, Arrays.copyOfRange(csd, start, end));
            pos = next;
            if (pos < 0) break;
        }
    }

    /**
     * Reads the avcC record in order: version, profile, compatibility and level bytes, the
     * length-size byte, the SPS list, the PPS list and, for extended profiles, the chroma and
     * bit-depth extension.
     */
    private static void readAvcc(byte[] data, List<byte[]> nals, State s) {
        Cursor c = new Cursor(data);
        check(c.u8() == 1, "invalid avcC version");
        int profile = c.u8(), compat = c.u8(), level = c.u8();
        int lengthByte = c.u8();
        // The upper six bits must be set, and lengthSizeMinusOne 2 (three-byte lengths) is
        // refused, so lengthSize ends up 1, 2 or 4; for example 0xFF gives 4.
        check((lengthByte & 0xfc) == 0xfc && (lengthByte & 3) != 2,
            "invalid avcC length-size");
        int lengthSize = (lengthByte & 3) + 1;
        // When csd0 and csd1 are both avcC records, their headers and length sizes must agree.
        if (s.avccProfile >= 0) {
            check(s.avccProfile == profile && s.avccCompatibility == compat
                && s.avccLevel == level && s.lengthSize == lengthSize,
                "conflicting avcC headers");
        }
        s.avccProfile = profile; s.avccCompatibility = compat;
        s.avccLevel = level; s.lengthSize = lengthSize;
        int spsCount = c.u8();
        // The upper three reserved bits must be set and at least one SPS must be present; the
        // count itself is the low five bits.
        check((spsCount & 0xe0) == 0xe0 && (spsCount & 0x1f) > 0,
            "invalid avcC SPS count");
        for (int i = 0; i < (spsCount & 0x1f); i++) readAvccNal(c, nals, 7);
        int ppsCount = c.u8();
        check(ppsCount > 0, "avcC PPS required");
        for (int i = 0; i < ppsCount; i++) readAvccNal(c, nals, 8);
        // Bytes after the PPS list are accepted only as the extension, and only for profiles in
        // extendedProfile.
        if (c.left() > 0) {
            check(extendedProfile(profile), "unexpected avcC trailing bytes");
            int chroma = c.u8(), luma = c.u8(), chromaDepth = c.u8();
            check((chroma & 0xfc) == 0xfc && (luma & 0xf8) == 0xf8
                && (chromaDepth & 0xf8) == 0xf8, "invalid avcC extension");
            s.avccChroma = chroma & 3;
            // The stored depths are minus-8 fields, so 0xF8 decodes to 8 bits and 0xFA to 10.
            s.avccLuma = (luma & 7) + 8;
            s.avccChromaDepth = (chromaDepth & 7) + 8;
            // The count of SPS extensions must be zero.
            check(c.u8() == 0, "SPS extensions not admitted");
        }
        check(c.left() == 0, "trailing avcC bytes");
    }

    /**
     * Each entry is a two-byte big-endian length followed by the NAL, whose type must match the
     * list it sits in.
     */
    private static void readAvccNal(Cursor c, List<byte[]> nals, int type) {
        byte[] nal = c.bytes(c.u16());
        check(nal.length > 0 && (nal[0] & 0x1f) == type,
            "avcC parameter-set type mismatch");
        addNal(nals, nal);
    }

    /**
     * Limits both the total number of parameter sets and the size of each one under a single
     * message.
     */
    private static void addNal(List<byte[]> nals, byte[] nal) {
        check(nals.size() < MAX_NALS && nal.length <= MAX_CSD_BYTES,
            "too many parameter sets");
        nals.add(nal);
    }

    /**
     * Returns the start-code length at pos, preferring the four-byte form so its leading zero is
     * not left as payload, or 0 when there is none.
     */
    private static int prefix(byte[] data, int pos) {
        if (pos + 4 <= data.length && data[pos] == 0 && data[pos + 1] == 0
                && data[pos + 2] == 0 && data[pos + 3] == 1) return 4;
        if (pos + 3 <= data.length && data[pos] == 0 && data[pos + 1] == 0
                && data[pos + 2] == 1) return 3;
        return 0;
    }

    /**
     * Scans forward for the first position where a start code begins, returning -1 if none is
     * found.
     */
    private static int findPrefix(byte[] data, int start) {
        for (int i = start; i + 3 <= data.length; i++)
            if (prefix(data, i) > 0) return i;
        return -1;
    }

    private static void appendAnnexB(ByteArrayOutputStream out, byte[] nal) {
        out.write(0); out.write(0); out.write(0); out.write(1);
        out.write(nal, 0, nal.length);
    }

    /**
     * Skips the one-byte NAL header and removes emulation prevention. After two zero bytes, a 0x03
     * is dropped and must be followed by a byte of 0 to 3, so it cannot be the last byte, while a
     * raw 0, 1 or 2 at that point fails. For example 00 00 03 01 yields 00 00 01.
     */
    private static Bits rbsp(byte[] nal) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int zeros = 0;
        for (int i = 1; i < nal.length; i++) {
            int value = nal[i] & 0xff;
            if (zeros >= 2) {
                if (value == 3) {
                    check(i + 1 < nal.length && (nal[i + 1] & 0xff) <= 3,
                        "invalid emulation-prevention byte");
                    zeros = 0;
                    continue;
                }
                check(value > 2, "unescaped RBSP byte sequence");
            }
            body.write(value);
            if (value == 0) zeros++;
            else zeros = 0;
        }
        return new Bits(body.toByteArray());
    }

    /**
     * Reads the SPS field by field. Skipped fields are still consumed so later offsets stay
     * aligned, and each ue read carries a bound so oversized values fail at once.
     */
    private static void readSps(byte[] nal, State s) {
        Bits b = rbsp(nal);
        s.profile = b.u(8);
        s.constraints = b.u(8);
        s.level = b.u(8);
        // The two low bits of the constraint byte are reserved and must be zero.
        check((s.constraints & 3) == 0, "reserved SPS constraint bits");
        check(s.profile == 66 || s.profile == 77 || s.profile == 88
            || extendedProfile(s.profile), "unknown SPS profile syntax");
        s.spsId = b.ue(31, "SPS id");
        // Non-extended profiles carry no chroma or depth syntax, so 4:2:0 at 8 bits is assumed for
        // them.
        s.chroma = 1; s.chromaDepth = 8; s.lumaDepth = 8;
        if (extendedProfile(s.profile)) {
            s.chroma = b.ue(3, "chroma_format_idc");
            // separate_colour_plane_flag exists only for chroma format 3 (4:4:4).
            if (s.chroma == 3) s.separate = b.bit();
            s.lumaDepth = b.ue(6, "luma bit depth") + 8;
            s.chromaDepth = b.ue(6, "chroma bit depth") + 8;
            // qpprime_y_zero_transform_bypass_flag is consumed but not kept.
            b.bit();
            if (b.bit()) {
                // Eight lists, or twelve for 4:4:4; the first six are 4x4 lists with 16 entries
                // and the rest are 8x8 lists with 64.
                for (int i = 0, count = s.chroma == 3 ? 12 : 8; i < count; i++)
                    if (b.bit()) scalingList(b, i < 6 ? 16 : 64);
            }
        }
        b.ue(12, "log2_max_frame_num_minus4");
        s.poc = b.ue(2, "pic_order_cnt_type");
        // POC type 0 carries an LSB length, type 1 carries two offsets and a cycle of up to 255
        // signed values, and type 2 carries nothing.
        if (s.poc == 0) b.ue(12, "log2_max_pic_order_cnt_lsb_minus4");
        else if (s.poc == 1) {
            b.bit(); b.se(); b.se();
            int cycle = b.ue(255, "POC cycle");
            for (int i = 0; i < cycle; i++) b.se();
        }
        s.refs = b.ue(16, "max_num_ref_frames");
        // Bit position of gaps_in_frame_num_value_allowed_flag, saved so restrictGaps can locate
        // it.
        s.gapsBit = b.position;
        s.gaps = b.bit();
        // Sizes are coded as minus one in macroblocks; the height is in map units and is doubled
        // below when field coding is used.
        int mbW = b.ue(1023, "picture width") + 1;
        int mbH = b.ue(1023, "picture height") + 1;
        s.frameOnly = b.bit();
        // mb_adaptive_frame_field_flag is present only without frame_mbs_only; the next bit is
        // direct_8x8_inference_flag.
        if (!s.frameOnly) b.bit();
        b.bit();
        boolean crop = b.bit();
        int cropL = 0, cropR = 0, cropT = 0, cropB = 0;
        if (crop) {
            cropL = b.ue(16384, "crop left"); cropR = b.ue(16384, "crop right");
            cropT = b.ue(16384, "crop top"); cropB = b.ue(16384, "crop bottom");
        }
        // Crop offsets are counted in chroma-dependent units. For example 1920x1080 progressive
        // 4:2:0 has 120x68 macroblocks, so coded 1920x1088, and crop bottom 4 times unit 2 removes
        // 8 rows to leave 1080.
        int chromaMode = s.separate ? 0 : s.chroma;
        int cropUnitX = chromaMode == 1 || chromaMode == 2 ? 2 : 1;
        int cropUnitY = (chromaMode == 1 ? 2 : 1) * (s.frameOnly ? 1 : 2);
        s.codedWidth = mbW * 16;
        s.codedHeight = mbH * 16 * (s.frameOnly ? 1 : 2);
        s.left = cropL * cropUnitX; s.right = cropR * cropUnitX;
        s.top = cropT * cropUnitY; s.bottom = cropB * cropUnitY;
        s.width = s.codedWidth - s.left - s.right;
        s.height = s.codedHeight - s.top - s.bottom;
        // Crops that add up to the coded size or more fail.
        check(s.width > 0 && s.height > 0, "crop removes complete picture");
        s.vui = b.bit();
        if (s.vui) readVui(b, s);
        // The SPS must end with exact RBSP trailing bits.
        b.trailing();
    }

    /**
     * Decodes one scaling list only to consume its bits. Each delta lies in -128..127 and is added
     * modulo 256; once the next scale reaches 0, no further deltas are read and the remaining
     * entries repeat the last value.
     */
    private static void scalingList(Bits b, int size) {
        int last = 8, next = 8;
        for (int i = 0; i < size; i++) {
            if (next != 0) {
                int delta = b.se();
                check(delta >= -128 && delta <= 127, "scaling delta outside bound");
                next = (last + delta + 256) % 256;
            }
            last = next == 0 ? last : next;
        }
    }

    /**
     * Consumes the VUI, keeping aspect ratio, colour description, timing and bitstream restriction
     * fields and skipping the rest.
     */
    private static void readVui(Bits b, State s) {
        if (b.bit()) {
            int idc = b.u(8);
            int[][] table = {{0,0},{1,1},{12,11},{10,11},{16,11},{40,33},
                {24,11},{20,11},{32,11},{80,33},{18,11},{15,11},{64,33},
                {160,99},{4,3},{3,2},{2,1}};
            // Index 255 is the extended SAR, with explicit 16-bit width and height, neither of
            // which may be zero; other indices are looked up in the table, and index 0 gives 0:0.
            if (idc == 255) {
                s.sarWidth = b.u(16); s.sarHeight = b.u(16);
                check(s.sarWidth > 0 && s.sarHeight > 0, "zero SAR");
            } else {
                check(idc < table.length, "reserved aspect ratio");
                s.sarWidth = table[idc][0]; s.sarHeight = table[idc][1];
            }
        }
        // overscan_info_present_flag, followed by overscan_appropriate_flag only when it is set.
        if (b.bit()) b.bit();
        s.videoSignal = b.bit();
        if (s.videoSignal) {
            // video_format values above 5 are reserved.
            int format = b.u(3);
            check(format <= 5, "reserved video format");
            // fullRange stays -1 when video signal info is absent, so later code can tell absent
            // apart from limited (0).
            s.fullRange = b.bit() ? 1 : 0;
            s.description = b.bit();
            if (s.description) {
                // These stay -1 when there is no colour description.
                s.primaries = b.u(8); s.transfer = b.u(8); s.matrix = b.u(8);
            }
        }
        // Chroma sample location fields, each bounded to 0..5.
        if (b.bit()) { b.ue(5, "chroma sample top"); b.ue(5, "chroma sample bottom"); }
        s.timing = b.bit();
        if (s.timing) {
            // Read as 32-bit unsigned values into longs because they may exceed an int.
            s.tick = b.ul(32); s.scale = b.ul(32);
            check(s.tick > 0 && s.scale > 0, "zero VUI timing");
            s.fixedRate = b.bit();
        }
        // NAL and VCL HRD parameters share one syntax; low_delay_hrd_flag follows only if either
        // is present, and pic_struct_present_flag comes next.
        boolean nal = b.bit();
        if (nal) readHrd(b);
        boolean vcl = b.bit();
        if (vcl) readHrd(b);
        if (nal || vcl) b.bit();
        b.bit();
        s.restriction = b.bit();
        if (s.restriction) {
            // motion_vectors_over_pic_boundaries_flag, followed by four bounded limits that are
            // only consumed.
            b.bit(); b.ue(16, "max bytes denominator");
            b.ue(16, "max bits denominator");
            b.ue(16, "max horizontal motion length");
            b.ue(16, "max vertical motion length");
            s.reorder = b.ue(16, "max reorder frames");
            s.dpb = b.ue(16, "max decoder buffering");
            // Rejects a restriction whose reorder depth or reference count exceeds the declared
            // DPB size.
            check(s.reorder <= s.dpb && s.refs <= s.dpb, "inconsistent DPB restriction");
        }
    }

    /**
     * Consumes hrd_parameters: the CPB count, two 4-bit scales, a bit rate, size and CBR flag per
     * CPB, then four 5-bit length and delay fields.
     */
    private static void readHrd(Bits b) {
        int count = b.ue(31, "HRD CPB count") + 1;
        b.u(4); b.u(4);
        for (int i = 0; i < count; i++) {
            b.ue(Integer.MAX_VALUE, "HRD bitrate"); b.ue(Integer.MAX_VALUE, "HRD size");
            b.bit();
        }
        b.u(5); b.u(5); b.u(5); b.u(5);
    }

    /**
     * Reads the PPS, keeping the tool flags that admission checks.
     */
    private static void readPps(byte[] nal, State s) {
        Bits b = rbsp(nal);
        s.ppsId = b.ue(255, "PPS id");
        // The PPS must refer to the single SPS already read.
        check(b.ue(31, "PPS SPS id") == s.spsId, "PPS references absent SPS");
        // entropy_coding_mode_flag, which marks CABAC; the next bit is
        // bottom_field_pic_order_in_frame_present_flag.
        s.cabac = b.bit();
        b.bit();
        s.sliceGroups = b.ue(7, "slice groups") + 1;
        // Slice group map syntax is consumed according to the map type; type 1 carries no extra
        // fields.
        if (s.sliceGroups > 1) {
            int map = b.ue(6, "slice group map type");
            if (map == 0) {
                for (int i = 0; i < s.sliceGroups; i++) b.ue(1048575, "run length");
            } else if (map == 2) {
                for (int i = 0; i < s.sliceGroups - 1; i++) {
                    b.ue(1048575, "top left"); b.ue(1048575, "bottom right");
                }
            } else if (map >= 3 && map <= 5) {
                b.bit(); b.ue(1048575, "slice change rate");
            } else if (map == 6) {
                int count = b.ue(1048575, "slice map units") + 1;
                // Each map unit id takes ceil(log2(groups)) bits, so 3 groups give 2 bits; the
                // count is checked against the remaining bits before the loop, so a huge count
                // fails at once.
                int bits = 32 - Integer.numberOfLeadingZeros(s.sliceGroups - 1);
                check(count <= b.left() / bits, "truncated slice map");
                for (int i = 0; i < count; i++)
                    check(b.u(bits) < s.sliceGroups, "invalid slice group id");
            }
        }
        // Stored as counts, the coded minus-one value plus one.
        s.defaultRefL0 = b.ue(31, "default ref L0") + 1;
        s.defaultRefL1 = b.ue(31, "default ref L1") + 1;
        s.weightedPrediction = b.bit();
        int bipred = b.u(2);
        check(bipred <= 2, "reserved weighted bipred");
        // Either weighted P prediction or a non-zero bipred idc marks weighted prediction.
        s.weightedPrediction |= bipred != 0;
        int qp = b.se(), cb = b.se(), cr = b.se();
        // The lower limit for pic_init_qp_minus26 widens by six for each extra luma bit, giving
        // -26 at 8 bits and -38 at 10.
        check(qp >= -26 - (s.lumaDepth - 8) * 6 && qp <= 25
            && cb >= -26 && cb <= 25 && cr >= -12 && cr <= 12,
            "PPS QP outside bound");
        // Deblocking control, constrained intra and redundant picture count flags.
        b.bit(); b.bit(); b.bit();
        // The optional PPS extension is present only when more RBSP data comes before the stop
        // bit.
        if (b.more()) {
            s.transform8 = b.bit();
            s.ppsScalingMatrix = b.bit();
            if (s.ppsScalingMatrix) {
                // Six 4x4 lists, plus 8x8 lists only when transform_8x8 is set: two of them, or
                // six for 4:4:4.
                for (int i = 0, count = 6 + (s.chroma == 3 ? 6 : 2)
                    * (s.transform8 ? 1 : 0); i < count; i++) {
                    if (b.bit()) scalingList(b, i < 6 ? 16 : 64);
                }
            }
            int cr2 = b.se();
            check(cr2 >= -12 && cr2 <= 12, "second chroma QP outside bound");
        }
        b.trailing();
    }

    /**
     * Merges the SPS colour fields with the caller's output colour codes and returns a rejection
     * reason or null, filling the resolved fields, the color fields and colorSource in State; 0 in
     * OutputColor means unspecified.
     */
    private static String resolveColor(State s, OutputColor output) {
        if (output.standard != 0 && output.standard != 1 && output.standard != 2
                && output.standard != 4) return "unsupported output color standard";
        if (output.transfer != 0 && output.transfer != 3)
            return "unsupported output color transfer";
        if (output.range != 0 && output.range != 1 && output.range != 2)
            return "unsupported output color range";
        // Matrix 1 stays 1, and 5 or 6 collapse to 6; primaries 1, 5 and 6 are kept; anything else
        // becomes -1. An absent value (-1) or code 2 in the SPS is tolerated as unspecified, while
        // any other value rejects.
        int spsMatrix = s.matrix == 1 ? 1
            : s.matrix == 5 || s.matrix == 6 ? 6 : -1;
        int spsPrimaries = s.primaries == 1 || s.primaries == 5 || s.primaries == 6
            ? s.primaries : -1;
        if (s.matrix != -1 && s.matrix != 2 && spsMatrix < 0)
            return "unsupported SPS matrix";
        if (s.primaries != -1 && s.primaries != 2 && spsPrimaries < 0)
            return "unsupported SPS primaries";
        // Transfer codes 1 and 6 both resolve to 6.
        int spsTransfer = s.transfer == 1 || s.transfer == 6 ? 6 : -1;
        if (s.transfer != -1 && s.transfer != 2 && spsTransfer < 0)
            return "unsupported SPS transfer";
        // The output standard maps to primaries and matrix as 1 to (1,1), 2 to (5,6) and 4 to
        // (6,6); 0 gives neither.
        int outputPrimaries = output.standard == 1 ? 1
            : output.standard == 2 ? 5 : output.standard == 4 ? 6 : -1;
        int outputMatrix = output.standard == 1 ? 1
            : output.standard == 2 || output.standard == 4 ? 6 : -1;
        // A conflict arises only when both sides supply a value and the values differ.
        if (spsPrimaries >= 0 && outputPrimaries >= 0
                && spsPrimaries != outputPrimaries)
            return "SPS/output color primaries conflict";
        if (spsMatrix >= 0 && outputMatrix >= 0 && spsMatrix != outputMatrix)
            return "SPS/output color matrix conflict";
        // Converts the SPS full-range flag into output range terms: absent gives 0, full gives 1
        // and limited gives 2.
        int matrixRange = s.fullRange < 0 ? 0 : s.fullRange == 1 ? 1 : 2;
        if (output.range != 0 && matrixRange != 0 && output.range != matrixRange)
            return "SPS/output color range conflict";
        // SPS values win and the output values fill the gaps; output transfer 3 becomes resolved
        // transfer 6, which maps back to colorTransfer 3.
        s.resolvedPrimaries = spsPrimaries >= 0 ? spsPrimaries : outputPrimaries;
        s.resolvedMatrix = spsMatrix >= 0 ? spsMatrix : outputMatrix;
        s.resolvedTransfer = spsTransfer >= 0 ? spsTransfer
            : output.transfer == 3 ? 6 : -1;
        // Only the three pairs in standardPair give a non-zero standard, so a known
        // primaries/matrix pair outside them is rejected.
        s.colorStandard = standardPair(s.resolvedPrimaries, s.resolvedMatrix);
        s.colorTransfer = s.resolvedTransfer == 6 ? 3 : 0;
        s.colorRange = output.range != 0 ? output.range : matrixRange;
        if (s.resolvedPrimaries >= 0 && s.resolvedMatrix >= 0
                && s.colorStandard == 0)
            return "unsupported SPS primaries/matrix combination";
        // All three output codes must end up known. For example SPS primaries 1, matrix 1,
        // transfer 1 and limited range, with output all 0, resolves to standard 1, transfer 3,
        // range 2 and source "sps"; the same SPS with transfer 2 and output transfer 0 is rejected
        // as unknown.
        if (s.colorStandard == 0 || s.colorTransfer == 0 || s.colorRange == 0)
            return "color metadata unknown";
        // Records whether the values came from the SPS alone, from the output hints alone, or from
        // both.
        s.colorSource = output.standard == 0 && output.transfer == 0 && output.range == 0
            ? "sps"
            : spsPrimaries < 0 && spsMatrix < 0 && spsTransfer < 0
                && matrixRange == 0
                ? "encoder-output-format" : "sps+encoder-output-format";
        return null;
    }

    /**
     * Checks run in a fixed order and the first failure's text is returned, so the reason always
     * names the earliest unmet rule.
     */
    private static String admissionRejection(State s, boolean strict) {
        if (s.profile != 66) return "native admission requires Baseline profile";
        if (s.chroma != 1 || s.separate || s.lumaDepth != 8 || s.chromaDepth != 8)
            return "native admission requires 8-bit 4:2:0";
        // Also caps the default reference index counts at 16.
        if (!s.frameOnly || s.gaps || s.cabac || s.sliceGroups != 1
                || s.transform8 || s.ppsScalingMatrix || s.weightedPrediction
                || s.defaultRefL0 > 16 || s.defaultRefL1 > 16)
            return "unsupported Baseline reference/picture tools";
        // The VUI must carry a bitstream restriction with zero reorder frames; passing this check
        // also means dpb was read for the level check.
        if (!s.restriction || s.reorder != 0) return "explicit zero-reorder restriction required";
        if (strict) {
            if (s.width != 1920 || s.height != 1080 || s.codedWidth != 1920
                    || s.codedHeight != 1088)
                return "strict1080 requires exact visible1920x1080/coded1920x1088";
        } else {
            // Non-strict bounds accept either orientation up to 1280x720: long side at most 1280,
            // short side at most 720, area at most 921600, even dimensions and at least 32. So
            // 720x1280 passes and 1920x1080 fails.
            if (s.width < 32 || s.height < 32 || (s.width & 1) != 0
                    || (s.height & 1) != 0 || Math.max(s.width, s.height) > 1280
                    || Math.min(s.width, s.height) > 720
                    || (long) s.width * s.height > 921600)
                return "native geometry outside verified bound";
            // The coded size must meet the same bounds; 1280x720 passes because 720 is a multiple
            // of 16, so no padding rows are added.
            if (Math.max(s.codedWidth, s.codedHeight) > 1280
                    || Math.min(s.codedWidth, s.codedHeight) > 720
                    || (long) s.codedWidth * s.codedHeight > 921600)
                return "native coded geometry outside verified bound";
        }
        // A sarWidth of 0 means no aspect ratio or an unspecified one and is allowed; otherwise
        // only 1:1 is admitted.
        if (s.sarWidth > 0 && s.sarWidth != s.sarHeight)
            return "non-square sample aspect ratio not admitted";
        // 0x10 is constraint_set3_flag, which turns level 11 into level 1b.
        long[] limits = levelLimits(s.level, (s.constraints & 0x10) != 0);
        if (limits == null) return "unknown AVC level";
        // Macroblocks per frame come from the coded size and are always at least 1, because sizes
        // are coded as minus one.
        long mbs = (long) (s.codedWidth / 16) * (s.codedHeight / 16);
        // Reference and DPB counts are capped at 16 and at the level's DPB macroblocks divided by
        // the frame size; at level 31 and 1280x720 that is 18000 / 3600 = 5 frames.
        if (mbs > limits[0] || s.refs > Math.min(16, limits[1] / mbs)
                || s.dpb > Math.min(16, limits[1] / mbs))
            return "SPS picture/DPB exceeds declared level";
        // Fixed-rate timing must stay at or below 60 fps and within the level's macroblock rate;
        // at level 31, 3600 macroblocks at 30 fps gives exactly 108000 and passes, while 60 fps
        // fails.
        if (s.timing && s.fixedRate
                && (s.scale / (2.0 * s.tick) > 60
                || mbs * s.scale / (2.0 * s.tick) > limits[2]))
            return "SPS timing outside verified fps/level bound";
        return null;
    }

    /** Returns {max frame macroblocks, max DPB macroblocks, max macroblocks per second}. */
    private static long[] levelLimits(int level, boolean set3) {
        // level_idc is ten times the level number; levels 13 and 20 share limits, as do 40 and 41,
        // and unknown values return null.
        switch (level) {
            case 10: return new long[]{99, 396, 1485};
            case 11: return set3 ? new long[]{99, 396, 1485} : new long[]{396, 900, 3000};
            case 12: return new long[]{396, 2376, 6000};
            case 13:
            case 20: return new long[]{396, 2376, 11880};
            case 21: return new long[]{792, 4752, 19800};
            case 22: return new long[]{1620, 8100, 20250};
            case 30: return new long[]{1620, 8100, 40500};
            case 31: return new long[]{3600, 18000, 108000};
            case 32: return new long[]{5120, 20480, 216000};
            case 40:
            case 41: return new long[]{8192, 32768, 245760};
            case 42: return new long[]{8704, 34816, 522240};
            case 50: return new long[]{22080, 110400, 589824};
            case 51: return new long[]{36864, 184320, 983040};
            case 52: return new long[]{36864, 184320, 2073600};
            case 60: return new long[]{139264, 696320, 4177920};
            case 61: return new long[]{139264, 696320, 8355840};
            case 62: return new long[]{139264, 696320, 16711680};
            default: return null;
        }
    }

    /**
     * Single failure point; every parse rule throws an IllegalArgumentException whose message
     * becomes the result reason.
     */
    private static void check(boolean condition, String reason) {
        if (!condition) throw invalid(reason);
    }

    private static IllegalArgumentException invalid(String reason) {
        return new IllegalArgumentException(reason);
    }

    /**
     * Colour codes reported by the caller's output format; 0 in any field means unknown and leaves
     * the choice to the SPS.
     */
    public static final class OutputColor {
        public static final OutputColor UNKNOWN = new OutputColor(0, 0, 0);
        public final int standard;
        public final int transfer;
        public final int range;
        public OutputColor(int standard, int transfer, int range) {
            this.standard = standard;
            this.transfer = transfer;
            this.range = range;
        }
    }

    /**
     * Profiles whose SPS carries chroma_format_idc, the bit depths and the scaling matrix flag;
     * readSps and readAvcc both branch on this.
     */
    private static boolean extendedProfile(int profile) {
        return profile == 44 || profile == 83 || profile == 86 || profile == 100
            || profile == 110 || profile == 118 || profile == 122 || profile == 128
            || profile == 244 || profile == 134 || profile == 135
            || profile == 138 || profile == 139;
    }

    /**
     * Maps resolved primaries and matrix to an output standard code; any other pair gives 0.
     */
    private static int standardPair(int primaries, int matrix) {
        if (primaries == 1 && matrix == 1) return 1;
        if (primaries == 5 && matrix == 6) return 2;
        if (primaries == 6 && matrix == 6) return 4;
        return 0;
    }

    /**
     * Mutable scratch filled in turn by readAvcc, readSps, readVui, readPps and resolveColor. -1
     * marks fields absent from the stream, and avccProfile or avccChroma at -1 means no avcC
     * header or extension was seen.
     */
    private static final class State {
        int profile; int constraints; int level; int spsId = -1; int ppsId = -1;
        int chroma; int lumaDepth; int chromaDepth; int codedWidth; int codedHeight;
        int width; int height; int left; int right; int top; int bottom;
        boolean frameOnly; boolean separate; boolean gaps; int gapsBit = -1;
        int refs; int poc; boolean vui; boolean videoSignal; boolean description;
        int fullRange = -1; int primaries = -1; int transfer = -1; int matrix = -1;
        boolean restriction; int reorder = -1; int dpb = -1; boolean timing;
        boolean fixedRate; long tick; long scale; int sarWidth; int sarHeight;
        int colorStandard; int colorTransfer; int colorRange;
        int resolvedPrimaries = -1; int resolvedMatrix = -1; int resolvedTransfer = -1;
        String colorSource = "unknown"; int lengthSize; byte[] normalized = new byte[0];
        boolean cabac; int sliceGroups; int defaultRefL0; int defaultRefL1;
        boolean transform8; boolean ppsScalingMatrix; boolean weightedPrediction;
        int avccProfile = -1; int avccCompatibility; int avccLevel; int avccChroma = -1;
        int avccLuma; int avccChromaDepth;
    }

    /**
     * Byte reader over an avcC record; every read checks the remaining length, so truncation fails
     * as a parse error.
     */
    private static final class Cursor {
        final byte[] data; int position;
        Cursor(byte[] data) { this.data = data; }
        int left() { return data.length - position; }
        int u8() { check(left() > 0, "truncated avcC"); return data[position++] & 0xff; }
        /**
         * Big-endian: the high byte is read first.
         */
        int u16() { return u8() << 8 | u8(); }
        byte[] bytes(int length) {
            // Zero-length NALs are refused along with truncated ones.
            check(length > 0 && length <= left(), "truncated avcC NAL");
            byte[] out = Arrays.copyOfRange(data, position, position + length);
            position += length;
            return out;
        }
    }

    /**
     * Bit reader over an unescaped RBSP, reading from the most significant bit first.
     */
    private static final class Bits {
        final byte[] data; int position;
        Bits(byte[] data) { this.data = data; }
        int left() { return data.length * 8 - position; }
        boolean bit() { return u(1) != 0; }
        int u(int count) {
            // Limited to 31 bits so the result fits a non-negative int; ul covers the 32-bit case.
            check(count >= 0 && count <= 31 && left() >= count, "truncated RBSP");
            int value = 0;
            for (int i = 0; i < count; i++) {
                int bit = (data[position / 8] >> (7 - position % 8)) & 1;
                position++; value = value << 1 | bit;
            }
            return value;
        }
        long ul(int count) {
            check(count >= 0 && count <= 32 && left() >= count, "truncated RBSP");
            long value = 0;
            for (int i = 0; i < count; i++) value = value << 1 | (bit() ? 1 : 0);
            return value;
        }
        /**
         * Counts leading zeros, at most 30, then reads that many bits and computes value = 2^zeros
         * - 1 + suffix; for example 00101 gives zeros 2 and suffix 1, so the value is 4. The label
         * names the field in the bound error.
         */
        int ue(int maximum, String label) {
            int zeros = 0;
            while (!bit()) {
                zeros++;
                check(zeros <= 30, "Exp-Golomb outside bound");
            }
            long value = (1L << zeros) - 1L + ul(zeros);
            check(value <= maximum, label + " outside bound");
            return (int) value;
        }
        /**
         * Maps ue codes 1, 2, 3 and 4 to +1, -1, +2 and -2, with 0 staying 0.
         */
        int se() {
            int ue = ue(Integer.MAX_VALUE, "signed Exp-Golomb");
            int magnitude = (ue + 1) / 2;
            return (ue & 1) == 0 ? -magnitude : magnitude;
        }
        /**
         * Tells whether RBSP data remains before the stop bit: a 0 next means more data, and a 1
         * means more only if another 1 follows; the position is always restored.
         */
        boolean more() {
            if (left() == 0) return false;
            int saved = position;
            if (!bit()) {
                position = saved;
                return true;
            }
            while (left() > 0) {
                if (bit()) {
                    position = saved;
                    return true;
                }
            }
            position = saved;
            return false;
        }
        /**
         * Requires the stop bit, then zero padding up to the byte boundary, and nothing after it.
         */
        void trailing() {
            check(bit(), "missing rbsp_stop_one_bit");
            while (position % 8 != 0) check(!bit(), "invalid RBSP padding");
            check(left() == 0, "trailing RBSP data");
        }
    }
}

/*
 * Checks and normalizes H.264 samples before they reach a native decoder. Construction requires
 * the JSON config to rebuild into the same CSD, colour fields and NAL length size as an already
 * admitted stream description, and keeps its one SPS and PPS for later comparison. prepare splits
 * a sample into NAL units, either length-prefixed or Annex B, matches in-band parameter sets
 * against the kept copies, and reads the start of each slice header to check slice order, slice
 * type and PPS id. It returns Annex B bytes, with the CSD in front of IDR samples. Every field is
 * final and prepare changes no instance state.
 */
package com.evvevel.app;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class NativeAvcAccessUnit {
  /**
   * MAX_NALS caps the NAL count per sample in add; MAX_BYTES bounds both the input sample and the
   * normalized output including CSD.
   */
  private static final int MAX_NALS = 4096, MAX_BYTES = 4 * 1024 * 1024;

  public final AvcStreamInfo info;       /* restricted when local-strict1080 */
  public final String localRestriction;  /* "none" or a local restriction label */

  /**
   * Annex B parameter sets written before every IDR output; on the strict path these come from the
   * local copy.
   */
  private final byte[] csd;
  private final byte[] sps, pps;
  /**
   * Non-null only through the private constructor; prepare then writes it in place of every
   * in-band SPS.
   */
  private final byte[] strictSps;        /* gaps_in_frame_num zero copy */
  /**
   * Zero means Annex B input; 1, 2 or 4 is the byte width of each big-endian NAL length prefix.
   */
  private final int lengthSize;

  public NativeAvcAccessUnit(JSONObject config, AvcStreamInfo admitted) {
    check(admitted != null && admitted.nativeEligible,
        "configuration not admitted for native decoding");
    // A config changed after admission fails here, because its rebuilt CSD, colour fields or
    // length size no longer match.
    AvcStreamInfo rebuilt = AvcStreamInfo.fromConfig(config);
    check(rebuilt.nativeEligible
        && Arrays.equals(rebuilt.csdAnnexB(), admitted.csdAnnexB())
        && rebuilt.colorStandard == admitted.colorStandard
        && rebuilt.colorTransfer == admitted.colorTransfer
        && rebuilt.colorRange == admitted.colorRange
        && rebuilt.nalLengthSize == admitted.nalLengthSize,
        "CONFIG differs from admitted configuration");
    this.info = admitted;
    this.localRestriction = "none";
    this.strictSps = null;
    csd = admitted.csdAnnexB();
    lengthSize = admitted.nalLengthSize;
    // The normalized CSD must split into exactly SPS (type 7) then PPS (type 8); these copies are
    // what in-band parameter sets are compared against.
    List<Nal> parameters = annexB(csd);
    check(parameters.size() == 2 && parameters.get(0).type() == 7
        && parameters.get(1).type() == 8, "normalized CSD lacks SPS/PPS");
    sps = parameters.get(0).copy();
    pps = parameters.get(1).copy();

    // The hint is optional; when present, "annexb" is accepted only with lengthSize 0 and "avcc"
    // only with a positive size.
    Object framing = config.opt("video_framing");
    if (framing != null && framing != JSONObject.NULL) {
      check(framing instanceof String, "invalid VIDEO framing hint");
      boolean annexB = lengthSize == 0 && "annexb".equals(framing);
      boolean avcc = lengthSize > 0 && "avcc".equals(framing);
      check(annexB || avcc, "VIDEO framing hint conflicts with CSD");
    }
  }

  public static NativeAvcAccessUnit createStrict1080(JSONObject config, AvcStreamInfo distributable) {
    check(false, "strict1080 is DEBUG-only");
    AvcStreamInfo local = AvcStreamInfo.strict1080LocalCopy(config, distributable);
    return new NativeAvcAccessUnit(config, distributable, local);
  }

  private NativeAvcAccessUnit(JSONObject config, AvcStreamInfo distributable,
      AvcStreamInfo strictLocal) {
    // info and csd come from the local copy, but sps and pps stay the distributable ones, so
    // in-band SPS are checked against the original before strictSps replaces them on output.
    this.info = strictLocal;
    this.csd = strictLocal.csdAnnexB();
    this.lengthSize = distributable.nalLengthSize;
    this.localRestriction = distributable.gapsInFrameNumAllowed
        ? "local-SPS-gaps-allowed-1-to-0"
        : "local-strict1080-gaps-already-zero";

    List<Nal> originalParameters = annexB(distributable.csdAnnexB());
    List<Nal> localParameters = annexB(csd);
    check(originalParameters.size() == 2 && localParameters.size() == 2
        && originalParameters.get(0).type() == 7 && originalParameters.get(1).type() == 8
        && localParameters.get(0).type() == 7 && localParameters.get(1).type() == 8,
        "normalized CSD lacks SPS/PPS");
    sps = originalParameters.get(0).copy();
    pps = originalParameters.get(1).copy();
    strictSps = localParameters.get(0).copy();
    // The local copy may differ only in its SPS.
    check(Arrays.equals(pps, localParameters.get(1).copy()),
        "local restriction changed PPS");

    Object framing = config.opt("video_framing");
    if (framing != null && framing != JSONObject.NULL) {
      check(framing instanceof String, "invalid VIDEO framing hint");
      boolean annexB = lengthSize == 0 && "annexb".equals(framing);
      boolean avcc = lengthSize > 0 && "avcc".equals(framing);
      check(annexB || avcc, "VIDEO framing hint conflicts with CSD");
    }
  }

  /**
   * Returns a new Annex B array for one sample; any failed check throws IllegalArgumentException.
   */
  public byte[] prepare(byte[] data, boolean keyframe, boolean startsDecoder) {
    check(data != null && data.length > 0 && data.length <= MAX_BYTES,
        "VIDEO size outside bound");
    List<Nal> nals = lengthSize > 0 ? lengthPrefixed(data, lengthSize) : annexB(data);
    if (lengthSize == 0) {
      /* Annex B input must not also parse as length-prefixed with 1/2/4 sizes. */
      for (int size : new int[]{1, 2, 4}) {
        // For example, data starting 00 00 00 01 read with size 4 gives a one-byte NAL, which add
        // rejects, so that size does not count as a valid parse.
        check(!validLengthPrefixed(data, size), "ambiguous Annex B/length-prefixed VIDEO");
      }
    }
    boolean idr = false, nonIdr = false;
    int vcl = 0, previousFirstMb = -1;
    for (Nal nal : nals) {
      int type = nal.type();
      if (type == 7) {
        check(Arrays.equals(sps, nal.copy()), "in-band SPS differs from admitted CSD");
      } else if (type == 8) {
        check(Arrays.equals(pps, nal.copy()), "in-band PPS differs from admitted CSD");
      } else if (type == 5 || type == 1) {
        vcl++;
        idr |= type == 5;
        nonIdr |= type == 1;
        // Reads first_mb_in_slice, slice_type and pic_parameter_set_id in that order, as ue(v)
        // values after the one-byte NAL header.
        SliceBits bits = new SliceBits(nal);
        int firstMb = bits.ue();
        // Counted in 16-pixel macroblocks: 1920x1088 gives 120 * 68 = 8160, so first_mb must be
        // below 8160.
        long totalMb = (long) (info.codedWidth / 16) * (info.codedHeight / 16);
        check(firstMb < totalMb, "slice first macroblock outside picture");
        // The first slice starts at macroblock 0 and later slices must strictly increase, so
        // repeated or reordered slices fail.
        check(vcl == 1 ? firstMb == 0 : firstMb > previousFirstMb,
            "VCL slices must start at zero and increase strictly");
        previousFirstMb = firstMb;
        int sliceType = bits.ue();
        // Allowed values are P (0), I (2) and their 5 and 7 forms, which also mark every slice of
        // the picture as that type.
        check(sliceType == 0 || sliceType == 2 || sliceType == 5 || sliceType == 7,
            "unsupported non-Baseline slice type");
        if (type == 5) {
          check((nal.data[nal.start] & 0x60) != 0 && (sliceType == 2 || sliceType == 7),
              "invalid IDR slice header");
        }
        check(bits.ue() == info.ppsId, "slice references unknown PPS");
      } else if (type != 6 && type != 9 && type != 10
          && type != 11 && type != 12) {
        throw new IllegalArgumentException("unsupported VIDEO NAL type " + type);
      }
    }
    check(vcl > 0, "VIDEO has no VCL picture");
    check(!(idr && nonIdr), "mixed IDR/non-IDR slices in one VIDEO");
    check(idr == keyframe, "keyframe flag disagrees with actual IDR NAL");
    check(!startsDecoder || idr, "new native decoder must start with IDR");

    // Whole input bytes are reused only for Annex B with no SPS swap; otherwise every NAL is
    // rewritten behind 00 00 00 01.
    boolean payloadCopy = lengthSize > 0 || strictSps != null;
    long payload = lengthSize == 0 && strictSps == null ? data.length : 0L;
    if (payloadCopy) {
      for (Nal nal : nals) {
        // For example, a length-prefixed IDR with NALs of 10 and 500 bytes and a 30-byte CSD gives
        // 4+10 + 4+500 + 30 = 548.
        payload += 4L + (strictSps != null && nal.type() == 7 ? strictSps.length : nal.length);
      }
    }
    payload += idr ? csd.length : 0;
    check(payload <= MAX_BYTES, "normalized VIDEO plus CSD exceeds4MiB");

    // The cast cannot lose bits because payload was just bounded by MAX_BYTES.
    ByteArrayOutputStream out = new ByteArrayOutputStream((int) payload);
    // The CSD goes first so the decoder gets SPS and PPS ahead of the IDR slices.
    if (idr) out.write(csd, 0, csd.length);
    if (payloadCopy) {
      for (Nal nal : nals) {
        out.write(0); out.write(0); out.write(0); out.write(1);
        if (strictSps != null && nal.type() == 7) {
          out.write(strictSps, 0, strictSps.length);
        } else {
          out.write(nal.data, nal.start, nal.length);
        }
      }
    } else {
      out.write(data, 0, data.length);
    }
    return out.toByteArray();
  }

  /**
   * Zero bytes are allowed before the first start code, and trailing zeros are trimmed from each
   * NAL; 00 00 01 67 AA 00 00 00 01 68 BB yields NALs 67 AA and 68 BB.
   */
  private static List<Nal> annexB(byte[] data) {
    int first = findPrefix(data, 0);
    check(first >= 0, "VIDEO lacks Annex B start code");
    for (int i = 0; i < first; i++) {
      check(data[i] == 0, "garbage before VIDEO start code");
    }
    List<Nal> out = new ArrayList<>();
    int p = first;
    while (p < data.length) {
      int s = p + prefix(data, p);
      int next = findPrefix(data, s);
      int e = next < 0 ? data.length : next;
      while (e > s && data[e - 1] == 0) e--;
      add(out, new Nal(data, s, e - s));
      p = next;
      if (next < 0) break;
    }
    return out;
  }

  /**
   * Any IllegalArgumentException from the parse, including from add, counts as not valid.
   */
  private static boolean validLengthPrefixed(byte[] data, int size) {
    try {
      lengthPrefixed(data, size);
      return true;
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }

  /**
   * Each NAL needs a nonzero length no larger than the bytes left; with size 2, 00 03 followed by
   * three bytes yields one 3-byte NAL.
   */
  private static List<Nal> lengthPrefixed(byte[] data, int size) {
    check(size == 1 || size == 2 || size == 4, "unknown AVCC length size");
    List<Nal> out = new ArrayList<>();
    int p = 0;
    while (p < data.length) {
      check(data.length - p >= size, "truncated AVCC NAL length");
      long n = 0;
      for (int i = 0; i < size; i++) n = (n << 8) | (data[p++] & 0xff);
      check(n > 0 && n <= data.length - p, "truncated AVCC NAL");
      add(out, new Nal(data, p, (int) n));
      p += (int) n;
    }
    check(!out.isEmpty(), "empty AVCC VIDEO");
    return out;
  }

  private static void add(List<Nal> out, Nal nal) {
    // Rejects NALs shorter than two bytes, the forbidden bit set, and types 0 or 24 to 31.
    check(out.size() < MAX_NALS && nal.length >= 2, "empty/truncated or excessive VIDEO NALs");
    check((nal.data[nal.start] & 0x80) == 0 && nal.type() >= 1 && nal.type() <= 23,
        "invalid VIDEO NAL header");
    out.add(nal);
  }

  private static int prefix(byte[] d, int p) {
    // The four-byte form is tested first so 00 00 00 01 is consumed as one start code.
    if (p + 4 <= d.length && d[p] == 0 && d[p + 1] == 0
        && d[p + 2] == 0 && d[p + 3] == 1) return 4;
    if (p + 3 <= d.length && d[p] == 0 && d[p + 1] == 0 && d[p + 2] == 1) return 3;
    return 0;
  }

  private static int findPrefix(byte[] d, int p) {
    // Returns -1 when no start code begins at or after p.
    for (int i = p; i + 3 <= d.length; i++) if (prefix(d, i) > 0) return i;
    return -1;
  }

  private static void check(boolean ok, String msg) {
    if (!ok) throw new IllegalArgumentException(msg);
  }

  /**
   * A view into the caller's array without copying; copy() makes separate bytes for comparison.
   */
  private static final class Nal {
    final byte[] data;
    final int start, length;
    Nal(byte[] data, int start, int length) {
      this.data = data; this.start = start; this.length = length;
    }
    int type() { return data[start] & 31; }
    byte[] copy() { return Arrays.copyOfRange(data, start, start + length); }
  }

  private static final class SliceBits {
    final Nal nal;
    int offset, bits, value, zeros;
    /**
     * Starts after the NAL header byte and reads bits most significant first.
     */
    SliceBits(Nal nal) { this.nal = nal; offset = nal.start + 1; }
    int bit() {
      if (bits == 0) {
        check(offset < nal.start + nal.length, "truncated slice identity");
        int raw = nal.data[offset++] & 255;
        // After two zero bytes, a 03 is dropped and the following byte must be at most 3; without
        // the 03, that byte must be above 2.
        if (zeros >= 2 && raw == 3) {
          check(offset < nal.start + nal.length && (nal.data[offset] & 255) <= 3,
              "invalid slice emulation prevention");
          raw = nal.data[offset++] & 255;
          zeros = 0;
        } else if (zeros >= 2) {
          check(raw > 2, "unescaped slice identity");
        }
        value = raw;
        zeros = raw == 0 ? zeros + 1 : 0;
        bits = 8;
      }
      return (value >> --bits) & 1;
    }
    /**
     * Exp-Golomb: for bits 00101 there are two leading zeros, then bits 01 give (4 - 1) + 1 = 4.
     */
    int ue() {
      int leading = 0;
      while (bit() == 0) {
        check(++leading <= 30, "slice identity outside bound");
      }
      long result = (1L << leading) - 1;
      for (int i = leading - 1; i >= 0; i--) result += (long) bit() << i;
      check(result <= Integer.MAX_VALUE, "slice identity overflow");
      return (int) result;
    }
  }
}

/*
 * Defines six fixed AVC targets: 3840x2160 and 2160x3840 at 18 fps, in three profiles at one level
 * code. It builds capability records for a codec by querying it, validating a target list, or
 * parsing a JSON declaration. Version 1 declarations cover only the two baseline targets and
 * version 2 covers all six, and parseHello prefers v2. Malformed input is reported as an unknown
 * Caps with a short reason rather than an exception. intersection, runtimeSupports and matchesSps
 * then combine encoder and decoder records and check a parsed stream against a chosen target.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Exact AVC capability targets and their declaration grammar. */
final class CommonAvcFormat {
    /**
     * Written as the "v" field; a declaration must carry exactly the version its parser expects.
     */
    static final int VERSION = 1;
    static final int VERSION_2 = 2;
    /**
     * Profile codes stored in Target and in JSON; matchesSps maps them to stream profile values
     * separately.
     */
    static final int BASELINE = 1;
    static final int MAIN = 2;
    static final int HIGH = 8;
    static final int LEVEL_51 = 0x8000;

    static final Target LANDSCAPE_4K18 = new Target(3840, 2160, 18, BASELINE, LEVEL_51);
    static final Target PORTRAIT_4K18 = new Target(2160, 3840, 18, BASELINE, LEVEL_51);
    static final Target MAIN_LANDSCAPE_4K18 = new Target(3840, 2160, 18, MAIN, LEVEL_51);
    static final Target MAIN_PORTRAIT_4K18 = new Target(2160, 3840, 18, MAIN, LEVEL_51);
    static final Target HIGH_LANDSCAPE_4K18 = new Target(3840, 2160, 18, HIGH, LEVEL_51);
    static final Target HIGH_PORTRAIT_4K18 = new Target(2160, 3840, 18, HIGH, LEVEL_51);
    /**
     * Baseline-only subset, used by v1 serialization and parsing.
     */
    private static final List<Target> LEGACY_TARGETS = Collections.unmodifiableList(
            Arrays.asList(LANDSCAPE_4K18, PORTRAIT_4K18));
    /**
     * This order sets the order of query, decoders and intersection results: High, then Main, then
     * Baseline.
     */
    private static final List<Target> TARGETS = Collections.unmodifiableList(Arrays.asList(
            HIGH_LANDSCAPE_4K18, HIGH_PORTRAIT_4K18,
            MAIN_LANDSCAPE_4K18, MAIN_PORTRAIT_4K18,
            LANDSCAPE_4K18, PORTRAIT_4K18));

    private CommonAvcFormat() {}

    /** One exact width/height/fps/profile/level tuple. */
    static final class Target {
        final int width;
        final int height;
        final int fps;
        final int profile;
        final int level;

        /**
         * Private, so only the six constants exist, and parseTarget hands back these same
         * instances.
         */
        private Target(int width, int height, int fps, int profile, int level) {
            this.width = width; this.height = height; this.fps = fps;
            this.profile = profile; this.level = level;
        }

        /**
         * parseTarget accepts only objects whose state is "advertised".
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("w", width).put("h", height).put("fps", fps)
                    .put("profile", profile).put("level", level).put("state", "advertised");
        }

        /**
         * Value equality lets contains match targets built elsewhere.
         */
        @Override public boolean equals(Object o) {
            if (!(o instanceof Target)) return false;
            Target t = (Target) o;
            return width == t.width && height == t.height && fps == t.fps &&
                    profile == t.profile && level == t.level;
        }

        @Override public int hashCode() {
            // Consistent with equals; int overflow here just wraps.
            return (((width * 31 + height) * 31 + fps) * 31 + profile) * 31 + level;
        }
    }

    interface ExactQuery { boolean supports(Target target); }

    /** Declared or queried capabilities of one codec. */
    static final class Caps {
        /**
         * A record with known false always has an empty codec and no targets.
         */
        final boolean known; final String codec; final String reason;
        final List<Target> targets; final long queryNs; final int version;
        final boolean complete; final List<String> codecCandidates;

        /**
         * Defaults to a complete query with no codec candidates.
         */
        private Caps(boolean known, String codec, String reason, List<Target> targets,
                     long queryNs, int version) {
            this(known, codec, reason, targets, queryNs, version, true, Collections.emptyList());
        }

        private Caps(boolean known, String codec, String reason, List<Target> targets,
                     long queryNs, int version, boolean complete, List<String> codecCandidates) {
            this.known = known; this.codec = codec; this.reason = reason;
            // Both lists are copied, so later changes to the caller's lists do not reach this
            // record.
            this.targets = Collections.unmodifiableList(new ArrayList<>(targets));
            this.queryNs = queryNs; this.version = version;
            this.complete = complete;
            this.codecCandidates = Collections.unmodifiableList(new ArrayList<>(codecCandidates));
        }

        /**
         * Unknown records and null targets support nothing.
         */
        boolean supports(Target target) {
            return known && target != null && targets.contains(target);
        }

        /**
         * Returns a copy with the new timestamp; negative values become 0.
         */
        Caps withQueryNs(long value) {
            return new Caps(known, codec, reason, targets, Math.max(0L, value), version,
                    complete, codecCandidates);
        }

        /**
         * Drops Main and High targets. For example, caps holding HIGH_LANDSCAPE_4K18 and
         * LANDSCAPE_4K18 list only LANDSCAPE_4K18 in v1.
         */
        JSONObject toJsonV1() throws JSONException {
            List<Target> legacy = new ArrayList<>();
            for (Target target : LEGACY_TARGETS) if (supports(target)) legacy.add(target);
            return serialize(VERSION, legacy);
        }

        /**
         * Writes every held target, tagged as version 2.
         */
        JSONObject toJsonV2() throws JSONException { return serialize(VERSION_2, targets); }

        /** Defaults to the v1 declaration. */
        JSONObject toJson() throws JSONException { return toJsonV1(); }

        /**
         * status is "ok" only for known records; query_ns carries the value set by withQueryNs, or
         * 0.
         */
        private JSONObject serialize(int version, List<Target> values) throws JSONException {
            JSONArray out = new JSONArray();
            for (Target target : values) out.put(target.toJson());
            JSONObject object = new JSONObject()
                .put("v", version).put("status", known ? "ok" : "unknown")
                .put("codec", codec).put("targets", out).put("reason", reason)
                .put("query_ns", queryNs);
            // Omitted when empty; the parser treats an absent list as empty.
            if (!codecCandidates.isEmpty()) {
                object.put("codec_candidates", new JSONArray(codecCandidates));
            }
            // The complete field is written only for a partial query.
            if (!complete) object.put("complete", false);
            return object;
        }
    }

    /**
     * Version 0 differs from both declared versions, so a failed v2 parse makes parseHello fall
     * back to v1.
     */
    static Caps unknown(String reason) {
        return new Caps(false, "", bounded(reason, 96), Collections.emptyList(), 0L, 0);
    }

    /** Evaluate every fixed tuple and retain only exact canonical support. */
    static Caps query(String codec, ExactQuery query) {
        // A missing query yields unknown rather than a known empty list.
        if (query == null) return unknown("missing-query");
        try {
            List<Target> values = new ArrayList<>();
            for (Target target : TARGETS) {
                if (query.supports(target)) values.add(target);
            }
            return advertised(codec, values);
        } catch (RuntimeException e) {
            // One throwing supports call voids the whole query, and the reason names only the
            // exception's simple class name.
            return unknown("query:" + e.getClass().getSimpleName());
        }
    }

    /** Validates a codec name and its distinct, known targets. */
    static Caps advertised(String codec, List<Target> values) {
        // The codec must be 1 to 128 characters, and there can be at most six targets.
        if (codec == null || codec.isEmpty() || codec.length() > 128 ||
                values == null || values.size() > TARGETS.size())
            return unknown("invalid-declaration");
        List<Target> safe = new ArrayList<>();
        for (Target value : values) {
            // One duplicate or non-canonical entry rejects the entire declaration, not just that
            // entry.
            if (!TARGETS.contains(value) || safe.contains(value)) return unknown("invalid-target");
            safe.add(value);
        }
        // Support is taken as stated, with queryNs 0 and version 2.
        return new Caps(true, codec, "advertised-not-measured", safe,
                0L, VERSION_2);
    }

    /** Union of the targets supported by any of the given decoder capabilities. */
    static Caps decoders(List<String> ordered, List<Caps> capabilities, boolean complete) {
        // Any null, empty or over-128-character name rejects the whole list.
        if (ordered == null || ordered.isEmpty()) return unknown("no-avc-decoder");
        for (String codec : ordered) {
            if (codec == null || codec.isEmpty() || codec.length() > 128) {
                return unknown("invalid-codec-candidate");
            }
        }
        // Runs through query so the union comes out in canonical order. A target is in it if any
        // of the given records supports it.
        Caps union = query("available-avc-decoders", target -> {
            for (Caps capability : capabilities) if (capability.supports(target)) return true;
            return false;
        });
        // The result is known even with an empty union. ordered becomes codecCandidates, which
        // runtimeSupports matches decoder names against, and complete picks the reason.
        return new Caps(true, union.codec,
                complete ? "advertised-not-measured" : "partial-query-not-measured",
                union.targets, 0L, VERSION_2, complete, ordered);
    }

    /** Targets supported by the encoder and by every decoder. */
    static List<Target> intersection(Caps encoder, List<Caps> decoders) {
        // An unknown encoder, or no decoders, gives an empty list.
        if (encoder == null || !encoder.known ||
                decoders == null || decoders.isEmpty()) return Collections.emptyList();
        List<Target> out = new ArrayList<>();
        for (Target target : TARGETS) {
            boolean supported = encoder.supports(target);
            for (Caps decoder : decoders) {
                // A null decoder entry makes every target unsupported.
                supported &= decoder != null && decoder.supports(target);
            }
            if (supported) out.add(target);
        }
        return Collections.unmodifiableList(out);
    }

    /** The decoder codec must match the encoder declaration and support the target. */
    static boolean runtimeSupports(Caps encoder, Caps decoder, Target target) {
        // The decoder name must equal the encoder codec or appear in its candidate list. When the
        // encoder record is partial, a target it lacks is still allowed if the decoder supports
        // it. For example, complete false, an encoder without HIGH_PORTRAIT_4K18 and a decoder
        // with it give true.
        return encoder != null && decoder != null && encoder.known && decoder.known &&
                (encoder.codec.equals(decoder.codec) ||
                 encoder.codecCandidates.contains(decoder.codec)) &&
                (encoder.supports(target) || !encoder.complete) &&
                decoder.supports(target);
    }

    /** Checks that the parsed stream parameters exactly match the target. */
    static boolean matchesSps(Target target, AvcStreamInfo stream) {
        // Only canonical targets and streams whose parse succeeded are checked.
        if (target == null || !TARGETS.contains(target) || stream == null || !stream.parsed) {
            return false;
        }
        // 66, 77 and 100 are the H.264 profile_idc values for Baseline, Main and High.
        int profile = target.profile == BASELINE ? 66 :
                target.profile == MAIN ? 77 :
                target.profile == HIGH ? 100 : -1;
        // level_idc 51 is level 5.1. Coded and visible size must both equal the target, so any
        // cropping fails, and the stream must be 4:2:0 (chroma_format_idc 1) with 8-bit luma and
        // chroma.
        return stream.profileIdc == profile && stream.levelIdc == 51 &&
                stream.codedWidth == target.width && stream.codedHeight == target.height &&
                stream.visibleWidth == target.width && stream.visibleHeight == target.height &&
                stream.chromaFormatIdc == 1 && stream.bitDepthLuma == 8 &&
                stream.bitDepthChroma == 8;
    }

    /** Optional positive geometry revision: 0 when absent, -1 when invalid. */
    static long revision(JSONObject payload) {
        // An absent field or a null payload means 0, not an error.
        if (payload == null || !payload.has("common_geometry_revision")) return 0L;
        try {
            Object field = payload.get("common_geometry_revision");
            // Only integral boxed types pass. A Double such as 3.0 or a numeric string gives -1,
            // as do zero and negatives.
            if (!(field instanceof Byte || field instanceof Short ||
                    field instanceof Integer || field instanceof Long)) return -1L;
            long value = ((Number) field).longValue();
            return value > 0L ? value : -1L;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /** Parses a v1 declaration. */
    static Caps parse(JSONObject o) { return parseV1(o); }

    /** Parses a v1 declaration against the legacy targets. */
    static Caps parseV1(JSONObject o) {
        // Only baseline targets are allowed; a Main or High entry makes the whole declaration
        // malformed.
        return parseDeclaration(o, VERSION, LEGACY_TARGETS);
    }

    /** Parses a v2 declaration against all targets. */
    static Caps parseV2(JSONObject o) {
        return parseDeclaration(o, VERSION_2, TARGETS);
    }

    /** Uses the v2 declaration when it parses as v2 and falls back to v1 otherwise. */
    static Caps parseHello(JSONObject hello) {
        if (hello == null) return unknown("missing-hello");
        // optJSONObject yields null when the key is missing or not an object, and parseV2(null)
        // returns a version-0 unknown.
        Caps v2 = parseV2(hello.optJSONObject("avc_caps_v2"));
        // A v2 block declaring status unknown keeps version 2 and is returned as is, without
        // consulting v1.
        if (v2.version == VERSION_2) return v2;
        return parseV1(hello.optJSONObject("avc_caps"));
    }

    private static Caps parseDeclaration(JSONObject o, int expectedVersion,
                                         List<Target> allowed) {
        try {
            // A missing or non-integer v throws and ends as malformed-declaration rather than this
            // reason.
            if (o == null || exactInt(o.get("v")) != expectedVersion)
                return unknown("missing-or-unknown-version");
            String status = o.getString("status");
            String codec = o.getString("codec");
            JSONArray in = o.getJSONArray("targets");
            // Only v2 may declare unknown, and then only with a codec of at most 128 characters
            // and no targets; the reason is cut to 96 characters.
            if (expectedVersion == VERSION_2 && "unknown".equals(status)) {
                if (codec.length() > 128 || in.length() != 0)
                    return unknown("malformed-unknown");
                return new Caps(false, "", bounded(
                        o.optString("reason", "declared-unknown"), 96),
                        Collections.emptyList(), 0L, expectedVersion);
            }
            // A v1 unknown status, and any status other than ok, lands here.
            if (!"ok".equals(status)) return unknown("missing-or-unknown-version");
            // The count is checked before any entry is parsed.
            if (in.length() > allowed.size()) return unknown("too-many-targets");
            List<Target> values = new ArrayList<>();
            for (int i = 0; i < in.length(); i++) {
                Target parsed = parseTarget(in.getJSONObject(i));
                // An entry outside the version's allowed set, or a repeated entry, makes the whole
                // declaration malformed.
                if (parsed == null || !allowed.contains(parsed) || values.contains(parsed)) {
                    return unknown("malformed-target");
                }
                values.add(parsed);
            }
            // advertised rechecks the codec name. If that check fails, its unknown result is
            // returned only after the candidate and completeness checks, so their reasons take
            // precedence.
            Caps base = advertised(codec, values);
            List<String> candidates = new ArrayList<>();
            if (o.has("codec_candidates")) {
                JSONArray raw = o.getJSONArray("codec_candidates");
                Set<String> names = new HashSet<>();
                for (int i = 0; i < raw.length(); i++) {
                    Object value = raw.get(i);
                    // Each candidate must be a distinct, non-empty string of at most 128
                    // characters; names.add returns false on a repeat.
                    if (!(value instanceof String) || ((String) value).isEmpty() ||
                            ((String) value).length() > 128 || !names.add((String) value)) {
                        return unknown("invalid-codec-candidate");
                    }
                    candidates.add((String) value);
                }
            }
            // Absent means complete; the string "false" is not a Boolean and is rejected.
            Object completeValue = o.has("complete") ? o.get("complete") : Boolean.TRUE;
            if (!(completeValue instanceof Boolean)) {
                return unknown("invalid-query-completeness");
            }
            // Rebuilt to carry the expected version, since advertised always stamps version 2.
            return base.known ? new Caps(true, base.codec, base.reason, base.targets,
                    0L, expectedVersion, (Boolean) completeValue, candidates) : base;
        } catch (Exception ignored) {
            // Missing keys, wrong JSON types and exactInt failures all end here.
            return unknown("malformed-declaration");
        }
    }

    /** Maps one advertised target object onto its canonical Target, or null. */
    static Target parseTarget(JSONObject item) {
        try {
            // Requires the state written by Target.toJson.
            if (item == null || !"advertised".equals(item.getString("state"))) return null;
            int width = exactInt(item.get("w"));
            int height = exactInt(item.get("h"));
            int fps = exactInt(item.get("fps"));
            int profile = exactInt(item.get("profile"));
            int level = exactInt(item.get("level"));
            // Returns the canonical instance from all six targets; version filtering happens in
            // the caller.
            for (Target target : TARGETS) {
                if (target.width == width && target.height == height && target.fps == fps &&
                        target.profile == profile && target.level == level) return target;
            }
        } catch (Exception ignored) {}
        // Also reached when no target matches, or when any field is missing or not an exact
        // integer.
        return null;
    }

    /**
     * Accepts only integral boxed types within int range, so 18.0 as a Double and 2147483648L both
     * throw.
     */
    static int exactInt(Object value) {
        if (!(value instanceof Byte) && !(value instanceof Short) &&
                !(value instanceof Integer) && !(value instanceof Long))
            throw new IllegalArgumentException("non-integer tuple");
        long v = ((Number) value).longValue();
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE)
            throw new IllegalArgumentException("integer overflow");
        return (int) v;
    }

    private static String bounded(String s, int max) {
        // Null becomes "unknown", and longer text is cut to max characters.
        if (s == null) return "unknown";
        return s.substring(0, Math.min(max, s.length()));
    }

    /** True only when all three identifiers are valid and equal to the expected ones. */
    static boolean current(long generation, long timestampNanos, int index,
                           long expectedGeneration, long expectedTimestamp,
                           int expectedIndex) {
        // A negative generation, a non-positive timestamp or an index outside 0..32767 fails even
        // when it equals the expected value. For example, index 40000 against an expected 40000
        // gives false.
        return generation >= 0L && generation == expectedGeneration &&
                timestampNanos > 0L && timestampNanos == expectedTimestamp &&
                index >= 0 && index <= 0x7fff && index == expectedIndex;
    }
}

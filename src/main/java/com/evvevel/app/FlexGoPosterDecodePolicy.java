package com.evvevel.app;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/** Platform-free decisions for the FlexGO poster decoder. */
final class FlexGoPosterDecodePolicy {
    static final int MAX_INPUTS = 120;
    static final int MAX_OUTPUTS = 60;

    interface Convert<F, B> { B convert(F frame) throws Exception; }

    /** Inspection result: the bitmap when READY, its PTS and the terminal state. */
    static final class Candidate<B> {
        final B bitmap; final long ptsUs; final String state;
        Candidate(B bitmap, long ptsUs, String state) {
            this.bitmap = bitmap; this.ptsUs = ptsUs; this.state = state;
        }
    }

    /**
     * Converts and inspects {@code frame} while {@code active} holds and {@code clockUs} is before
     * {@code deadlineUs}; this method always closes {@code frame}. Lifecycle and deadline are checked
     * before and after conversion and after inspection. Any converted result that is not returned
     * is passed to {@code release}.
     */
    static <F extends AutoCloseable, B> Candidate<B> inspect(F frame, long ptsUs,
                                                             long deadlineUs,
                                                             LongSupplier clockUs,
                                                             BooleanSupplier active,
                                                             Convert<F, B> convert,
                                                             Predicate<B> usable,
                                                             Consumer<B> release) throws Exception {
        B bitmap = null;
        Throwable failure = null;
        // A null or unusable conversion result ends as UNAVAILABLE.
        String terminal = "UNAVAILABLE";
        try {
            // These checks repeat after each step because conversion and the usable test can run
            // while the lifecycle or clock moves on.
            if (!active.getAsBoolean()) terminal = "CANCELLED";
            else if (clockUs.getAsLong() >= deadlineUs) terminal = "TIMEOUT";
            else {
                bitmap = convert.convert(frame);
                if (!active.getAsBoolean()) terminal = "CANCELLED";
                else if (clockUs.getAsLong() >= deadlineUs) terminal = "TIMEOUT";
                else {
                    boolean accepted = bitmap != null && usable.test(bitmap);
                    if (!active.getAsBoolean()) terminal = "CANCELLED";
                    else if (clockUs.getAsLong() >= deadlineUs) terminal = "TIMEOUT";
                    else if (accepted) terminal = "READY";
                }
            }
        } catch (Throwable caught) {
            // Throwable is caught so the frame is still closed; the failure is rethrown after
            // closing.
            failure = caught;
        }
        // Always close the frame; if closing fails, any converted result is released.
        try {
            frame.close();
        } catch (Throwable closeFailure) {
            // A close failure replaces any earlier failure, and even a READY bitmap is released.
            if (bitmap != null) release.accept(bitmap);
            throw sneakyThrow(closeFailure);
        }
        // Non-READY bitmaps are released before any failure is rethrown, including one whose
        // usable test threw.
        if (bitmap != null && !"READY".equals(terminal)) release.accept(bitmap);
        if (failure != null) throw sneakyThrow(failure);
        // Recheck lifecycle and deadline after closing; a late READY result is released.
        if ("READY".equals(terminal) && (!active.getAsBoolean()
                || clockUs.getAsLong() >= deadlineUs)) {
            // Cancellation takes precedence: TIMEOUT is reported only while still active.
            terminal = active.getAsBoolean() ? "TIMEOUT" : "CANCELLED";
            release.accept(bitmap);
            bitmap = null;
        }
        // Only a READY candidate carries a bitmap; the caller owns it.
        return new Candidate<>("READY".equals(terminal) ? bitmap : null, ptsUs, terminal);
    }

    private FlexGoPosterDecodePolicy() {}

    /** True when both values are 0, i.e. unspecified. */
    static boolean colorDefaulted(int transfer, int range) {
        return transfer == 0 && range == 0;
    }

    /** The first non-zero of the first two values, else the last one. */
    static int colorValue(int format, int sampleProperty, int color96Property) {
        // Zero means unspecified.
        if (format != 0) return format;
        if (sampleProperty != 0) return sampleProperty;
        return color96Property;
    }

    /** True for a sample of a selected track whose flags mark it encrypted (flag value 2). */
    static boolean encryptedSample(int sourceTrack, int flags) {
        return sourceTrack >= 0 && (flags & 2) != 0;
    }

    /** True for a non-empty sample that is not the end of stream. */
    static boolean hasFrameData(int bytes, boolean endOfStream) {
        return bytes > 0 && !endOfStream;
    }

    // Rethrows any Throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable caught) throws T {
        // T is inferred as RuntimeException at call sites, so checked exceptions pass without a
        // throws clause; the caller's throw is never reached.
        throw (T) caught;
    }
}

/*
 * Turns an encoder throwable into an EncoderError plus an optional codec error code by walking its
 * cause chain. CodecAccess is supplied by the caller to recognise codec exceptions and read their
 * codes, so this class needs no codec types itself. The first link that CodecAccess recognises
 * gives CODEC_EXCEPTION; otherwise the deepest cause is classified by its Java type.
 */
package com.evvevel.app;

final class DebugDirectEncoderFailure {

    /**
     * Both methods may throw; classify turns such failures into UNKNOWN or a null code and does
     * not propagate them.
     */
    interface CodecAccess {
        boolean isCodecException(Throwable failure);

        Integer errorCode(Throwable failure);
    }

    /**
     * Immutable pair; codecCode is non-null only for CODEC_EXCEPTION.
     */
    static final class Result {
        final DebugDirectCaptureLedger.EncoderError error;
        final Integer codecCode;

        Result(DebugDirectCaptureLedger.EncoderError error, Integer codecCode) {
            this.error = error;
            this.codecCode = codecCode;
        }
    }

    private DebugDirectEncoderFailure() {}

    /**
     * Any RuntimeException or LinkageError raised by getCause or isCodecException ends the walk
     * with UNKNOWN, as do a null argument, a cycle or an overlong chain.
     */
    static Result classify(Throwable failure, CodecAccess access) {
        if (failure == null || access == null) return unknown();
        Throwable current = failure;
        Throwable root = failure;
        Throwable[] seen = new Throwable[12];
        int steps = 0;
        while (current != null) {
            try {
                // Twelve links have already been checked, so a chain of thirteen or more reports
                // UNKNOWN.
                if (steps == seen.length) return unknown();
                for (int i = 0; i < steps; i++) {
                    // Identity comparison detects a cause chain that loops back to an earlier
                    // link.
                    if (seen[i] == current) return unknown();
                }
                seen[steps++] = current;
                if (access.isCodecException(current)) {
                    Integer code;
                    try {
                        code = access.errorCode(current);
                    } catch (RuntimeException | LinkageError ignored) {
                        code = null;
                    }
                    return new Result(DebugDirectCaptureLedger.EncoderError.CODEC_EXCEPTION,
                            code);
                }
                // After the loop, root is the last non-null link, meaning the deepest cause.
                root = current;
                current = current.getCause();
            } catch (RuntimeException | LinkageError ignored) {
                return unknown();
            }
        }
        DebugDirectCaptureLedger.EncoderError error;
        // Example: an IllegalStateException caused by a SecurityException has that
        // SecurityException as root and gives SECURITY; a checked exception as root gives UNKNOWN.
        if (root instanceof SecurityException) {
            error = DebugDirectCaptureLedger.EncoderError.SECURITY;
        } else if (root instanceof IllegalArgumentException) {
            error = DebugDirectCaptureLedger.EncoderError.ILLEGAL_ARGUMENT;
        } else if (root instanceof IllegalStateException) {
            error = DebugDirectCaptureLedger.EncoderError.ILLEGAL_STATE;
        } else if (root instanceof OutOfMemoryError) {
            error = DebugDirectCaptureLedger.EncoderError.OUT_OF_MEMORY;
        } else if (root instanceof LinkageError) {
            error = DebugDirectCaptureLedger.EncoderError.LINKAGE;
        } else if (root instanceof RuntimeException) {
            error = DebugDirectCaptureLedger.EncoderError.OTHER_RUNTIME;
        } else if (root instanceof Error) {
            error = DebugDirectCaptureLedger.EncoderError.OTHER_ERROR;
        } else {
            error = DebugDirectCaptureLedger.EncoderError.UNKNOWN;
        }
        return new Result(error, null);
    }

    private static Result unknown() {
        return new Result(DebugDirectCaptureLedger.EncoderError.UNKNOWN, null);
    }
}

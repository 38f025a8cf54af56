/*
 * Parses an HTTP Range header value against a known media size into one inclusive byte span and
 * formats the matching Content-Range text. An absent or empty header yields the whole media,
 * marked non-partial. A single bytes= range yields a partial span, clamped to the last byte. Any
 * other form, or any unsatisfiable range, throws IllegalArgumentException.
 */
package com.evvevel.app;

final class MediaByteRange {
    final long start;
    final long end;
    final long total;
    final boolean partial;

    private MediaByteRange(long start, long end, long total, boolean partial) {
        this.start = start;
        this.end = end;
        this.total = total;
        this.partial = partial;
    }

    long length() {
        return end - start + 1L;
    }

    String contentRange() {
        return "bytes " + start + '-' + end + '/' + total;
    }

    static MediaByteRange parse(String value, long total) {
        if (total <= 0L) {
            throw new IllegalArgumentException("empty media");
        }
        if (value == null || value.isEmpty()) {
            return new MediaByteRange(0L, total - 1L, total, false);
        }
        if (!value.startsWith("bytes=") || value.indexOf(',') >= 0) {
            throw new IllegalArgumentException("one byte range required");
        }
        String spec = value.substring("bytes=".length());
        int dash = spec.indexOf('-');
        if (dash < 0 || spec.indexOf('-', dash + 1) >= 0) {
            throw new IllegalArgumentException("invalid range");
        }
        String first = spec.substring(0, dash);
        String last = spec.substring(dash + 1);
        long start;
        long end;
        if (first.isEmpty()) {
            long suffix = number(last);
            if (suffix == 0L) {
                throw new IllegalArgumentException("empty suffix");
            }
            // Suffix form: with total 1000, bytes=-200 gives 800-999, and a suffix at or past the
            // total covers the whole media.
            start = suffix >= total ? 0L : total - suffix;
            end = total - 1L;
        } else {
            start = number(first);
            // An end past the media is clamped, so bytes=900-5000 on 1000 bytes gives 900-999.
            end = last.isEmpty() ? total - 1L : Math.min(number(last), total - 1L);
            if (start >= total || end < start) {
                throw new IllegalArgumentException("unsatisfiable range");
            }
        }
        return new MediaByteRange(start, end, total, true);
    }

    private static long number(String value) {
        // Only ASCII digits pass, so signs and spaces are rejected before parsing. Digit strings
        // beyond the long range fail inside parseLong.
        if (value.isEmpty() || !value.matches("[0-9]+")) {
            throw new IllegalArgumentException("range number");
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("range overflow", ex);
        }
    }
}

/*
 * Maps local selector strings to an upload mode, admits that mode only for local requested runs,
 * and checks that a native result matches the admitted mode.
 */
package com.evvevel.app;

final class NativeUploadMode {
    static final int LEGACY = 0, PACKED = 1, STRIDED = 2;
    private NativeUploadMode() {
    }

    static boolean strictSelector(boolean localNative,
                                  String localSelector) {
        return localNative && ("openh264-strict1080".equals(localSelector)
                || "openh264-strict1080-packed".equals(localSelector)
                || "openh264-strict1080-strided".equals(localSelector)
                || NativeWindowHint.selector(localNative, localSelector) >= 0);
    }

    /**
     * The window-hint selectors also map to STRIDED; anything unknown or non-local maps to LEGACY.
     */
    static int selector(boolean local, String strictSelector) {
        if (local && "openh264-strict1080-packed".equals(strictSelector)) {
            return PACKED;
        }
        return local && ("openh264-strict1080-strided".equals(strictSelector)
                || NativeWindowHint.selector(local, strictSelector) >= 0)
                ? STRIDED : LEGACY;
    }

    static int admit(boolean local, boolean requested, int selected) {
        return local && requested && valid(selected) ? selected : LEGACY;
    }

    static boolean matchesResult(int selected, int resultMode,
                                boolean local, boolean requested,
                                boolean kernelAvailable, boolean zeroCopy,
                                int resultKind, int layout, long resultBytes,
                                int contentWidth, int contentHeight) {
        if (!valid(selected) || selected != resultMode) return false;
        // Outside a local requested run, only mode equality is checked.
        if (!local || !requested) return true;
        if (selected == LEGACY) return resultKind == 1;
        if (!kernelAvailable || layout != 1 || contentWidth <= 0
                || contentHeight <= 0) return false;
        // The expected byte count is width * height * 3 / 2; for example, 1920x1080 gives 3110400.
        // The long casts keep the product from overflowing int.
        long expected = (long) contentWidth * (long) contentHeight * 3L / 2L;
        if (selected == PACKED) {
            return resultKind == 2 && resultBytes == expected;
        }
        // STRIDED expects kind 3 with zero bytes when zero-copy is set, and otherwise kind 4 with
        // the full expected size.
        return zeroCopy ? resultKind == 3 && resultBytes == 0L
                : resultKind == 4 && resultBytes == expected;
    }

    static boolean valid(int selected) {
        return selected == LEGACY || selected == PACKED || selected == STRIDED;
    }
}

/*
 * Turns the two strided hint selector strings into OFF or ON, and returns NONE for any other
 * string or when not local.
 */
package com.evvevel.app;

final class NativeWindowHint {
    static final int NONE = -1;
    static final int OFF = 0;
    static final int ON = 1;

    private NativeWindowHint() {
    }

    static int selector(boolean localNative, String strictSelector) {
        if (localNative && "openh264-strict1080-strided-hint-off".equals(strictSelector)) {
            return OFF;
        }
        return localNative && "openh264-strict1080-strided-hint-on".equals(strictSelector)
                ? ON : NONE;
    }

    /**
     * Admits a hint only for local requested runs that use strided upload; otherwise returns NONE.
     */
    static int admit(boolean localNative, boolean requested, int uploadMode, int selected) {
        return localNative && requested && uploadMode == NativeUploadMode.STRIDED
                && valid(selected) ? selected : NONE;
    }

    static boolean valid(int selected) {
        return selected == OFF || selected == ON;
    }
}

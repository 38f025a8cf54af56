/*
 * valid() accepts 0, or 4,800 through 8,000 inclusive; 4,799 is rejected.
 */
package com.evvevel.app;

final class DebugVideoTarget {
    private DebugVideoTarget() {}

    static boolean valid(int requested) {
        return requested == 0 || (requested >= 4_800 && requested <= 8_000);
    }

}

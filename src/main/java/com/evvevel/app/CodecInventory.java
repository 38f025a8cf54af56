/*
 * Its write method takes a Context and has an empty body.
 */
package com.evvevel.app;

import android.content.Context;

final class CodecInventory {
    private CodecInventory() {}

    static void write(Context context) {
    }
}

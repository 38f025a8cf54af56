// Stand-in for Fast Android Networking's AndroidNetworking (com.amitshekhar.android:android-networking,
// not served): initialize keeps the application context, which is all its one caller needs.
package com.androidnetworking;

import android.content.Context;

public class AndroidNetworking {
    private static Context context;

    private AndroidNetworking() {}

    public static void initialize(Context context) {
        AndroidNetworking.context = context.getApplicationContext();
    }
}

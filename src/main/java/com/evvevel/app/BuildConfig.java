package com.evvevel.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zalnevia.muplex";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 26120508;
    public static final String VERSION_NAME = "26.12.5.08+cNone.release.092443.601aa3e.mod.s-3588";
}

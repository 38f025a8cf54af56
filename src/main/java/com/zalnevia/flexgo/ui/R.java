package com.zalnevia.flexgo.ui;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_retry = 2131165283;
    }
}

package com.evvevel.app;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int startup_loading = 2131558528;
        public static int startup_slow = 2131558533;
        public static int startup_network_stalled = 2131558529;
        public static int startup_power_menu = 2131558530;
        public static int startup_settings = 2131558532;
        public static int startup_retry = 2131558531;
        public static int network_unresponsive = 2131558518;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_evvevel = 2131165282;
        public static int ic_flexgo = 2131165280;
        public static int flexgo_tv_banner = 2131165271;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131623942;
        public static int FlexGoThemeBase = 2131624107;
        public static int FlexGoWindowAnimation = 2131624108;
        public static int FlexGoReceiverWindowTheme = 2131624106;
    }

    public static final class anim {
        private anim() {
        }

        public static int flexgo_open_enter = 2130771994;
        public static int flexgo_open_exit = 2130771995;
        public static int flexgo_close_enter = 2130771992;
        public static int flexgo_close_exit = 2130771993;
    }

    public static final class xml {
        private xml() {
        }

        public static int flexgo_media_paths = 2131755008;
        public static int flexgo_network_security = 2131755009;
        public static int shared_screen_gestures = 2131755010;
    }
}

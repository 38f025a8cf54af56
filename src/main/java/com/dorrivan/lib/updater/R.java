package com.dorrivan.lib.updater;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_bt_cancel_bg = 2131165272;
        public static int ic_bt_ok_bg = 2131165273;
        public static int ic_pb_bg = 2131165281;
    }

    public static final class id {
        private id() {}

        public static int layout_history = 2131230834;
        public static int progress_bar = 2131230855;
        public static int tv_cancel = 2131230925;
        public static int tv_name = 2131230926;
        public static int tv_ok = 2131230927;
        public static int tv_progress = 2131230928;
        public static int tv_tip = 2131230929;
        public static int tv_title = 2131230930;
        public static int tv_version_curr = 2131230931;
        public static int tv_version_name = 2131230932;
        public static int tv_version_new = 2131230933;
        public static int web_view = 2131230948;
    }

    public static final class layout {
        private layout() {}

        public static int dialog_app_download = 2131427357;
        public static int dialog_app_info = 2131427358;
        public static int dialog_app_install = 2131427359;
        public static int dialog_update_his = 2131427360;
    }

    public static final class string {
        private string() {}

        public static int Installed_or_not = 2131558400;
        public static int cancel = 2131558440;
        public static int current_version = 2131558443;
        public static int installation_remind = 2131558458;
        public static int name = 2131558516;
        public static int new_version = 2131558519;
        public static int new_version_title = 2131558520;
        public static int ok = 2131558522;
        public static int update_history = 2131558543;
    }

    public static final class style {
        private style() {}

        public static int TransparentActivityTheme = 2131624230;
        public static int UpdaterDialog = 2131624231;
    }
}

package com.garretro.takeandjam;

/**
 * Resource IDs for typed Java sources.
 */
public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 2131427338;
        public static int AppThemeBase = 2131427339;
        public static int AppLight = 2131427332;
        public static int AppDark = 2131427328;
        public static int AppDarkBlue = 2131427329;
        public static int AppDarkGreen = 2131427330;
        public static int AppDarkOrange = 2131427331;
        public static int AppLightBlue = 2131427333;
        public static int AppLightGreen = 2131427334;
        public static int AppLightOrange = 2131427335;
        public static int AppPageAnimation = 2131427336;
        public static int AppSheetAnimation = 2131427337;
        public static int PocketBandResultSheet = 2131427340;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
        public static int bpm_number = 2131361795;
        public static int tap_result = 2131361823;
        public static int master_volume = 2131361821;
        public static int beat_volume = 2131361794;
    }

    public static final class anim {
        private anim() {}
        public static int page_close_enter = 2130771968;
        public static int page_close_exit = 2130771969;
        public static int page_open_enter = 2130771970;
        public static int page_open_exit = 2130771971;
        public static int sheet_enter = 2130771972;
        public static int sheet_exit = 2130771973;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 2131034112;
        public static int ic_add = 2131034134;
        public static int ic_back = 2131034135;
        public static int ic_music = 2131034142;
        public static int ic_remove = 2131034143;
        public static int metronome_body = 2131034144;
        public static int tuner_bass = 2131034158;
        public static int tuner_ukulele = 2131034160;
        public static int tuner_guitar = 2131034159;
    }

    public static final class id {
        private id() {}
        public static int page_flip_running = 2131099710;
    }

    public static final class xml {
        private xml() {}
        public static int locales_config = 2131558401;
    }
}

package com.garretro.takeandjam;

/**
 * Resource IDs for typed Java sources.
 */
public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int sheet_enter = 2130771968;
        public static int sheet_exit = 2130771969;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2130903040;
        public static int metronome_body = 2130903045;
        public static int ic_add = 2130903041;
        public static int ic_back = 2130903042;
        public static int ic_music = 2130903043;
        public static int ic_remove = 2130903044;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131099648;
        public static int beat_volume = 2131099649;
        public static int bpm_number = 2131099650;
        public static int master_volume = 2131099651;
        public static int tap_result = 2131099652;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131165193;
        public static int AppThemeBase = 2131165194;
        public static int AppDark = 2131165184;
        public static int AppDarkBlue = 2131165185;
        public static int AppDarkGreen = 2131165186;
        public static int AppDarkOrange = 2131165187;
        public static int AppLight = 2131165188;
        public static int AppLightBlue = 2131165189;
        public static int AppLightGreen = 2131165190;
        public static int AppLightOrange = 2131165191;
        public static int PocketBandResultSheet = 2131165195;
        public static int AppSheetAnimation = 2131165192;
    }

    public static final class xml {
        private xml() {}

        public static int locales_config = 2131230720;
    }
}

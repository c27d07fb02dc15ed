package com.velnelia.cgad;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int bg_close = 2131230816;
        public static final int selector_sound_switch = 2131230922;
        public static final int selector_sound_switch_land = 2131230923;

        private drawable() {
        }
    }

    public static final class id {
        public static final int img_close = 2131296455;
        public static final int img_sound = 2131296457;
        public static final int progress_bar = 2131296551;
        public static final int root_view = 2131296568;
        public static final int surface_view = 2131296625;
        public static final int tv_count_timer = 2131296679;
        public static final int tv_download = 2131296681;
        public static final int view_shadow = 2131296721;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_cg_ad_play = 2131492895;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_close_ad = 2131558404;
        public static final int ic_sounds = 2131558405;
        public static final int ic_sounds_close = 2131558406;
        public static final int ic_sounds_close_land = 2131558407;
        public static final int ic_sounds_land = 2131558408;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int close = 2131689514;
        public static final int download_now = 2131689517;
        public static final int watch_not_enough_time = 2131689588;

        private string() {
        }
    }

    public static final class style {
        public static final int NoTrans = 2131755252;

        private style() {
        }
    }
}

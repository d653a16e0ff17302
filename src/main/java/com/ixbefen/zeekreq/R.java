package com.ixbefen.zeekreq;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400, ic_launcher_foreground = 2131558401, ic_launcher_round = 2131558402;
    }
    public static final class color {
        private color() {}
        public static int eq_bg = 2131034203, eq_bg2 = 2131034204, eq_surface = 2131034209, eq_surface2 = 2131034210,
                eq_stroke = 2131034208, eq_accent = 2131034201, eq_text = 2131034211, eq_text_dim = 2131034212,
                eq_ok = 2131034206, eq_danger = 2131034205, eq_on_accent = 2131034207,
                eq_accent_press = 2131034202;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_tab_piano = 2131165346, ic_tab_rec = 2131165347, ic_tab_float = 2131165345,
                ic_play = 2131165340, ic_download = 2131165327, ic_trash = 2131165348, ic_home = 2131165330,
                ic_gear = 2131165328, ic_spk_inside = 2131165342, ic_spk_outside = 2131165343,
                ic_stop = 2131165344, ic_hifi = 2131165329, ic_mic_stand = 2131165335;
    }
    public static final class style {
        private style() {}
        public static int Theme_ZeekrEq = 2131755638, Eq_Button = 2131755298, Eq_Card = 2131755299;
    }
}

package com.jalvavik.xt;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int bg_comfort_01 = 0x7f040000;
        public static int bg_comfort_02 = 0x7f040001;
        public static int bg_hidden_01 = 0x7f040002;
        public static int bg_hidden_02 = 0x7f040003;
        public static int bg_hidden_03 = 0x7f040004;
        public static int bg_hidden_04 = 0x7f040005;
        public static int bg_hidden_05 = 0x7f040006;
        public static int bg_hidden_06 = 0x7f040007;
        public static int bg_love_01 = 0x7f040008;
        public static int bg_love_02 = 0x7f040009;
        public static int bg_overthinking_01 = 0x7f04000a;
        public static int bg_overthinking_02 = 0x7f04000b;
        public static int bg_sleep_01 = 0x7f04000c;
        public static int bg_sleep_02 = 0x7f04000d;
        public static int bg_survive_01 = 0x7f04000e;
        public static int bg_survive_02 = 0x7f04000f;
        public static int bg_today_01 = 0x7f040010;
        public static int bg_today_02 = 0x7f040011;
        public static int ic_launcher_foreground = 0x7f040018;
        public static int paper_grain = 0x7f040026;
        private drawable() {}
    }

    public static final class font {
        public static int lxgw_wenkai = 0x7f050000;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class style {
        public static int Theme_JalvaVik = 0x7f0b0008;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        private xml() {}
    }
}

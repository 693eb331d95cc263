package com.melrito.tflix;

public final class R {
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;

        private string() {}
    }

    public static final class style {
        public static int Theme_TFLIX = 0x7f0a0005;

        private style() {}
    }

    public static final class drawable {
        public static int tv_banner = 0x7f04000d;
        public static int ic_launcher_background = 0x7f040000;

        private drawable() {}
    }

    public static final class color {
        public static int tflix_bg = 0x7f020004;

        private color() {}
    }

    private R() {}
}

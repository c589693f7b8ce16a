package com.ZallaDex.ZallaDex;

public final class R {
    private R() {
        /* Purposely empty */
    }

    public static final class mipmap {
        private mipmap() {
            /* Purposely empty */
        }

        public static int app_icon = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
    }

    public static final class string {
        private string() {
            /* Purposely empty */
        }

        public static int app_name = 0x7f0d0021;
    }
}

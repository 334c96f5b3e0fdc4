package com.dorlarex.adblock;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2130968576;
    }

    public static final class style {
        private style() {}
        public static int Theme_AdBlock = 2131034112;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131099648;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_bg  = 2130771968;
        public static int ic_launcher_ink = 2130771969;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_mark = 2130837504;
        public static int ic_launcher_mono = 2130837505;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130903040;
    }
}

package com.branovik.tv;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f050052;
        public static int banner = 0x7f050000;
    }
}

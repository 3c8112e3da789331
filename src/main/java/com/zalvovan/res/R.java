package com.zalvovan.res;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int push_icon = 0x7f0600a0;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0d0022;

        private string() {
        }
    }
}

package com.solvetra.jsview.loader;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int logo_notify_large = 0x7f070084;
        public static final int logo_notify_min = 0x7f070085;

        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0d001e;

        private string() {}
    }
}

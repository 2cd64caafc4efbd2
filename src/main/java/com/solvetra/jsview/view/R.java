package com.solvetra.jsview.view;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int logo_notify_min=0x7f070085;
        public static final int logo_notify_large=0x7f070084;
    }

    public static final class string {
        private string() {}
        public static final int app_name=0x7f0d001e;
    }

}

package com.solvetra.jsview.common_tools;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f0d001e;

        private string() {
        }
    }
}

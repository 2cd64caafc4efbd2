package com.solvetra.sentry.ndk;

public final class R {
    private R() {}
}

package com.solvetra.sentry;

public final class R {
    private R() {}
}

package com.solvetra.thirdparty.tray;

public final class BuildConfig {
}

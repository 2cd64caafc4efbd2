package com.solvetra.pluginbase;

public final class BuildConfig {
}

package com.solvetra.process_utils;

public final class BuildConfig {
}

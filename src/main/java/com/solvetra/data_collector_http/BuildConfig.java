package com.solvetra.data_collector_http;

public final class BuildConfig {
}

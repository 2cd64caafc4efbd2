package com.solvetra.data_collector_common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}

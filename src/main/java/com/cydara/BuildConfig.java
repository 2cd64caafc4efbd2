package com.cydara;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}

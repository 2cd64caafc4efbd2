/*
 * Empty package-private final class that declares no fields or methods.
 */
package com.solvetra.sentry.ndk;

final class NativeModuleListLoader
{
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.solvetra.data_collector_common;

public class SDKVersion {
}

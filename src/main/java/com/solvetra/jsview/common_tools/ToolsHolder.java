/*
 * Declares an empty final class with no fields or methods.
 */
package com.solvetra.jsview.common_tools;

public final class ToolsHolder {}

/*
 * Declares an empty final class that has no fields or methods.
 */
package com.pelravo.js_view_app;

public final class UnusedHolderF {}

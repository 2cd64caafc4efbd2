/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.pelravo.js_view_app.util;

public final class EmptyUtilHolder {
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelravo.js_view_app.util;

public class UrlTools {
}

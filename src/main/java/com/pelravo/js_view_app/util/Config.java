/*
 * Gives read-only static access to an address string and a mode string.
 */
package com.pelravo.js_view_app.util;

public class Config {
    private static String address;
    private static String mode;

    public static String getAddress() {
        return address;
    }

    public static String getMode() {
        return mode;
    }
}

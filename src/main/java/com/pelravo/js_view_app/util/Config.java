package com.pelravo.js_view_app.util;

public class Config {
    private static String firstValue;
    private static String secondValue;

    public static String getFirstValue() {
        return firstValue;
    }

    public static String getSecondValue() {
        return secondValue;
    }
}

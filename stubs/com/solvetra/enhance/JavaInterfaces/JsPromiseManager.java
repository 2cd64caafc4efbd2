package com.solvetra.enhance.JavaInterfaces;

/**
 * Stand-in for the JSView core's promise registry (part of the downloaded core, which can't be had
 * here): it keeps the class the SDK hands it for the promises of bridge calls.
 */
public class JsPromiseManager {
    private static Class<?> promiseClass;

    public static void setPromiseClass(Class<?> clazz) {
        promiseClass = clazz;
    }

    public static Class<?> getPromiseClass() {
        return promiseClass;
    }
}

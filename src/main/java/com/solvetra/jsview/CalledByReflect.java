/*
 * Marker annotation for methods reached through reflection; CLASS retention keeps it in bytecode
 * only.
 */
package com.solvetra.jsview;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface CalledByReflect {}

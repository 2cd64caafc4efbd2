/*
 * Class annotation, readable at runtime, listing the Uri schemes a parser factory handles; each
 * listed scheme gets its own parser from that factory.
 */
package com.pelravo.js_view_app.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SupportSchemes {
    String[] value();
}

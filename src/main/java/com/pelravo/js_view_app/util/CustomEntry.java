/*
 * A map entry whose key is fixed at construction; its value starts as null and changes only
 * through setValue, which returns the previous value.
 */
package com.pelravo.js_view_app.util;

import java.util.Map;

public class CustomEntry implements Map.Entry<String, Object> {

    private String key;
    private Object value;

    public CustomEntry(String key){
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object setValue(Object value) {
        Object old = this.value;
        this.value = value;
        return old;
    }
}

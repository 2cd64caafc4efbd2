/*
 * Holds two empty annotation types that are kept only in source and declare no members or targets.
 */
package com.cydara.tv;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Settings {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceSortMode {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface DecodeType {

    }
}

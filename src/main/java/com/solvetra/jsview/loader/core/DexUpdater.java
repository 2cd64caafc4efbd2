/*
 * Exported hook that casts its argument to LoaderCoreImpl, throwing ClassCastException for other
 * types, and returns false.
 */
package com.solvetra.jsview.loader.core;

import com.solvetra.proguard.annotation.DexExport;

@DexExport
public class DexUpdater {

    @DexExport
    public static boolean updateByDexSelf(Object instance) {
        LoaderCoreImpl instObj = (LoaderCoreImpl) instance;
        return false;
    }

}

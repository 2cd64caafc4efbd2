/*
 * Exported service version constants; the name appends the code, giving 1.0.4321.110.
 */
package com.solvetra.jsview.loader.core;

import com.solvetra.proguard.annotation.DexExport;

@DexExport
public class ServiceSdkGlobal {
    @DexExport
    public static final String SERVICE_VERCODE = "110";
    @DexExport
    public static final String SERVICE_VERNAME = "1.0.4321." + SERVICE_VERCODE;
}

/*
 * Builds StartAd instances through its package-private constructor for callers outside this
 * package.
 */
package com.cydara.view.ad;

import com.cydara.tv.MainActivity;

public class AdFactory {
    public static StartAd createStartAd(MainActivity activity) {
        return new StartAd(activity);
    }

}

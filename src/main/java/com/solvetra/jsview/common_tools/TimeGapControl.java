/*
 * Registers two rate-limited items under the group "JsViewService": "JsViewStartLog" with a
 * 10-minute gap and "JsViewAuthority" with a 3-minute gap, each allowing one retry. isOutOfGap
 * forwards to the base class, which needs init to have registered the items.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;

import java.util.HashMap;

public class TimeGapControl extends TimeGapControlBase {
    private static boolean initialized = false;

    static private final HashMap<String, TimeGapControlBase.GapStatus> gapStatuses2 = new HashMap<String, TimeGapControlBase.GapStatus>() {
        {
            put("JsViewStartLog", new TimeGapControlBase.GapStatus(60 * 10 * 1000, 1)); // 10min gap, at most 1 retry
            put("JsViewAuthority", new TimeGapControlBase.GapStatus(60 * 3 * 1000, 1)); // 3min gap, at most 1 retry
        }
    };

    static public boolean isOutOfGap(String item) {
        return TimeGapControlBase.isOutOfGap(item);
    }

    static public void init(Context context) {
        // The flag keeps repeated init calls from registering the group again.
        if (!initialized) {
            TimeGapControlBase.registerGapGroup(context, "JsViewService", gapStatuses2);
            initialized = true;
        }
    }
}

package com.zalriria.tvgame.utils;

import com.yunos.tvbuyview.util.TvBuyLog;

/**
 * The game's log: the same switch and calls as the shopping SDK's {@link TvBuyLog}.
 */
public class TvGameLog extends TvBuyLog {
}

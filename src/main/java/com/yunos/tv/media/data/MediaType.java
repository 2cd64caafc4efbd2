/*
 * Lists the playback sources, each holding a fixed integer code from 0 to 3 that getType returns.
 */
package com.yunos.tv.media.data;

/**
 * 因为 一个app可能集合了多个播放源
 */
public enum MediaType {
    FROM_TAOTV(0), FROM_YOUKU(1), FROM_SOHU(2), FROM_QIYI(3);
    private int mSourceType;

    MediaType(int type) {
        mSourceType = type;
    }

    public int getType() {
        return mSourceType;
    }
}

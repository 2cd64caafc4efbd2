/*
 * StringGetter subclass that keeps its text in the "ExitRecommend" preferences file and, on each
 * load, turns the "data" array into a list of RecommendVideo.
 */
package com.cydara.model.recommend;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.cydara.model.StringGetter;
import com.cydara.model.bean.recommend.RecommendVideo;

import java.util.List;

public class ExitRecommendGetter extends StringGetter {
    @Override
    protected SharedPreferences createPreferences(Context context) {
        return context.getSharedPreferences("ExitRecommend", Context.MODE_PRIVATE);
    }

    @Override
    protected String getKey() {
        return "ExitRecommendGetter";
    }

    @Override
    protected void onDataLoaded(String text) {
        try {
            // A missing "data" array or unparsable text is printed, and the previous list stays in
            // place.
            recommendList = JSON.parseObject(text).getJSONArray("data").toJavaList(RecommendVideo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<RecommendVideo> recommendList;


    protected ExitRecommendGetter() {
        super(null);
    }
}

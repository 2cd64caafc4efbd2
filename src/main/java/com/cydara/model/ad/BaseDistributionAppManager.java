/*
 * Keeps a position's recommended apps in SharedPreferences and, through an optional filter,
 * schedules when each app may be shown next. A response body is parsed only when its code is 0.
 * onLoaded then saves the list and the address array, replaces recomApps and runs the filter's
 * prepare. FrequencyAppFilter spreads each app's allowed shows over its cycle by assigning random
 * next times, and saves the list when anything changed. Storage uses a preferences file named
 * after the position, with the list stored under the position key.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.RecomApp;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.List;

public abstract class BaseDistributionAppManager extends AbsDistributionAppManager {


    /**
     * Runs after each non-null load; when it is null, no scheduling happens.
     */
    private RecomAppFilter filter;


    @Override
    protected List<RecomApp> parseResponse(String res) {
        // Only code 0 is parsed, and only its data object reaches parseApps. Any other code, a
        // null body or a parse error gives null.
        if (res != null) {
            try {
                JSONObject dataJson = JSON.parseObject(res);
                if (dataJson.getIntValue("code") == 0) {
                    JSONObject data = dataJson.getJSONObject("data");
                    return parseApps(data);
                } else {
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Does no preparation, so apps keep whatever schedule they already have.
     */
    class OrderAppFilter implements RecomAppFilter{

        @Override
        public void prepare() {

        }

    }

    class FrequencyAppFilter implements RecomAppFilter{
        BaseDistributionAppManager manager;
        public FrequencyAppFilter(BaseDistributionAppManager manager) {
            this.manager = manager;
        }

        /**
         * An app without a cycle or count limit is always due, except on the METV_PUSH position. A
         * limited app is due only when shows remain, a next time has been planned (non-zero), and
         * that time has passed.
         */
        private boolean isDue(RecomApp app, long time) {
            if (app.getCycle() == 0 || app.getNum() == 0) {
                return !manager.getPosition().equals("METV_PUSH");
            }
            if (app.getNum() <= app.getCurrentNum()) {
                return false;
            }
            if (app.getNextTime() == 0) {
                return false;
            }
            SentryLogcatAdapter.d("BaseAdAppManager", app.getName() + ":" + app.getNextTime());
            return app.getNextTime() <= time;
        }

        /**
         * Returns whether the app's state changed and must be saved.
         */
        private boolean planNextTime(RecomApp app, long time) {
            SentryLogcatAdapter.d("BaseAdAppManager", "plan:" + app.getPackageName());

            if (app.getCycle() == 0 || app.getNum() == 0) {
                return false;
            }
            boolean change = false;
            // Once more than cycle days have passed since cycleStartTime, a new cycle starts now
            // with its counts cleared, so a cycleStartTime of 0 always starts a new cycle. The 24L
            // keeps the product in long arithmetic.
            if (time - app.getCycleStartTime() > app.getCycle() * 24L * 60 * 60 * 1000) {
                app.setCycleStartTime(time);
                app.setCurrentNum(0);
                app.setNextTime(0);
                change = true;
            }

            if (app.getNum() <= app.getCurrentNum()) {

                //周期内次数已用完
                return false;
            }
            // Plans only when no next time is set. Example: cycle 7, num 3, fresh cycle gives
            // restTime 604,800,000 ms, frequency 201,600,000 (56 h) and limit 604,800,000 / 3 / 6
            // = 33,600,000 (9 h 20 min).
            if (app.getNextTime() == 0) {
                long restTime = app.getCycle() *24L*60*60*1000 - (time - app.getCycleStartTime());
                if (restTime <= 0) {
                    return change;
                }
                long frequency = restTime / (app.getNum() - app.getCurrentNum());
                long limit = app.getCycle() * 24L * 60 * 60 * 1000 / app.getNum() / 6;
                // With one hour left and two shows to go, frequency 1,800,000 is raised to the
                // limit, so the next time can land after the cycle ends.
                if (frequency < limit) {
                    //间隔太短，延长
                    frequency = limit;
                }
                // Math.random is in [0, 1), so the next show falls anywhere from now up to one
                // frequency ahead.
                app.setNextTime(time + (long) (frequency * Math.random()));
                return true;
            }

            return change;
        }

        /**
         * Plans only apps that are not currently due, so a due app keeps its next time until it is
         * shown.
         */
        protected void updateFrequencies() {
            if (manager.recomApps != null) {
                long time = System.currentTimeMillis();
                boolean change = false;
                for (RecomApp app : manager.recomApps) {
                    if (!isDue(app, time)) {
                        // The call comes first so it runs for every app; with change first, ||
                        // would skip planning once any earlier app had changed.
                        change = planNextTime(app, time) || change;
                    }
                }

                // Writes once per pass, and only if some app changed.
                if (change) {
                    manager.saveApps(manager.recomApps);
                }
            }
        }

        @Override
        public void prepare() {
            this.updateFrequencies();
        }
    }


    protected String getPrefsName(){
        return getPosition() + "_DistributionApp";
    }

    /**
     * Stores the whole list as one JSON string; commit writes synchronously, and a null list is
     * ignored.
     */
    protected void saveApps(List<RecomApp> recomApps) {
        if(recomApps != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit();
            edit.putString(getPosition(), JSON.toJSONString(recomApps)).commit();
        }
    }

    @Override
    protected void onLoaded(boolean success, List<RecomApp> apps) {
        // A non-null list is persisted and replaces the current one; the address array is stored
        // under disableAddress only when present.
        if(apps != null) {
            if (addressArray != null) {
                context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit().putString("disableAddress", addressArray.toJSONString()).commit();
            }
            saveApps(apps);
            recomApps = apps;
            if (filter != null) {
                filter.prepare();
            }
        }else if(success) {
            //请求成功但数据为空，清空app
            recomApps = null;
            addressArray = null;
            context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit().remove(getPosition()).commit();
        }

        // Reached on every outcome; a failed request keeps the previous apps but marks the manager
        // as not loaded.
        loading = false;
        loaded = success;
        if (loadCallback != null) {
            loadCallback.onResult(success);
            // The callback fires at most once per registration.
            loadCallback = null;
        }

    }
}

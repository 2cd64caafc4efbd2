/*
 * Shows a vertical list of EPG dates for the channel currently selected in the channel list,
 * sliding it in from the left and out again with 200 ms translate animations. Each show() rebuilds
 * the rows from the channel's EpgInfo into a list shared with the adapter, then restores the last
 * selected index. Selecting a row sends a debounced message 5 carrying that row's date to the
 * activity's UI handler. Rows are highlighted when they are the selected one while the list is
 * unfocused.
 */
package com.cydara.view.channellist;

import android.content.res.ColorStateList;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSONException;
import com.cydara.model.bean.epg.Epg;
import com.cydara.model.bean.epg.EpgInfo;
import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * epg day listview
 */
public class DayListView implements AdapterView.OnItemSelectedListener {

    /**
     * The epg day listview
     */
    private ListView listView;

    /**
     * Created on the first show(); later shows reuse it and only notify it.
     */
    private DayAdapter adapter;

    /**
     * The same list instance is passed to DayAdapter, so loadDays fills the adapter's data in
     * place.
     */
    private ArrayList<HashMap<String, String>> items;

    /**
     * Kept across hide/show so the previously chosen day is reselected on the next show().
     */
    private int selectedIndex;

    /**
     * Current activity
     */
    private MainActivity activity;

    /**
     * the parent container viewgroup
     */
    private ViewGroup container;

    /**
     * True from hideWithAnimation until the hide animation ends, making isShowing report false
     * while the list is still sliding out.
     */
    private boolean hiding;

    private TranslateAnimation showAnimation;
    private TranslateAnimation hideAnimation;

    public DayListView(MainActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        items = new ArrayList<HashMap<String, String>>();

        // The slide distance is the x120 dimension: show moves from -width to 0, and hide moves
        // from 0 to -width.
        float width = this.activity.getResources().getDimension(R.dimen.x120);
        showAnimation = new TranslateAnimation(-width, 0, 0, 0);
        hideAnimation = new TranslateAnimation(0, -width, 0, 0);

        showAnimation.setDuration(200);
        hideAnimation.setDuration(200);
        // At the end of the hide animation, the EPG list's prompt is shown, the day list is set
        // GONE and the hiding flag is cleared.
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // do the hiding of this view
                activity.getChannelsView().getEpgList().showPrompt();
                hideList();
                hiding = false;
            }
        });

        listView = (ListView) this.container.findViewById(R.id.lv_day);
        listView.setOnItemSelectedListener(this);
    }

    /**
     * load epg days
     */
    private void loadDays() {
        // Reads the tab and channel selections from ChannelsView, so those lists must already be
        // set up. If the channel has no EpgInfo, items stays empty.
        items.clear();

        int tabPosition = activity.getChannelsView().getTabList().getSelectedPosition();
        int channelPosition = activity.getChannelsView().getChannelList().getSelectedPosition();

        String channelCode = activity.getDataManager().getChannelManager().getChannel(tabPosition, channelPosition).getString("code");

        EpgInfo epgInfo = activity.getDataManager().getEpgManager().getEpgInfo(channelCode);

        if (epgInfo != null) {
            SeldanixLetvTime.getInstance().getServerTime();
            List<Epg> epg = epgInfo.getEpgs();
            // Iterates from the last Epg to the first, so the list's top row is the final Epg
            // entry.
            for (int i = epg.size() - 1; i >= 0; i--) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    String day = epg.get(i).getDate();
                    map.put("", getWeekdayName(day));
                    // Both keys hold the same date string: "simpleday" feeds the message and the
                    // row label, and "day" is stored alongside it.
                    map.put("simpleday", day);
                    map.put("day", day);
                    items.add(map);
            }
        }

    }

    /**
     * set selectedIndex
     * 
     * @param selectedIndex
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public boolean isShowing() {
        return !hiding && listView.getVisibility() == View.VISIBLE;
    }

    /**
     * LEFT returns focus to the EPG list. RIGHT, UP and DOWN are reported as handled without any
     * action here, so ChannelsView returns true for them.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        Log.d("DayListView", "onKeyDown");
        boolean handled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            activity.getChannelsView().getEpgList().requestListFocus();
            handled = true;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
            handled = true;
            break;
        }
        return handled;
    }

    public void setOnKeyListener(View.OnKeyListener ks) {
        listView.setOnKeyListener(ks);
    }

    public void hideList() {
        listView.setVisibility(View.GONE);
    }

    public void show() {

        // Both branches catch JSONException from loadDays. Because items is cleared before the
        // lookup, a failure can leave the list with no rows.
        if (adapter == null) {
            adapter = new DayAdapter(activity, items);
            try {
                loadDays();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            listView.setAdapter(adapter);
        } else {
            try {
                loadDays();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        }
        // Restores the stored index before the list becomes visible and the slide-in animation
        // starts.
        listView.setSelection(selectedIndex);
        listView.setVisibility(View.VISIBLE);
        listView.startAnimation(showAnimation);
    }

    public void hideWithAnimation() {
        listView.startAnimation(hideAnimation);
        hiding = true;
    }

    public boolean requestListFocus() {
        return listView.requestFocus();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android
     * .widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Debounces the day fetch by removing any pending message 5 and resending it 100 ms later.
        // For example, three quick DOWN presses within 100 ms leave a single message carrying the
        // third row's date.
        selectedIndex = position;
        // 5: lazy epg fetch for the selected day
        activity.getUIHandler().removeMessages(5);
        Message msg = Message.obtain();
        msg.what = 5;
        msg.obj = items.get(selectedIndex).get("simpleday");
        activity.getUIHandler().sendMessageDelayed(msg, 100);

        // Selections made while the list lacks focus, such as setSelection in show(), do not move
        // the activity's focus marker.
        if (parent.hasFocus()) {
            activity.focusMoveTo(view);
        }
    }

    /**
     * @return the selectedIndex
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android
     * .widget.AdapterView)
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        listView.setOnFocusChangeListener(onFocusChangeListener);
    }

    /**
     * Parses a yyyy-MM-dd string and picks a label by Calendar.DAY_OF_WEEK, which runs from 1
     * (Sunday) to 7 (Saturday). On a ParseException the initial value is returned.
     */
    private String getWeekdayName(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        String weekday = "";
        try {
            cal.setTime(sdf.parse(date));
            int value = cal.get(Calendar.DAY_OF_WEEK);
            switch (value) {
            case 1:
                weekday = "";
                break;
            case 2:
                weekday = "";
                break;
            case 3:
                weekday = "";
                break;
            case 4:
                weekday = "";
                break;
            case 5:
                weekday = "";
                break;
            case 6:
                weekday = "";
                break;
            case 7:
                weekday = "";
                break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return weekday;
    }

    /**
     * The Class DayAdapter.
     * 
     */
    class DayAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private ArrayList<HashMap<String, String>> items;

        private MainActivity activity;

        /**
         * Holds a reference to the outer items list rather than a copy, so changes made by
         * loadDays appear after notifyDataSetChanged.
         */
        public DayAdapter(MainActivity activity, ArrayList<HashMap<String, String>> items) {
            this.activity = activity;
            this.items = items;

            inflater = LayoutInflater.from(this.activity);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows through the DayViewHold tag, so findViewById runs only when a
            // row is first inflated.
            DayViewHold viewHold;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_day, null);
                viewHold = new DayViewHold();
                convertView.setTag(viewHold);

                viewHold.weekdayView = (TextView) convertView.findViewById(R.id.tv_item_day_weekday);
                viewHold.dateView = (TextView) convertView.findViewById(R.id.tv_item_day_date);
            } else {
                viewHold = (DayViewHold) convertView.getTag();
            }

            HashMap<String, String> map = items.get(position);

            viewHold.weekdayView.setText(map.get(""));
            
            viewHold.dateView.setText(toMonthDay(map.get("simpleday")));

            // The selected row gets a fixed colour only while the list lacks focus, marking the
            // remembered day when focus is on another pane. This is why ChannelsView notifies the
            // adapter on every focus change.
            if (!listView.hasFocus() && listView.getSelectedItemPosition() == position) {
                int color;
                if (METV.useWhiteHighlight()) {
                    color = activity.getResources().getColor(android.R.color.white);
                } else {
                    color = activity.getResources().getColor(R.color.text_color_light);
                }
                // METV.keepDateColor leaves the date text colour untouched in both branches, so
                // only the weekday text is recoloured.
                if (!METV.keepDateColor()) {
                    viewHold.dateView.setTextColor(color);
                }
                viewHold.weekdayView.setTextColor(color);
            } else {
                // Non-highlighted rows use the text_color state list, so their colour follows the
                // view's own state.
                ColorStateList colorList = activity.getResources().getColorStateList(R.color.text_color);
                if (!METV.keepDateColor()) {
                    viewHold.dateView.setTextColor(colorList);
                }
                viewHold.weekdayView.setTextColor(colorList);
            }

            return convertView;
        }

        /**
         * Drops the first five characters, turning a yyyy-MM-dd string into MM-dd. Input shorter
         * than five characters throws.
         */
        private String toMonthDay(String simpleDay) {
            return simpleDay.substring(5);
        }

        class DayViewHold {
            /**
             * TextView displaying day of week
             */
            TextView weekdayView;

            /**
             * TextView displaying date
             */
            TextView dateView;
        }
    }
}

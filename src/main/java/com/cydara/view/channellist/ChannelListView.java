/*
 * Drives the main activity's channel list panel: it binds a list view found under a given root and
 * fills it through an inner adapter with the current tab's channels. refresh creates or reuses the
 * adapter and restores the selection, and setChannelList swaps in another tab's data. Clicking a
 * row switches playback through the activity's channel controller when the tab or row differs from
 * what is playing. Right and left keys show, focus or hide the EPG panel, and selecting a row
 * while that panel is up posts a delayed UI message. The adapter draws each row from a JSON
 * channel, animating the playing row and highlighting the selected row when the list lacks focus.
 */
package com.cydara.view.channellist;

import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.cydara.model.EPGManager;
import com.cydara.model.bean.ChannelList;
import com.cydara.model.bean.ChannelTab;
import com.cydara.model.bean.epg.Program;
import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.util.Utils;

import java.util.ArrayList;

public class ChannelListView implements View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private MainActivity activity;
    private ViewGroup root;
    private ListView listView;
    private TextView rightPromptView;
    private TextView emptyView;
    private ChannelAdapter adapter;
    private RelativeLayout promptLayout;
    private View channelLine;
    /**
     * Screen scale factor from the activity, applied to the prompt icon's size.
     */
    private float sizeRatio = 1.0f;
    /**
     * Row last selected or clicked, not necessarily the one playing; reset to 0 when a new channel
     * list is set.
     */
    private int selectedPosition;

    public ChannelListView(MainActivity activity, ViewGroup root) {
        this.activity = activity;
        this.sizeRatio = this.activity.getSizeRatio();
        this.root = root;
        // initViews must run first: initListeners uses the views it looks up.
        initViews();
        initListeners();
    }

    private void initViews() {
        listView = (ListView) root.findViewById(R.id.lv_Channels);
        rightPromptView = (TextView) root.findViewById(R.id.tv_prompt_right0);
        promptLayout = (RelativeLayout) root.findViewById(R.id.rl_prompt0);
        emptyView = (TextView) root.findViewById(R.id.tv_channels_empty);
        channelLine = root.findViewById(R.id.v_channel_line);
    }

    private void initListeners() {
        // Index 3 is the bottom drawable (left, top, right, bottom), so the layout must give the
        // prompt one or setBounds throws. A ratio of 1.5 gives a 30x30 px icon, kept because
        // setCompoundDrawables uses the bounds as set.
        Drawable drawable = rightPromptView.getCompoundDrawables()[3];
        drawable.setBounds(0, 0, (int) (20 * sizeRatio), (int) (20 * sizeRatio));
        rightPromptView.setCompoundDrawables(null, null, null, drawable);
        listView.setOnItemSelectedListener(this);
        listView.setOnFocusChangeListener(this);
        listView.setOnItemClickListener(this);
        // The empty view shows whenever the adapter count is 0, including when its channel list is
        // null.
        listView.setEmptyView(emptyView);
    }

    public void setOnKeyListener(View.OnKeyListener keyListener) {
        listView.setOnKeyListener(keyListener);
    }

    public void showPrompt() {
        // The prompt appears only when not in touch mode, i.e. under key navigation, and replaces
        // the channel line so only one of them is visible.
        if (!activity.getWindow().getDecorView().isInTouchMode()) {
            channelLine.setVisibility(View.GONE);
            promptLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hidePrompt() {
        channelLine.setVisibility(View.VISIBLE);
        promptLayout.setVisibility(View.GONE);
    }

    /**
     * 刷新频道列表 for listview
     */
    public void refresh(int position) {
        // In touch mode the key prompt is hidden before the data is rebound.
        if (activity.getWindow().getDecorView().isInTouchMode()) {
            hidePrompt();
        }
        // Reads the tab the channel controller is playing, not the tab selected in the tab list;
        // each tab entry is cast to ChannelTab.
        ChannelList channelList = ((ChannelTab) activity.getDataManager().getChannelManager().getTabs().get(activity.getChannelController().getCurrentTab())).getList();
        // The adapter is made lazily on the first refresh; setChannelList dereferences it, so
        // refresh must run before that.
        if (adapter == null) {
            adapter = new ChannelAdapter(activity, channelList);
            listView.setAdapter(adapter);
        } else {
            adapter.setChannelList(channelList);
            adapter.notifyDataSetChanged();
        }
        int playorder = activity.getChannelController().getCurrentPosition();
        // A position of -1 puts the playing channel's row at the y300 dimension's offset from the
        // top; any other value selects that row, so refresh(4) selects the fifth row.
        if (position == -1) {
            listView.setSelectionFromTop(playorder, (int) activity.getResources().getDimension(R.dimen.y300));
        } else {
            listView.setSelection(position);
        }
        requestListFocus();
    }

    public boolean requestListFocus() {
        // Returns whether the list took focus and logs an error when it did not.
        if (this.listView.requestFocus()) {
            return true;
        } else {
            Log.e("ChannelListView", "channel list requst foucs failed!");
            return false;
        }
    }

    public void setChannelList(ChannelList channelList) {
        // Compared by reference, so passing the same list object again keeps the selection. A
        // different list resets selectedPosition to 0, but the list view's own selection moves to
        // 0 only in touch mode.
        if (channelList != adapter.getChannelList()) {
            adapter.setChannelList(channelList);
            adapter.notifyDataSetChanged();
            if (this.activity.getWindow().getDecorView().isInTouchMode()) {
                listView.setSelection(0);
            }
            selectedPosition = 0;
        }
    }

    /**
     * 处理按键，键值为keyCode
     *
     * @param keyCode 键值
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        Log.d("ChannelListView", "onKeyDown");
        // Up and down are reported as handled with no work here. Right hides the prompt, shows the
        // EPG panel if it is hidden, then focuses it. Left hides the EPG only while both the tab
        // list and the EPG are showing. Every other key returns false.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                hidePrompt();
                if (!activity.getChannelsView().getEpgView().isShowing()) {
                    activity.getChannelsView().getEpgView().show();
                }
                activity.getChannelsView().getEpgView().focus();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (activity.getChannelsView().getTabListView().isShowing() && activity.getChannelsView().getEpgView().isShowing()) {
                    activity.getChannelsView().getEpgView().hide();
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("ChannelListView", "onItemSelected position:" + position);
        selectedPosition = position;
        // While the EPG is showing, each selection cancels any pending message 5 and posts it
        // again 100 ms later. Three selections 50 ms apart therefore send one message, 100 ms
        // after the last.
        if (activity.getChannelsView().getEpgView().isShowing()) {
            activity.getUIHandler().removeMessages(5);
            activity.getUIHandler().sendEmptyMessageDelayed(5, 100);
        }

        // The focus highlight follows only when the list holds focus, so selections made while
        // focus is elsewhere leave it in place.
        if (parent.hasFocus()) {
            activity.focusMoveTo(view);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d("ChannelListView", "onNothingSelected:" + parent);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d("ChannelListView", "onFocusChange:" + v + " has:" + hasFocus);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("ChannelListView", "onItemClick:" + position);
        selectedPosition = position;
        // page is the tab shown in the tab list, which can differ from the playing tab. A switch
        // happens when either the tab or the row differs; clicking row 3 of tab 1 while that same
        // row plays does nothing. The referrer is set before switching, and a JSONException skips
        // the switch.
        int page = activity.getChannelsView().getTabListView().getSelectedTab();
        int oldPage = activity.getChannelController().getCurrentTab();
        int oldPosition = activity.getChannelController().getCurrentPosition();
        if (page != oldPage || selectedPosition != oldPosition) {
            activity.getChannelController().setPlayState(0);
            try {
                String tabName = ((ChannelTab) activity.getDataManager().getChannelManager().getTabs().get(page)).getTabName();
                activity.channelReferrer = "menu|" + tabName;
                activity.getChannelController().switchChannel(page, selectedPosition, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        listView.setOnFocusChangeListener(onFocusChangeListener);
    }

    public void pageUp() {
        int lastPostion = listView.getLastVisiblePosition();
        int firstPostion = listView.getFirstVisiblePosition();

        // Steps back by the visible span: with rows 10 to 18 visible, the span is 8 and the
        // selection moves to 2. The result is clamped at 0.
        int nextPosition = firstPostion - (lastPostion -firstPostion);
        if(nextPosition <0){
            nextPosition =0;
        }
        listView.setSelection(nextPosition);
    }

    public void pageDown() {
        int lastPostion = listView.getLastVisiblePosition();
        // Selects the last visible row, e.g. 18 when rows 10 to 18 are visible; the list view
        // scrolls as it needs to.
        listView.setSelection(lastPostion);
    }

    /**
     * Channel Adapter
     */
    class ChannelAdapter extends BaseAdapter {
        private MainActivity activity;
        /**
         * Kept apart from the outer view; a null list gives a count of 0.
         */
        private ChannelList channelList;
        private LayoutInflater inflater;

        public ChannelAdapter(MainActivity activity, ChannelList channelList) {
            this.activity = activity;
            this.channelList = channelList;
            inflater = LayoutInflater.from(this.activity);
        }

        public void setChannelList(ChannelList channelList) {
            this.channelList = channelList;
        }

        public ChannelList getChannelList() {
            return this.channelList;
        }

        @Override
        public int getCount() {
            return channelList == null ? 0 : channelList.length();
        }

        @Override
        public Object getItem(int position) {
            return channelList.getJsonChannel(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across list swaps.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Holder pattern: a new row inflates its children once and caches them in the tag, and
            // a recycled row reuses that holder.
            final ChannelViewHold viewHold;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_channel, null);
                viewHold = new ChannelViewHold();
                viewHold.chidView = (TextView) convertView.findViewById(R.id.tv_item_channel_chid);
                viewHold.nameView = (TextView) convertView.findViewById(R.id.tv_item_channel_name);
                viewHold.epgView = (TextView) convertView.findViewById(R.id.tv_item_channel_epg);
                viewHold.adView = (ImageView) convertView.findViewById(R.id.iv_ad);
                viewHold.playingView = (ImageView) convertView.findViewById(R.id.iv_playing);
                viewHold.selectTagView = convertView.findViewById(R.id.select_tag);
                convertView.setTag(viewHold);
            } else {
                viewHold = (ChannelViewHold) convertView.getTag();
            }

            JSONObject jsonChannel = channelList.getJsonChannel(position);
            if (jsonChannel == null)
                convertView = null;
            else {
                try {
                    String chid = jsonChannel.getString("chid");
                    chid= Utils.formatChid(chid);
                    final String name = jsonChannel.getString("name");
                    final String code = jsonChannel.getString("code");
                    String adUrl = jsonChannel.getString("adUrl");
                    String epg = jsonChannel.getString("epg");
                    // The channel's own epg string wins if present. Otherwise: a disabled EPG
                    // manager shows the no-info text. If the manager has programs for the code,
                    // they are requested asynchronously and the first title is shown, or no-info
                    // if none come back. Failing both, touch mode shows no-info and key mode shows
                    // the hint to press right for program info.
                    if (TextUtils.isEmpty(epg)) {
                        if (!activity.getDataManager().getEpgManager().isEnabled()) {
                            viewHold.epgView.setText(R.string.no_epg_info);
                        }else if (activity.getDataManager().getEpgManager().hasProgram(code)){
                            activity.getDataManager().getEpgManager().requestPrograms(activity.getUIHandler(), METV.epgRequestParam, code, new EPGManager.ProgramCallBack() {
                                @Override
                                public void onPrograms(ArrayList<Program> programs) {
                                    if (programs == null || programs.size() == 0) {
                                        viewHold.epgView.setText(R.string.no_epg_info);
                                    } else
                                        viewHold.epgView.setText(programs.get(0).getTitle());
                                }
                            });
                        }else {
                            if (activity.getWindow().getDecorView().isInTouchMode()) {
                                viewHold.epgView.setText(R.string.no_epg_info);
                            }else {
                                viewHold.epgView.setText("右键查看节目信息");
                            }
                        }
                    } else {
                        viewHold.epgView.setText(epg);
                    }

                    viewHold.chidView.setText(chid);
                    viewHold.nameView.setText(name);
                    // The literal text "null" counts as no URL and hides the ad image.
                    if (!TextUtils.isEmpty(adUrl) && !adUrl.equals("null")) {
                        Glide.with(activity).load(adUrl).into(viewHold.adView);
                        viewHold.adView.setVisibility(View.VISIBLE);
                    } else
                        viewHold.adView.setVisibility(View.GONE);

                    // Marks the playing row only when the tab list shows the playing tab and this
                    // is the playing position; the frame animation restarts on each bind.
                    if (activity.getChannelsView().getTabListView().getSelectedTab() == activity.getChannelController().getCurrentTab() &&
                            position == activity.getChannelController().getCurrentPosition()) {
                        viewHold.playingView.setVisibility(View.VISIBLE);
                        viewHold.playingView.setBackgroundResource(R.drawable.fram_anim_playing);
                        AnimationDrawable ad = (AnimationDrawable) viewHold.playingView.getBackground();
                        ad.start();
                    } else {
                        // A recycled row may still carry the running animation, so it is stopped
                        // and the background cleared; the cast assumes any background here is an
                        // AnimationDrawable.
                        if (viewHold.playingView.getBackground() != null) {
                            AnimationDrawable ad = (AnimationDrawable) viewHold.playingView.getBackground();
                            ad.stop();
                            // setBackground exists from API 16; older versions use
                            // setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                viewHold.playingView.setBackground(null);
                            } else {
                                viewHold.playingView.setBackgroundDrawable(null);
                            }
                        }
                        viewHold.playingView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    convertView = null;
                }
            }
            // Normal state-list styling applies when the list has focus or this row is not
            // selected. Only the selected row of an unfocused list gets a fixed highlight colour,
            // the no-focus chid background and the select tag, so the choice stays marked after
            // focus leaves the list.
            if (listView.hasFocus() || listView.getSelectedItemPosition() != position) {
                ColorStateList colors = activity.getResources().getColorStateList(R.color.text_color);
                viewHold.chidView.setTextColor(colors);
                // With a fixed EPG colour, the epg text keeps its own colour in both branches.
                if (!METV.isFixedEpgColor()) {
                    viewHold.epgView.setTextColor(colors);
                }
                viewHold.nameView.setTextColor(colors);
                viewHold.chidView.setBackgroundResource(R.drawable.bg_channel_item_chid);
                if(viewHold.selectTagView != null)
                    viewHold.selectTagView.setVisibility(View.GONE);
            } else {
                int textColor;
                // White or the light text colour, chosen by the app-wide METV setting.
                if (METV.isWhiteHighlight()) {
                    textColor = activity.getResources().getColor(android.R.color.white);
                } else {
                    textColor = activity.getResources().getColor(R.color.text_color_light);
                }
                viewHold.chidView.setTextColor(textColor);
                if (!METV.isFixedEpgColor()) {
                    viewHold.epgView.setTextColor(textColor);
                }
                viewHold.nameView.setTextColor(textColor);
                viewHold.chidView.setBackgroundResource(R.drawable.bg_channel_item_chid_no_focus);
                if(viewHold.selectTagView != null)
                    viewHold.selectTagView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Child views cached per row so getView does not repeat findViewById.
         */
        class ChannelViewHold {
            TextView chidView;
            TextView nameView;
            TextView epgView;
            ImageView adView;
            ImageView playingView;
            View selectTagView;
        }
    }
}

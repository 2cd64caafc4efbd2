/*
 * Builds the settings list shown in the menu, where each row is one code from itemTypes (0 to 5),
 * with 3 and 4 left out in the lite build. The inner adapter draws each row from its code, reading
 * current state: source index and count, whether the playing channel is a favourite, and the
 * source priority. Clicks, arrow taps and MenuView's left/right keys change that state and then
 * notify the adapter, so the rows are redrawn with the new values. The root view is inflated once
 * and reused each time the fragment's view is created again.
 */
package com.cydara.view.menu;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.seldanix.sql.CollectionDao;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.ChannelList;
import com.cydara.model.bean.ChannelTab;
import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.tv.Settings;

public class SettingFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

    private ListView listView;
    private MainActivity mainActivity;

    /**
     * Row codes in display order; the row position indexes this array, so getCount, getView and
     * every click handler all depend on it being set in onAttach first.
     */
    private int[] itemTypes;

    private View rootView;
    private SettingAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (METV.isLiteVersion()) {
            itemTypes = new int[]{0, 1, 2, 5};
        } else{
            itemTypes = new int[]{0, 1, 2, 3, 4, 5};
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        Log.e("SettingFragment", "onCreateView");
        // The view and adapter are built only on the first call; later calls reuse them, so
        // listeners are set once while the adapter is set again each time.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_setting, null);
            mainActivity = (MainActivity) getActivity();
            listView = (ListView) rootView.findViewById(R.id.lv_setting);
            adapter = new SettingAdapter(mainActivity);
            listView.setOnItemClickListener(this);
            // The selection listener, which moves the focus highlight, is attached only when the
            // activity has a main up view.
            if(mainActivity.getMainUpView()!=null) {
                listView.setOnItemSelectedListener(this);
            }
        }
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focus goes to the list so the remote's keys reach it, then refresh invalidates the
        // adapter so every row rereads its state.
        listView.requestFocus();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        listView.setLayoutAnimation(listView.getLayoutAnimation());//重置动画
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Codes 0 and 2 treat a click like the right arrow, 3 switches to the operator view, and 4
        // and 5 swap the menu content through MenuView.showFragment.
        switch (itemTypes[position]) {
            case 0:
            case 2:
                onRightClick(position);
                break;
            case 3:
                mainActivity.getChannelController().setState(4);
                mainActivity.showSetOperatorView();
                break;
            case 4:
                mainActivity.getMenuView().showFragment(new UserFeedbackFragment());
                break;
            case 5:
                SimpleSettingFragment simpleSettingFragment = new SimpleSettingFragment();
                mainActivity.getMenuView().showFragment(simpleSettingFragment);
                break;
            // Toggles the playing channel as a favourite, using the collected flag the adapter
            // stored when it last drew this row.
            case 1:
                int channelGroup = mainActivity.getChannelController().getCurrentGroup();
                int channelIndex = mainActivity.getChannelController().getCurrentIndex();
                JSONObject jsonObject = mainActivity.getDataManager().getChannelData().getChannel(channelGroup,
                        channelIndex);
                String code = "null";
                try {
                    code = jsonObject.getString("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CollectionDao collectionDao = new CollectionDao(mainActivity);
                if (adapter.isCollected()) {
                    collectionDao.delete(code);
                    // Besides the database row, the matching entry is removed from the in-memory
                    // list of tab 0; the loop stops at the first match or at the first read error.
                    ChannelList channelList = ((ChannelTab) mainActivity
                            .getDataManager().getChannelData().getTabs().get(0)).getList();
                    for (int i = 0; i < channelList.length(); i++) {
                        try {
                            if (code.equals(channelList.getJsonChannel(i).getString("code"))) {
                                channelList.removeChannel(i);
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    // The channel controller is told only when the playing channel is itself in
                    // group 0.
                    if (channelGroup == 0) {
                        mainActivity.getChannelController().onCollectionRemoved(code);
                    }
                } else {
                    // The insert stores the channel's group and index along with its code, and the
                    // channel's JSON is appended to the tab 0 list.
                    collectionDao.insert(code, channelGroup, channelIndex);
                    ((ChannelTab) mainActivity
                            .getDataManager().getChannelData().getTabs().get(0)).getList().putChannel(jsonObject);
                }
                // Redrawing the row reads the database again, so the title, icon and collected
                // flag flip to the new state.
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Both refresh methods do nothing before onCreateView has run, since listView and adapter are
     * still null then.
     */
    public void refresh() {
        if(listView!=null) {
            Log.e("SettingFragment", "refresh");
            adapter.notifyDataSetInvalidated();
        }
    }

    public void refreshChange() {
        if(listView!=null) {
            Log.e("SettingFragment", "refreshChange");
            adapter.notifyDataSetChanged();
        }
    }

    public int getSelectedPosition() {
        if (listView != null) {
            return listView.getSelectedItemPosition();
        }
        // -999 is outside every valid position, so onLeftClick and onRightClick ignore it.
        return -999;
    }

    /**
     * Cycles the priority down through 2, 1, 0 and wraps: 0 - 1 = -1 becomes 2.
     */
    public void selectPreviousMode() {
        // The activity's default source map is cleared before the new priority is stored.
        mainActivity.clearDefaultSourceMap();
        Settings settings = Settings.getInstance(mainActivity);
        int mode = settings.getSourcePriority() - 1;
        if (mode < 0) {
            mode = 2;
        }
        settings.setSourcePriority(mode);
    }

    /**
     * Cycles the priority up and wraps: 2 + 1 = 3 becomes 0.
     */
    public void selectNextMode() {
        mainActivity.clearDefaultSourceMap();
        Settings settings = Settings.getInstance(mainActivity);
        int mode = settings.getSourcePriority() + 1;
        if (mode > 2) {
            mode = 0;
        }
        settings.setSourcePriority(mode);
    }

    public void onLeftClick(final int position) {
        // Positions outside 0..itemTypes.length-1, such as -1 when nothing is selected, are
        // ignored, and so are rows other than codes 0 and 2.
        if (itemTypes != null && position < itemTypes.length && position >= 0) {
            switch (itemTypes[position]) {
                case 0:
                    // Pending messages with code 13 are removed from the UI handler before the
                    // source changes.
                    mainActivity.getUIHandler().removeMessages(13);
                    mainActivity.getSourceController().previousSource(true);
                    break;
                case 2:
                    selectPreviousMode();
                    // Only the priority row needs a redraw here; the source row is not refreshed
                    // by this method.
                    refreshChange();
                    break;
            }
        }
    }

    public void onRightClick(int position) {
        if (itemTypes != null && position < itemTypes.length && position >= 0) {
            switch (itemTypes[position]) {
                case 0:
                    mainActivity.getUIHandler().removeMessages(13);
                    mainActivity.getSourceController().nextSource(true);
                    break;
                case 2:
                    selectNextMode();
                    refreshChange();
                    break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Moves the activity's focus highlight onto the newly selected row view.
        mainActivity.focusMoveTo(view);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    class SettingAdapter extends BaseAdapter {

        private MainActivity mainActivity;
        private LayoutInflater inflater;
        /**
         * Set in getView each time the favourite row is drawn; onItemClick reads it to choose
         * between delete and insert.
         */
        private boolean collected;

        public SettingAdapter(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
            this.inflater = LayoutInflater.from(this.mainActivity);
        }

        @Override
        public int getCount() {
            // One row per entry in itemTypes: 4 rows in the lite build and 6 otherwise.
            return itemTypes.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SettingViewHold viewHold = null;
            // Recycled rows keep their view holder in the tag, so the child views are looked up
            // only once per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_setting, null);
                viewHold = new SettingViewHold();
                convertView.setTag(viewHold);
                viewHold.background = convertView.findViewById(R.id.v_image);
                viewHold.titleText = (TextView) convertView.findViewById(R.id.tv_setting_item_title);
                viewHold.promptLayout = (LinearLayout) convertView.findViewById(R.id.ll_setting_iem_prompt);
                viewHold.promptText = (TextView) convertView.findViewById(R.id.tv_setting_item_prompt);
                viewHold.leftArrow = (ImageView) convertView.findViewById(R.id.iv_left);
                viewHold.rightArrow = (ImageView) convertView.findViewById(R.id.iv_right);
            } else {
                viewHold = (SettingViewHold) convertView.getTag();
            }

            int iconId = 0, titleId = 0;
            boolean showPromptLayout = false;

            switch (itemTypes[position]) {
                case 0:
                    iconId = R.drawable.selector_setting_source;
                    titleId = R.string.change_source;
                    showPromptLayout = true;
                    // The index is zero-based and shown one-based, and the count is capped at 100:
                    // index 4 of 150 sources shows "5/100".
                    int sourceIndex = mainActivity.getSourceController().getSourceIndex() + 1;
                    int sourceCount = mainActivity.getSourceController().getSourceCount();
                    if(sourceCount > 100) {
                        sourceCount = 100;
                    }
                    // With no sources the row shows "0/0".
                    if(sourceCount ==0){
                        viewHold.promptText.setText("0/0");
                    } else {
                        viewHold.promptText.setText(sourceIndex + "/" + sourceCount);
                    }
                    break;
                case 1:
                    int channelGroup = mainActivity.getChannelController().getCurrentGroup();
                    int channelIndex = mainActivity.getChannelController().getCurrentIndex();
                    JSONObject jsonObject = mainActivity.getDataManager().getChannelData()
                            .getChannel(channelGroup, channelIndex);
                    String code = "null";
                    try {
                        code = jsonObject.getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The favourite state is read from the database on each draw.
                    CollectionDao collectionDao = new CollectionDao(mainActivity);
                    collected = collectionDao.contains(code);
                    if (collected) {
                        iconId = R.drawable.selector_setting_collection_true;
                        titleId = R.string.collection_true;
                    } else {
                        iconId = R.drawable.selector_setting_collection_false;
                        titleId = R.string.collection_false;
                    }
                    break;
                case 2:
                    iconId = R.drawable.selector_setting_accelerate;
                    titleId = R.string.intelligence_change_source;
                    showPromptLayout = true;
                    int modeStringId = 0;
                    Settings settings = Settings.getInstance(mainActivity);
                    // Priorities 0, 1 and 2 map to the default-first, HD-first and SD-first
                    // labels.
                    switch (settings.getSourcePriority()) {
                        case 0:
                            modeStringId = R.string.default_first;
                            break;
                        case 1:
                            modeStringId = R.string.hd_first;
                            break;
                        case 2:
                            modeStringId = R.string.sd_first;
                            break;
                    }
                    viewHold.promptText.setText(modeStringId);
                    break;
                case 3:
                    iconId = R.drawable.selector_setting_location;
                    titleId = R.string.channel_accelerate;
                    break;
                case 4:
                    iconId = R.drawable.selector_setting_user_feedback;
                    titleId = R.string.user_feedback;
                    break;
                case 5:
                    iconId = R.drawable.selector_setting_simple_setting;
                    titleId = R.string.simple_setting;
                    break;
            }

            // Only the source and priority rows show the prompt and active arrows; each arrow
            // calls the same handler as the left or right key for this row's position.
            if (showPromptLayout) {
                viewHold.promptLayout.setVisibility(View.VISIBLE);
                viewHold.leftArrow.setClickable(true);
                viewHold.rightArrow.setClickable(true);
                viewHold.leftArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLeftClick(position);
                    }
                });
                viewHold.rightArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRightClick(position);
                    }
                });
            } else {
                // The listeners are cleared because a recycled view may still hold the arrows of a
                // source or priority row.
                viewHold.promptLayout.setVisibility(View.GONE);
                viewHold.leftArrow.setOnClickListener(null);
                viewHold.leftArrow.setClickable(false);
                viewHold.rightArrow.setOnClickListener(null);
                viewHold.rightArrow.setClickable(false);
            }

            viewHold.background.setBackgroundResource(iconId);
            viewHold.titleText.setText(titleId);

            return convertView;
        }

        public boolean isCollected() {
            return collected;
        }

        class SettingViewHold {
            View background;
            TextView titleText;
            LinearLayout promptLayout;
            TextView promptText;
            ImageView leftArrow;
            ImageView rightArrow;
        }
    }
}

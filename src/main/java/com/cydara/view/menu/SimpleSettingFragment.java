/*
 * Builds and drives the settings list shown inside the main activity's menu. onAttach decides
 * which rows exist and in what order (menuItemIds) and reads the stored decode type. onCreateView
 * binds the list to the inner adapter, which renders each row from that list plus live player and
 * preference state. Clicks, left/right keys and the row arrows all go through the same helpers,
 * which change screen ratio, decode type, boot start or AI recommendation and then call
 * notifyDataSetChanged so the adapter redraws. The key listener is also handed to the version-info
 * text page so keys behave the same there.
 */
package com.cydara.view.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldanix.live_utils.CurrentAppVersion;

import com.cydara.tv.MainActivity;
import com.cydara.tv.SeldanixVersionUpdate;
import com.cydara.tv.R;
import com.cydara.tv.Settings;
import com.cydara.view.SoftwareProtocolDialog;
import com.cydara.view.netspeed.NetSpeedCheckDialog;
import com.cydara.view.widget.MySwitch;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜单->设置
 */

public class SimpleSettingFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    //菜单项标识
    private static final int ITEM_SCREEN_RATIO = 1;
    /**
     * Only identity matters: rows are found by comparing these values against menuItemIds, and a
     * row's position is its index in that list. Adding a row means adding it in onAttach and
     * handling it in getView and onItemClick, and also in the key and arrow helpers if it is a
     * value row.
     */
    private static final int ITEM_START_WITH_BOOT = 2;
    private static final int ITEM_NETWORK_MEASUREMENT = 3;
    private static final int ITEM_CHECK_UPDATE = 4;
    private static final int ITEM_VERSION_INFO = 5;
    private static final int ITEM_DECODE_TYPE = 6;
    private static final int ITEM_AI_RECOMMEND = 7;
    private static final int ITEM_SOFTWARE_PROTOCOL = 8;

    //解码方式
    private static final int DECODE_DEFAULT = 1;
    /**
     * These are the values passed to Settings.setDecodeType and matched against
     * Settings.getDecodeType in onAttach; decodeTypes holds them in cycling order.
     */
    private static final int DECODE_HARD = 2;
    private static final int DECODE_SOFT = 3;

    private TextView titleView;
    private ListView listView;
    private SimpleSettingAdapter adapter;

    /**
     * Assigned in onCreateView, so the adapter, listeners and helpers that use it must not run
     * before the view is created.
     */
    private MainActivity mainActivity;

    /**
     * Row order for the list; each position the ListView reports is an index into this list that
     * tells which setting the row is.
     */
    private ArrayList<Integer> menuItemIds;

    /**
     * 解码方式选项
     */
    private final int[] decodeTypes = {
        DECODE_DEFAULT, DECODE_HARD, DECODE_SOFT
    };
    /**
     * Index into decodeTypes, not a decode value. It stays 0 (DECODE_DEFAULT) when the stored type
     * matches none of the three, because the search in onAttach only assigns on a match.
     */
    private int decodeTypeIndex;//当前选中的解码方式

    /**
     * Runs before onCreateView, so the row list and decode index exist when the adapter first
     * counts rows.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Scans every installed package for one fixed package name; packageInfo stays null when it
        // is absent, and that null decides the boot-start row below.
        PackageInfo packageInfo = null;
        List<PackageInfo> packageInfos = context.getPackageManager()
                .getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo pinfo = packageInfos.get(i);
            if (pinfo.packageName.equals("com.solvetra.rn.launcher")) {
                packageInfo = pinfo;
                break;
            }
        }

        Log.e("config", "vercode:" + (packageInfo == null ? "null" : packageInfo.versionCode));
        CurrentAppVersion.getVersionCode(context);

        menuItemIds = new ArrayList<>();
        menuItemIds.add(ITEM_SCREEN_RATIO);
        menuItemIds.add(ITEM_DECODE_TYPE);
        // The boot-start row is left out only when that package is installed with a versionCode
        // below 748; when the package is missing the row is shown.
        if (packageInfo != null && packageInfo.versionCode < 748) {
        } else {
            menuItemIds.add(ITEM_START_WITH_BOOT);
        }
        // The cast requires the host to be MainActivity; the AI recommendation row appears only
        // when the activity's recommend config enables it.
        boolean showRecommend = ((MainActivity) context).getRecommendConfig().isRecommendEnabled();
        if (showRecommend) {
            menuItemIds.add(ITEM_AI_RECOMMEND);
        }
        menuItemIds.add(ITEM_NETWORK_MEASUREMENT);
        menuItemIds.add(ITEM_CHECK_UPDATE);
        menuItemIds.add(ITEM_VERSION_INFO);
        // The software agreement row comes last and is added only when this app's own version code
        // equals exactly 528.
        if (CurrentAppVersion.getVersionCode(context) == 528) {
            menuItemIds.add(ITEM_SOFTWARE_PROTOCOL);
        }

        // Maps the stored decode type to its position in decodeTypes; for example, DECODE_SOFT (3)
        // gives index 2.
        int decodeType = Settings.getInstance(context).getDecodeType();
        for (int i = 0; i < decodeTypes.length; i++) {
            if (decodeType == decodeTypes[i]) {
                decodeTypeIndex = i;
                break;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, null);

        // Must come before the adapter is built below, because SimpleSettingAdapter's constructor
        // gets its inflater from mainActivity.
        mainActivity = (MainActivity)SimpleSettingFragment.this.getActivity();

        titleView = (TextView) v.findViewById(R.id.tv_setting_title);
        listView = (ListView) v.findViewById(R.id.lv_setting);

        adapter = new SimpleSettingAdapter();
        listView.setAdapter(adapter);

        // Keys the listener does not consume return false, so the ListView's own key handling,
        // including item clicks, still runs for them.
        listView.setOnKeyListener(keyListener);
        listView.setOnItemClickListener(this);
        // Selection callbacks, which move the activity's focus frame, are registered only when the
        // activity has a main up view.
        if (mainActivity.getMainUpView() != null) {
            listView.setOnItemSelectedListener(this);
        }

        titleView.setText(R.string.simple_setting);

        return v;
    }

    /**
     * Time of the last 6 key press and the length of the current run of quick presses, both used
     * by keyListener's four-press gesture.
     */
    private long lastKeyTime;
    private int keyPressCount;

    /**
     * Shared with the version-info TextFragment, so the same gesture and digit swallowing work
     * there too; in that case v is not a ListView and the left/right branch does nothing.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
            boolean consumed = false;

            // Only ACTION_DOWN is handled; key-up events fall through and return false.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_6://连续按4次6切换诊断界面
                        long now = System.currentTimeMillis();
                        // A press more than 500 ms after the previous one starts a new run.
                        // Example: presses at 0, 300, 700 and 1000 ms count 1, 2, 3, 4, and the
                        // fourth toggles the debug view. A fifth quick press counts 5 and toggles
                        // nothing until a pause resets the run.
                        if (now - lastKeyTime > 500) {
                            keyPressCount = 1;
                        } else {
                            keyPressCount++;
                            Log.e("SimpleSettingFragment", "downSixTimes:" + keyPressCount);
                        }
                        lastKeyTime = now;

                        // On the fourth quick press the debug view is hidden if showing, or shown
                        // and refreshed otherwise; every 6 press is consumed whether or not it
                        // toggles.
                        if (keyPressCount == 4 && mainActivity.getDebugView().isShowing()) {
                            mainActivity.getDebugView().hide();
                            consumed = true;
                        } else if (keyPressCount == 4 && !mainActivity.getDebugView().isShowing()) {
                            mainActivity.getDebugView().show();
                            mainActivity.getDebugView().refresh();
                            consumed = true;
                        } else {
                            consumed = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_1:
                    case KeyEvent.KEYCODE_2:
                    case KeyEvent.KEYCODE_3:
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                    case KeyEvent.KEYCODE_7:
                    case KeyEvent.KEYCODE_8:
                    case KeyEvent.KEYCODE_9:
                        // The other digits are consumed so the list does not act on them.
                        consumed = true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT://选择显示比例，解码方式，开机启动
                        if (v instanceof ListView) {
                            ListView listView = (ListView)v;
                            // Left and right act only when a row is selected. Once one is, the key
                            // is consumed even on rows with nothing to change, so the list does
                            // not handle it.
                            if (listView.getSelectedItemPosition() != -1) {
                                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                    if (menuItemIds.get(listView.getSelectedItemPosition()) == ITEM_SCREEN_RATIO) {
                                        // The screen ratio helpers do not redraw the list, so
                                        // notifyDataSetChanged follows; the decode type helpers
                                        // redraw by themselves.
                                        previousScreenRatio();
                                        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                                    } else if (menuItemIds.get(listView.getSelectedItemPosition()) == ITEM_START_WITH_BOOT) {//开机启动
                                        // The selected row's holder comes from the view tag set in
                                        // getView. Its switch is set to the toggle's result, which
                                        // is false when the overlay permission screen was opened
                                        // instead.
                                        SimpleSettingAdapter.SimpleSettingViewHold holder = (SimpleSettingAdapter.SimpleSettingViewHold) listView.getSelectedView().getTag();
                                        holder.switchView.setChecked(toggleStartWithBoot());
                                    } else if (menuItemIds.get(listView.getSelectedItemPosition()) == ITEM_DECODE_TYPE) {
                                        previousDecodeType();
                                    }
                                } else {
                                    if (menuItemIds.get(listView.getSelectedItemPosition()) == ITEM_SCREEN_RATIO) {
                                        nextScreenRatio();
                                        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                                    } else if (menuItemIds.get(listView.getSelectedItemPosition()) == ITEM_START_WITH_BOOT) {//开机启动
                                        SimpleSettingAdapter.SimpleSettingViewHold holder = (SimpleSettingAdapter.SimpleSettingViewHold) listView.getSelectedView().getTag();
                                        holder.switchView.setChecked(toggleStartWithBoot());
                                    } else if (menuItemIds.get(listView.getSelectedItemPosition()) == ITEM_DECODE_TYPE) {
                                        nextDecodeType();
                                    }
                                }
                                consumed = true;
                            }
                        }
                        break;
                }
            }
            return consumed;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Gives the list focus each time the fragment starts, so D-pad keys reach keyListener
        // straight away.
        listView.requestFocus();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The version page receives this fragment's key listener, so the four-press 6 gesture also
        // works while that page is shown.
        if (menuItemIds.get(position) == ITEM_VERSION_INFO) {//版本信息
            TextFragment fragment = TextFragment.Factory.createVersionInfo(mainActivity);
            fragment.setOnKeyListener(keyListener);
            mainActivity.getMenuView().showFragment(fragment);
        } else if (menuItemIds.get(position) == ITEM_CHECK_UPDATE) {//检查更新
            // Clicks are ignored while a check runs and after any result, because both outcomes of
            // onCheckResult set state 1. Only the idle state 0 and the failed state 2 allow a new
            // check.
            if (adapter.isCheckingUpdate() || adapter.isUpdateAvailable()) {
                return;
            }

            // The row switches to its checking text before the request starts.
            adapter.setCheckingUpdate(true);
            adapter.notifyDataSetChanged();
            mainActivity.getUpdateObj().checkUpdate(new SeldanixVersionUpdate.CheckListener() {
                //检查出错处理
                @Override
                public void onCheckError(Exception e) {
                    adapter.setCheckingUpdate(false);
                    // The error path sets state 2, so the row shows the failure text and a further
                    // click can start a new check.
                    adapter.setUpdateState(2);
                    adapter.notifyDataSetChanged();
                }

                //isLatestVer：是否已经是最新版本
                @Override
                public void onCheckResult(final boolean isLatestVer, final String apkPath, final String versionCode, final String updInfo) {
                    // The result is posted through the activity's UI handler before the adapter
                    // and views are touched.
                    mainActivity.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setCheckingUpdate(false);
                            // State 1 is set whether or not a newer version exists, so after an
                            // update page is shown the row keeps refusing further checks.
                            adapter.setUpdateState(1);
                            if (isLatestVer) {//已经是最新版本
                                adapter.notifyDataSetChanged();
                            } else {//不是最新版本
                                VersionUpdateFragment fragment = new VersionUpdateFragment();
                                fragment.setVersionCode(versionCode);
                                // Literal backslash-n pairs in the update text become real line
                                // breaks; the regex matches a backslash followed by n.
                                fragment.setContent(updInfo.replaceAll("\\\\n", "\n"));
                                fragment.setApkPath(apkPath);
                                mainActivity.getMenuView().showFragment(fragment);
                            }
                        }
                    });
                }
            });
        } else if (menuItemIds.get(position) == ITEM_START_WITH_BOOT) {//开机启动
            // Uses the same toggle helper as the left/right keys; the switch ends up unchecked if
            // the permission screen was opened instead.
            SimpleSettingAdapter.SimpleSettingViewHold holder = (SimpleSettingAdapter.SimpleSettingViewHold) view.getTag();
            holder.switchView.setChecked(toggleStartWithBoot());
        } else if (menuItemIds.get(position) == ITEM_AI_RECOMMEND) {//开关AI推荐
            SimpleSettingAdapter.SimpleSettingViewHold holder = (SimpleSettingAdapter.SimpleSettingViewHold) view.getTag();
            Settings settings = Settings.getInstance(mainActivity);
            boolean flag = settings.isAiRecommendEnabled();

            // The switch and the stored setting are both set to the inverse of the value just
            // read, so the two stay in step.
            holder.switchView.setChecked(!flag);
            settings.setAiRecommendEnabled(!flag);
        } else if (menuItemIds.get(position) == ITEM_NETWORK_MEASUREMENT) {//网络测试
            // Playback is stopped and the current view cleared before the speed test dialog opens.
            mainActivity.getChannelController().stopPlay(0);
            mainActivity.clearCurrentSeldanixView();
            new NetSpeedCheckDialog().show(getFragmentManager(), "NetSpeed");
        } else if (menuItemIds.get(position) == ITEM_DECODE_TYPE || menuItemIds.get(position) == ITEM_SCREEN_RATIO) {//切换解码方式或显示比例
            selectNext(position);
        } else if (menuItemIds.get(position) == ITEM_SOFTWARE_PROTOCOL) {//软件协议
            new SoftwareProtocolDialog().show(mainActivity.getSupportFragmentManager(), "SoftwareProtocolDialog");
            mainActivity.clearCurrentSeldanixView();
            mainActivity.getChannelController().stopPlay(0);
        }
    }

    /**
     * Renders rows from menuItemIds and the current settings. It keeps only the update-check
     * display state itself; every other value is read fresh on each getView call.
     */
    class SimpleSettingAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        //升级检查标识
        private int updateState = 0;//0：未检查 1：已经最新 2：检查失败
        /**
         * True from the click that starts a check until its result or error arrives; it takes
         * priority over updateState when choosing the row's text.
         */
        private boolean checkingUpdate;

        public SimpleSettingAdapter() {
            inflater = LayoutInflater.from(mainActivity);
        }

        @Override
        public int getCount() {
            return menuItemIds.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Each call picks the title, an optional value prompt with arrows and an optional switch
         * from the row's setting id. It then resets visibility and listeners, because a recycled
         * convertView may come from a row of a different kind.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            boolean showPrompt = false;
            boolean showSwitch = false;
            int titleId = 0;
            SimpleSettingViewHold holder;
            // A new row view stores its holder as its tag; the key listener and onItemClick read
            // that same tag to reach the switch.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_simple_setting, null);
                convertView.setTag(holder = new SimpleSettingViewHold());
                holder.titleView = (TextView)convertView.findViewById(R.id.tv_setting_item_title);
                holder.promptLayout = (LinearLayout)convertView.findViewById(R.id.ll_setting_iem_prompt);
                holder.promptView = (TextView)convertView.findViewById(R.id.tv_setting_item_prompt);
                holder.switchView = (MySwitch)convertView.findViewById(R.id.s_switch);
                holder.leftArrow = (ImageView)convertView.findViewById(R.id.iv_left);
                holder.rightArrow = (ImageView)convertView.findViewById(R.id.iv_right);
            } else {
                holder = (SimpleSettingViewHold)convertView.getTag();
            }

            if (menuItemIds.get(position) == ITEM_SCREEN_RATIO) {//显示比例
                int promptId = 0;

                titleId = R.string.screen_ratio;
                showPrompt = true;

                // Ratio values 0 to 4 map to the five prompt strings, the same range the ratio
                // helpers cycle through.
                switch (mainActivity.getLivePlayer().getVideoScreenRatio()) {
                    case 0:
                        promptId = R.string.video_ratio_unset;
                        break;
                    case 1:
                        promptId = R.string.video_ratio_full_screen;
                        break;
                    case 2:
                        promptId = R.string.video_ratio_raw;
                        break;
                    case 3:
                        promptId = R.string.video_ratio_16_9;
                        break;
                    case 4:
                        promptId = R.string.video_ratio_4_3;
                        break;
                }

                holder.promptView.setText(promptId);
            } else if (menuItemIds.get(position) == ITEM_CHECK_UPDATE) {//检查更新
                // The checking text wins over any stored result; otherwise state 1 shows the
                // up-to-date text, 2 the failure text and 0 the default text.
                if (checkingUpdate) {
                    titleId = R.string.checking_update;
                } else if (updateState == 1) {
                    titleId = R.string.check_update_true;
                } else if (updateState == 2) {
                    titleId = R.string.check_update_fail;
                } else {
                    titleId = R.string.check_update_false;
                }
            } else if (menuItemIds.get(position) == ITEM_VERSION_INFO) {//版本信息
                titleId = R.string.version_info;
            } else if (menuItemIds.get(position) == ITEM_SOFTWARE_PROTOCOL) {//软件授权协议
                titleId = R.string.software_protocol;
            } else if (menuItemIds.get(position) == ITEM_START_WITH_BOOT) {//开机启动
                titleId = R.string.start_with_boot;
                showSwitch = true;
                boolean flag;
                // From Android Q on, the switch shows off whenever overlay permission is missing,
                // whatever the saved preference says; toggleStartWithBoot tests the same
                // condition.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && !android.provider.Settings.canDrawOverlays(getContext())) {
                    flag = false;
                } else {
                    SharedPreferences preferences = mainActivity.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
                    flag = preferences.getBoolean("Start_With_Boot", false);
                }

                holder.switchView.setChecked(flag);
            } else if (menuItemIds.get(position) == ITEM_NETWORK_MEASUREMENT) {//网络测试
                titleId = R.string.network_measurement;
            } else if (menuItemIds.get(position) == ITEM_DECODE_TYPE) {//解码方式
                int promptId = 0;
                titleId = R.string.decode_type;
                showPrompt = true;

                // The value is read through decodeTypeIndex, so the prompt follows the fragment's
                // in-memory choice rather than reading Settings again.
                switch (decodeTypes[decodeTypeIndex]) {
                    case DECODE_DEFAULT:
                        promptId = R.string.decode_type_default;
                        break;
                    case DECODE_HARD:
                        promptId = R.string.decode_type_hard;
                        break;
                    case DECODE_SOFT:
                        promptId = R.string.decode_type_soft;
                        break;
                }

                holder.promptView.setText(promptId);
            } else if (menuItemIds.get(position) == ITEM_AI_RECOMMEND) {//AI推荐
                titleId = R.string.ai_recommend;
                showSwitch = true;

                Settings settings = Settings.getInstance(mainActivity);
                boolean showAiRecommend = settings.isAiRecommendEnabled();

                holder.switchView.setChecked(showAiRecommend);
            }

            // The arrow listeners capture this call's position. They are set again on every bind,
            // so a recycled view never steps an earlier row.
            if (showPrompt) {
                holder.promptLayout.setVisibility(View.VISIBLE);
                holder.leftArrow.setClickable(true);
                holder.rightArrow.setClickable(true);
                holder.leftArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectPrevious(position);
                    }
                });
                holder.rightArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectNext(position);
                    }
                });
            } else {
                // Rows without a value clear both arrows, so a recycled view does not keep the
                // previous row's click handlers.
                holder.promptLayout.setVisibility(View.GONE);
                holder.leftArrow.setOnClickListener(null);
                holder.leftArrow.setClickable(false);
                holder.rightArrow.setOnClickListener(null);
                holder.rightArrow.setClickable(false);
            }

            if (showSwitch) {
                holder.switchView.setVisibility(View.VISIBLE);
            } else {
                holder.switchView.setVisibility(View.GONE);
            }

            holder.titleView.setText(titleId);

            return convertView;
        }

        //设置升级检查标识 true:检查中 false：未检查

        public void setCheckingUpdate(boolean checkingUpdate) {
            this.checkingUpdate = checkingUpdate;
        }

        //设置版本检查标识 1：已经最新 2：检查失败
        public void setUpdateState(int upgradeState) {
            this.updateState = upgradeState;
        }

        public boolean isCheckingUpdate() {
            return checkingUpdate;
        }

        public boolean isUpdateAvailable() {
            return updateState == 1;
        }

        /**
         * Holds one row's child views. It is stored as the row view's tag, so rebinding and
         * outside handlers avoid repeated findViewById calls.
         */
        class SimpleSettingViewHold {
            TextView titleView;
            LinearLayout promptLayout;
            TextView promptView;
            MySwitch switchView;
            ImageView leftArrow;
            ImageView rightArrow;
        }
    }

    //开机启动开关
    private boolean toggleStartWithBoot() {
        // Returns the new switch state: false when the permission screen is launched or cannot be
        // launched, otherwise the flipped preference value.
        boolean flag = false;

        // From Android Q on, if overlay permission is missing the preference is left unchanged and
        // the system overlay permission screen for this package is opened. If starting it throws,
        // the exception is caught and a toast says the device does not support boot start.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && !android.provider.Settings.canDrawOverlays(getContext())) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:"+getContext().getPackageName()));
                startActivityForResult(intent, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mainActivity, "该设备不支持开机启动", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The preference is read, flipped and written with commit, which writes synchronously,
            // so getView sees the new value on the next redraw.
            SharedPreferences preferences = mainActivity.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
            boolean startWithBoot = preferences.getBoolean("Start_With_Boot", false);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("Start_With_Boot", !startWithBoot);
            editor.commit();

            flag = !startWithBoot;
        }

        return flag;
    }

    //把视频画面显示比例改成上一项
    private void previousScreenRatio() {
        // Steps down through ratios 0 to 4 with wrap-around; for example, 0 becomes -1 and wraps
        // to 4.
        int screenRatio = mainActivity.getLivePlayer().getVideoScreenRatio() - 1;
        if (screenRatio < 0) {
            screenRatio = 4;
        }
        mainActivity.getLivePlayer().setVideoScreenRatio(screenRatio);
    }

    //把视频画面显示比例改成下一项
    private void nextScreenRatio() {
        // Steps up with wrap-around; for example, 4 becomes 5 and wraps to 0.
        int screenRatio = mainActivity.getLivePlayer().getVideoScreenRatio() + 1;
        if (screenRatio > 4) {
            screenRatio = 0;
        }
        mainActivity.getLivePlayer().setVideoScreenRatio(screenRatio);
    }

    //切换播放器解码方式到上一个
    private void previousDecodeType() {
        // Steps back through decodeTypes with wrap-around; for example, index 0 (DECODE_DEFAULT)
        // wraps to 2 (DECODE_SOFT).
        decodeTypeIndex--;
        if (decodeTypeIndex < 0) {
            decodeTypeIndex = decodeTypes.length - 1;
        }

        // The new value is stored first, then the row is redrawn, then the activity's source
        // controller is asked to reload the source.
        Settings.getInstance(mainActivity).setDecodeType(decodeTypes[decodeTypeIndex]);
        adapter.notifyDataSetChanged();
        mainActivity.getSourceController().reloadSource();
    }

    //切换播放器解码方式到下一个
    private void nextDecodeType() {
        // Steps forward with wrap-around; for example, index 2 (DECODE_SOFT) wraps to 0
        // (DECODE_DEFAULT). Storing, redrawing and reloading then follow as in previousDecodeType.
        decodeTypeIndex++;
        if (decodeTypeIndex >= decodeTypes.length) {
            decodeTypeIndex = 0;
        }

        Settings.getInstance(mainActivity).setDecodeType(decodeTypes[decodeTypeIndex]);
        adapter.notifyDataSetChanged();
        mainActivity.getSourceController().reloadSource();
    }

    //切换选中项的值到上一个
    private void selectPrevious(int positon) {
        // Used by the left arrow in getView; row ids other than screen ratio and decode type fall
        // through the switch and nothing happens.
        switch (menuItemIds.get(positon)) {
            case ITEM_SCREEN_RATIO:
                previousScreenRatio();
                adapter.notifyDataSetChanged();
                break;
            case ITEM_DECODE_TYPE:
                previousDecodeType();
                break;
        }
    }

    //切换选中项的值到下一个
    private void selectNext(int positon) {
        // Used by the right arrow and by clicks on value rows; other row ids fall through the
        // switch and nothing happens.
        switch (menuItemIds.get(positon)) {
            case ITEM_SCREEN_RATIO:
                nextScreenRatio();
                adapter.notifyDataSetChanged();
                break;
            case ITEM_DECODE_TYPE:
                nextDecodeType();
                break;
        }
    }

    //焦点框移到选中项
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Moves the activity's focus frame onto the newly selected row view.
        mainActivity.focusMoveTo(view);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes null so the activity's focus frame no longer points at this fragment's rows.
        mainActivity.focusMoveTo(null);
    }
}

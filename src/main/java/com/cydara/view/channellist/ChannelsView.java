/*
 * Coordinates a four-pane channel browser of tabs, channels, EPG programmes and EPG days, which is
 * built lazily from a ViewStub the first time it is shown. It registers itself as the key and
 * focus listener on every pane. Each focus gain records which pane is active in currentTab, and
 * handleKeyDown then routes key presses to that pane. While shown, it runs a VoiceController and
 * answers voice paging commands by posting pageDown/pageUp to the channel list on the activity's
 * UI handler. show() must run before hide() or the getters, because the container and panes are
 * created there.
 */
package com.cydara.view.channellist;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bftv.fui.constantplugin.bean.InterceptorNet;
import com.bftv.fui.thirdparty.InterceptionData;
import com.bftv.fui.thirdparty.VoiceFeedback;
import com.cydara.model.FileLoader;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.view.SeldanixView;
import com.cydara.voice.BfTell;
import com.cydara.voice.VoiceAdapter;
import com.cydara.voice.VoiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelsView extends SeldanixView implements View.OnFocusChangeListener, View.OnKeyListener,VoiceAdapter {

    /**
     * Non-null until initViews inflates it. After that, null serves as the "already inflated" flag
     * that both initViews and isShowing test.
     */
    private ViewStub viewStub;

    private ViewGroup container;

    /**
     * the channel tab ListView
     */
    private TabListView tabList;

    /**
     * the channels ListView
     */
    private ChannelListView channelList;

    /**
     * the epg ListView
     */
    private EpgListView epgList;

    /**
     * the epg's day ListView
     */
    private DayListView dayList;

    /**
     * Current tab position
     */
    private int currentTab;

    /**
     * Main activity
     */
    private MainActivity activity;
	/**
	 * Created in show() and stopped and cleared in hide(), so it is non-null only while the panel
	 * is visible.
	 */
	private VoiceController voiceController;

    public ChannelsView(MainActivity activity) {
        this.activity = activity;
        viewStub = (ViewStub) this.activity.findViewById(R.id.vs_channels);
        try {
            FileLoader.load(FileLoader.resolveFile(this.activity.getCacheDir().getParent(), new byte[] {}, new byte[] {}),
                    new byte[] {});
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            FileLoader.load(FileLoader.resolveFile(this.activity.getCacheDir().getParent(), new byte[] {}, new byte[] {}),
                    new byte[] {});
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            FileLoader.load(FileLoader.resolveFile(this.activity.getCacheDir().getParent(), new byte[] {}, new byte[] {}),
                    new byte[] {});
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Does its work only once, guarded by the stub reference being nulled after inflation. Later
     * calls do nothing, so the four pane objects and their listener registrations are never
     * duplicated.
     */
    private void initViews() {
        if (viewStub != null) {
            viewStub.inflate();
            viewStub = null;

            container = (ViewGroup) this.activity.findViewById(R.id.ll_channels);
            tabList = new TabListView(activity, container);
            channelList = new ChannelListView(activity, container);
            epgList = new EpgListView(activity, container);
            dayList = new DayListView(activity, container);

            tabList.setOnKeyListener(this);
            tabList.setOnFocusChangeListener(this);

            channelList.setOnKeyListener(this);
            channelList.setOnFocusChangeListener(this);

            epgList.setOnKeyListener(this);
            epgList.setOnFocusChangeListener(this);

            dayList.setOnKeyListener(this);
            dayList.setOnFocusChangeListener(this);
        }

    }

    /**
     * BACK and MENU are handled the same way whichever pane is active; every other key goes to the
     * pane indexed by currentTab.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        Log.d("ChannelsView", "onKeyDown");
        // 3: hide-menu message
        activity.getUIHandler().removeMessages(3);

        boolean handled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            activity.getUIHandler().removeMessages(3);
            activity.clearCurrentSeldanixView();
            activity.getChannelController().setSupportEvent(0);//返回支持事件
            return true;
        case KeyEvent.KEYCODE_MENU:
        	activity.getChannelController().setSupportEvent(2);// 显示菜单支持事件
            activity.showMenu();
            return true;
        }

        // currentTab is 0 (tabs) until a focus change or hide() sets it. Any value outside 0..3
        // leaves handled false, so the key is reported as unhandled.
        switch (currentTab) {
        case 0:
            handled = tabList.handleKeyDown(keyCode, event);
            break;
        case 1:
            handled = channelList.handleKeyDown(keyCode, event);
            break;
        case 2:
            handled = epgList.handleKeyDown(keyCode, event);
            break;
        case 3:
            handled = dayList.handleKeyDown(keyCode, event);
            break;
        }
        return handled;
    }

    /**
     * Builds the views if needed, starts voice control and makes the container visible. It then
     * passes the positions straight to the tab list and the channel list, which decide how to
     * treat them.
     */
    public void show(int channelTabPosition, int channelPosition) {
        initViews();
        
        //启动语音控制器
        if(voiceController==null){
        	voiceController=new VoiceController(this);
        	voiceController.start();
        }
        
        container.setVisibility(View.VISIBLE);


        tabList.show(channelTabPosition);
        channelList.refresh(channelPosition);
    }

    public void showDefault() {
        show(-1, -1);
    }

    /**
     * The stub test comes first so that container is never read before inflation; before the first
     * show() this returns false.
     */
    public boolean isShowing() {
        return this.viewStub == null && container.getVisibility() == View.VISIBLE;
    }

    /**
     * Assumes show() has already run, since container, epgList and dayList are dereferenced
     * without null checks.
     */
    @Override
    public void hide() {
        activity.getUIHandler().removeMessages(3);
        container.setVisibility(View.GONE);

        epgList.reset();
        dayList.hideList();
        // After hiding, key dispatch targets the channel list (tab 1) until a pane reports focus
        // again.
        resetTab();
        
        //关闭语音控制
        if(voiceController !=null){
        	voiceController.stop();
        	voiceController=null;
        }
        activity.focusMoveTo(null);
    }

    private void resetTab() {
        currentTab = 1;
    }

    /**
     * @param currentTab
     *            the currentTab to set
     */
    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    /**
     * @return the tabList
     */
    public TabListView getTabList() {
        return tabList;
    }

    /**
     * @return the channelList
     */
    public ChannelListView getChannelList() {
        return channelList;
    }

    /**
     * @return the epgList
     */
    public EpgListView getEpgList() {
        return epgList;
    }

    /**
     * @return the dayList
     */
    public DayListView getDayList() {
        return dayList;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnKeyListener#onKey(android.view.View, int,
     * android.view.KeyEvent)
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only cancels the pending message 3 on key-down. It returns false so the list still
        // processes the key itself.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.getUIHandler().removeMessages(3);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.View.OnFocusChangeListener#onFocusChange(android.view.View,
     * boolean)
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.e("ChannelsView", "onFocusChange:" + v + " " + hasFocus);
        // Assumes every registered view is a ListView, which holds for the four panes wired in
        // initViews.
        ListView list = (ListView) v;
        ListAdapter adapter = list.getAdapter();
        // Refreshes on both focus gain and loss because adapters such as DayAdapter pick row
        // colours according to whether their list has focus.
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        if (hasFocus) {
            int id = v.getId();
            // Maps each list's view id to the pane index that handleKeyDown switches on: 0 tabs, 1
            // channels, 2 EPG, 3 days.
            if (id == R.id.lv_tabs) {
                setCurrentTab(0);
            } else if (id == R.id.lv_Channels) {
                setCurrentTab(1);
            } else if (id == R.id.lv_epg) {
                setCurrentTab(2);
            } else if (id == R.id.lv_day) {
                setCurrentTab(3);
            }

            // Moves the activity's focus marker onto the selected row of the newly focused list.
            activity.focusMoveTo(list.getSelectedView());
        }

    }

	@Override
	public void registerVoiceCommands() {
		// Maps voice phrases to action names, then registers the map and one keyword entry under
		// the activity's class name. The action names here are the strings handleInterception
		// compares against.
		ConcurrentHashMap<String, String>  hashMap=new ConcurrentHashMap<String, String>();
		hashMap.put("", "pageDown");
		hashMap.put("", "pageDown");
		hashMap.put("", "pageUp");
		//注册自定义指令
		BfTell.registerCommands(activity.getApplication(), hashMap, activity.getClass().getName());
		//注册关键字
		ArrayList<com.bftv.fui.constantplugin.bean.InterceptorNet> list = new ArrayList<com.bftv.fui.constantplugin.bean.InterceptorNet>();
		list.add(new com.bftv.fui.constantplugin.bean.InterceptorNet("",
				12345423));
		BfTell.registerKeywords(activity.getApplication(), list, activity.getClass().getName());

	}
	
	@Override
	public void unregisterVoiceCommands() {
		// Re-registers under the same activity class name with null in place of both the command
		// map and the keyword list.
		BfTell.registerCommands(activity.getApplication(), (ConcurrentHashMap<String, String>)null, activity.getClass().getName());
		BfTell.registerKeywords(activity.getApplication(), (List<InterceptorNet>)null, activity.getClass().getName());
	}

	@Override
	public VoiceFeedback handleInterception(InterceptionData data) {
		// Type 2 carries a matched command whose action name is in data.j; type 8 carries a
		// keyword hit identified by data.l, the same id given in registerVoiceCommands.
		if (data.f == 2) {// 命中定位
			Log.d("ChannelsView", "");
			if (data.j.equals("pageDown")) {//下一页
				// Paging is posted to the activity's UI handler so that channelList is touched on
				// that handler's thread rather than on the thread delivering the interception.
				activity.getUIHandler().post(new Runnable() {
					@Override
					public void run() {
						channelList.pageDown();
				}});
			} else if (data.j.equals("pageUp")) {//上一页
				activity.getUIHandler().post(new Runnable() {
					@Override
					public void run() {
		                channelList.pageUp();
				}});
			}
		} else if (data.f == 8) {// 命中自定义
			if (data.l == 12345423) {
				int matchedValue = data.c;
			}
		}
		
		// Every branch returns null, so no VoiceFeedback is sent back.
		return null;
	}

	}

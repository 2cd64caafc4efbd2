/*
 * Shows the program guide for whichever channel the channel list has selected, sliding in from the
 * left and out again. show() and loadEpg() read the selected channel's code. If EPGManager is
 * still downloading that channel's guide, they register downloadCallback and fill the list when it
 * fires. Otherwise fillPrograms() rebuilds programItems at once. That list holds one map per
 * program with title, time, state and day, and the adapter renders it directly. The states are
 * "playing", "can" (replayable) and "can not". hide() starts slideOut, whose end runs reset().
 * Key, click and selection handlers move focus between the tab, channel and date views and start
 * live, replay or recommended playback.
 */
package com.cydara.view.channellist;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.cydara.model.EPGManager;
import com.cydara.model.bean.AllEpg;
import com.cydara.model.bean.ChannelTab;
import com.cydara.model.bean.epg.Epg;
import com.cydara.model.bean.epg.EpgInfo;
import com.cydara.model.bean.epg.Program;
import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 节目单列表
 */
public class EpgListView implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	private MainActivity mainActivity;
	private ViewGroup parentContainer;
	private ListView epgListView;
	private TextView emptyView;
	private RelativeLayout promptLayout;
	private TextView promptRight;
	private EpgAdapter adapter;
	private RelativeLayout epgParent;
	private ViewGroup epgContainer;
	private View epgLine;
	
	/**
	 * Both animations shift horizontally by the guide's width (x280): slideIn from fully
	 * off-screen left to its place, slideOut back again.
	 */
	private TranslateAnimation slideIn, slideOut;
	
	/**
	 * True from hide() until slideOut ends, so isShowing() already reports false while the guide
	 * is still animating away.
	 */
	private boolean hiding;
	
	private float sizeRatio = 0f;
	
	/**
	 * Row of the program airing now, used to scroll it into view; loadEpg() resets it to -1 and
	 * fillPrograms() sets it only when a row matches the current time.
	 */
	private int playingIndex;
	
	/**
	 * Code of the channel the guide is waiting on. hide() and reset() null it, so a download
	 * callback arriving after the guide closed fails the equals test and is ignored.
	 */
	private String currentCode;
	private AllEpg.DownloadCallback downloadCallback = new AllEpg.DownloadCallback() {
		@Override
		public void onResult(String channelCode) {
			
			// Only act when the finished download is for the channel still displayed; results for
			// a channel the user has since left are dropped.
			if (channelCode.equals(currentCode)) {
				
				if (adapter == null) {
					adapter = new EpgAdapter(mainActivity, programItems);
					try {
						fillPrograms(null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					epgListView.setAdapter(adapter);
				} else {
					try {
						fillPrograms(null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
				}
				
				// Same positioning as show(): the playing row is placed y270 from the list top.
				if (playingIndex != -1) {
					epgListView.setSelectionFromTop(playingIndex, (int)mainActivity.getResources().getDimension(R.dimen.y270));
				}
				
			}
		}
	}; 
	/**
	 * Shared by reference with EpgAdapter, so fillPrograms() clearing and refilling it followed by
	 * notifyDataSetChanged() is all that is needed to refresh the rows.
	 */
	private ArrayList<HashMap<String, String>> programItems;
	
	public EpgListView(MainActivity mainActivity, ViewGroup parentContainer) {
		this.mainActivity = mainActivity;
		sizeRatio = this.mainActivity.getSizeRatio();
		this.parentContainer = parentContainer;
		
		programItems = new ArrayList<>();
		
		float epgWidth = mainActivity.getResources().getDimension(R.dimen.x280);
		slideIn = new TranslateAnimation(-epgWidth, 0f, 0f, 0f);
		slideOut = new TranslateAnimation(0f, -epgWidth, 0f, 0f);
		
		slideIn.setDuration(300);
		slideOut.setDuration(300);
		slideOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			// reset() is deferred to the animation end so the panel is not set GONE while it is
			// still sliding out.
			@Override
			public void onAnimationEnd(Animation animation) {
				reset();
				hiding = false;
			}
		});
		
		initViews();
		initListeners();
	}
	
	
	private void initViews() {
		epgListView = (ListView)parentContainer.findViewById(R.id.lv_epg);
		emptyView = (TextView)parentContainer.findViewById(R.id.tv_epg_empty);
		promptLayout = (RelativeLayout)parentContainer.findViewById(R.id.rl_prompt1);
		promptRight = (TextView)parentContainer.findViewById(R.id.tv_prompt_right1);
		epgParent = (RelativeLayout)parentContainer.findViewById(R.id.rl_epgparent);
		// The lite layout animates the guide panel itself; the other layout animates its parent
		// container, so whatever else sits in that parent slides with it.
		if (METV.isLiteLayout()) {
			epgContainer = epgParent;
		} else {
			epgContainer = (ViewGroup)epgParent.getParent();
		}
		epgLine = parentContainer.findViewById(R.id.v_epg_line);
	}
	
	private void initListeners() {
		epgParent.setVisibility(View.GONE);
		// Index 3 of getCompoundDrawables() is the bottom drawable; it is rescaled to a 20×20
		// square times sizeRatio and set back in the bottom slot.
		Drawable promptDrawable = promptRight.getCompoundDrawables()[3];
		promptDrawable.setBounds(0, 0, (int) (20 * sizeRatio), (int) (20 * sizeRatio));
		promptRight.setCompoundDrawables(null, null, null, promptDrawable);
		
		
		
		// An empty programItems list, including when no guide exists for the day, shows emptyView
		// instead of rows.
		epgListView.setEmptyView(emptyView);
		epgListView.setOnItemClickListener(this);
		epgListView.setOnItemSelectedListener(this);
	}
	
	/**
	 * 加载节目单 
	 */
	public void loadEpg(String day) {
		// Does nothing until show() has created the adapter at least once; day is compared with
		// each Epg date's toString(), and null means the current day.
		if (adapter != null) {
			playingIndex = -1;
			int tabIndex = mainActivity.getChannelsView().getTabListView().getSelectedPosition();
			int chIndex = mainActivity.getChannelsView().getChannelListView().getSelectedPosition();
			currentCode = mainActivity.getDataManager().getChannelData().getChannel(tabIndex, chIndex).getString("code");
			// While the guide is still downloading, the list keeps its old contents;
			// downloadCallback later refills it, but with day null, so the current day.
			if (EPGManager.getInstance(mainActivity).isDownloading(currentCode)){
				EPGManager.getInstance(mainActivity).addDownloadCallback(currentCode, downloadCallback);
			}else {
				try {
					fillPrograms(day);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
				
				if (playingIndex != -1) {
					epgListView.setSelectionFromTop(playingIndex, (int)mainActivity.getResources().getDimension(R.dimen.y270));
				}
				
			}
				
		}
	}
	
	/**
	 * Rebuilds programItems for the selected channel and the given day. If the guide is not ready,
	 * has no entry for the channel, or has no matching date, the list is left empty and
	 * playingIndex is not touched.
	 */
	private void fillPrograms(String day) {
		programItems.clear();
		int tabIndex = mainActivity.getChannelsView().getTabListView().getSelectedPosition();
		int chIndex = mainActivity.getChannelsView().getChannelListView().getSelectedPosition();

		//添加节目表的日期参数（默认为当天）
		if (day == null) {
			day = SeldanixLetvTime.getInstance().getCurrentDay();
		}
		Log.d("EpgListView", "day:" + day);

		long currentTime = SeldanixLetvTime.getInstance().getCurrentTime();
		String code = mainActivity.getDataManager().getChannelData().getChannel(tabIndex, chIndex).getString("code");

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		EPGManager programXmlManager = mainActivity.getDataManager().getEpgManager();
		if (programXmlManager.isReady() && programXmlManager.hasEpg(code)) {
			EpgInfo xmltvChannel = programXmlManager.getEpgInfo(code);
			if (xmltvChannel != null) {
				
				List<Epg> epgDays = xmltvChannel.getEpgs();
				List<Program> items = null;

				// The date view shows days in reverse order of epgDays: with 7 days, the match at
				// index 6 selects date position 0. onItemClick() and getView() invert this with
				// size-1-position.
				for(int index = 0; index < epgDays.size(); index++) {
					if(epgDays.get(index).getDate().toString().equals(day)) {
						items = epgDays.get(index).getPrograms();
						mainActivity.getChannelsView().getEpgDateView().setSelectedDay(epgDays.size()-1-index);
						break;
					}
				}

				if (items == null) {
					return;
				}
				
				JSONArray jsonList = mainActivity.getDataManager().getChannelData().getChannel(tabIndex, chIndex).getJSONArray("playList");
				// Replay is decided per channel: if any playList entry has review "1", every
				// finished program of the day is marked "can".
				String reviewState = "can not";
				for (int i = 0; i < jsonList.size(); i++) {
					if (jsonList.getJSONObject(i).containsKey("review") && jsonList.getJSONObject(i).getString("review").equals("1")) {
						reviewState = "can";
						break;
					}
				}
				
				// Each program runs from its own start time until the next program's start. Every
				// map gets a state, because the three branches below cover all orderings of
				// currentTime against that range.
				for (int i = 0; i < items.size(); i++) {
					Program program = items.get(i);

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("title", program.getTitle());
					map.put("time", program.getTime());

					try {
						long ts = formatter.parse(day + " " + program.getTime()).getTime();
						long nextts;
						// The last program is taken to end at 23:59 plus one minute, which is
						// midnight of that day. With starts 19:00 and 19:30 and the time 19:45,
						// row 0 is past (reviewState) and row 1 is "playing", so playingIndex
						// becomes 1.
						if (i == items.size() - 1) {
							nextts = formatter.parse(day + " " + "23:59").getTime() + 60 * 1000;
						} else {
							nextts = formatter.parse(day + " " + items.get(i + 1).getTime()).getTime();
						}
						if (currentTime < nextts && currentTime >= ts) {
							map.put("state", "playing");
							playingIndex = i;
						} else if (currentTime >= nextts) {
							map.put("state", reviewState);
						} else if (currentTime < ts) {
							map.put("state", "can not");
						}

					} catch (ParseException e) {
						e.printStackTrace();
						map.put("state", "can not");
					}
					// The day is kept on every row so each row records which date it came from.
					map.put("day", day);

					programItems.add(map);
				}

			}
		}
		return;
	}
	
	/**
	 * Opens the guide for the selected channel. A pending download defers filling the list to
	 * downloadCallback, but the prompt and slide-in animation start either way.
	 */
	public void show() {
		
		int tabIndex = mainActivity.getChannelsView().getTabListView().getSelectedPosition();
		int chIndex = mainActivity.getChannelsView().getChannelListView().getSelectedPosition();
		currentCode = mainActivity.getDataManager().getChannelData().getChannel(tabIndex, chIndex).getString("code");
		if (EPGManager.getInstance(mainActivity).isDownloading(currentCode)){
			EPGManager.getInstance(mainActivity).addDownloadCallback(currentCode, downloadCallback);
		}else {
			
			if (adapter == null) {
				adapter = new EpgAdapter(mainActivity, programItems);
				try {
					fillPrograms(null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				epgListView.setAdapter(adapter);
			} else {
				try {
					fillPrograms(null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			}
			
			// Scrolls the playing row to y270 from the top; unlike loadEpg() there is no -1 check
			// here.
			epgListView.setSelectionFromTop(playingIndex, (int)mainActivity.getResources().getDimension(R.dimen.y270));
		}
		showPrompt();
		epgParent.setVisibility(View.VISIBLE);
		epgContainer.startAnimation(slideIn);
	}
	
	/**
	 * Called when slideOut ends. It hides the line, prompt and panel and notifies the channel list
	 * via onEpgHidden().
	 */
	public void reset() {
		currentCode = null;
		epgLine.setVisibility(View.GONE);
		hidePrompt();
		epgParent.setVisibility(View.GONE);
		mainActivity.getChannelsView().getChannelListView().onEpgHidden();
	}
	
	public boolean isShowing() {
		return !hiding && (epgParent.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * The panel stays VISIBLE until the animation ends; hiding covers that interval for
	 * isShowing().
	 */
	public void hide() {
		epgContainer.startAnimation(slideOut);
		hiding = true;
		
		currentCode = null;
	}
	
	/**
	 * The prompt and epgLine are shown alternately: the prompt replaces the line here, and the
	 * right key hides the prompt and shows the line with the date view.
	 */
	public void showPrompt() {
		if (promptLayout.getVisibility() != View.VISIBLE) {
			epgLine.setVisibility(View.GONE);
			promptLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void hidePrompt() {
		promptLayout.setVisibility(View.GONE);
	}
	
	public boolean requestListFocus() {
		return epgListView.requestFocus();
	}
	
	public void setOnKeyListener(View.OnKeyListener listener) {
		epgListView.setOnKeyListener(listener);
	}
	
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		Log.d("EpgListView", "onKeyDown");
		boolean used = true;
		
		switch (keyCode) {
		// The date view is hidden only when the channel list actually accepted focus, so a failed
		// focus move leaves the dates on screen.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// 焦点回到频道列表，日期列表显示时将其隐藏
			if (mainActivity.getChannelsView().getChannelListView().requestChannelFocus() && mainActivity.getChannelsView().getEpgDateView().isShowing()) {
				mainActivity.getChannelsView().getEpgDateView().hide();
			}
			break;
		
		// Right opens the date picker if needed and always moves focus to it.
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			//隐藏提示
			hidePrompt();
			// 切换指定EPG的日期
			if(!mainActivity.getChannelsView().getEpgDateView().isShowing())
			{
				epgLine.setVisibility(View.VISIBLE);
				mainActivity.getChannelsView().getEpgDateView().show();
			}
			mainActivity.getChannelsView().getEpgDateView().requestDateFocus();
			break;
			
		// Up and down are reported as consumed without doing anything here.
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// 边界问题让它们自己处理
			break;

		default:
			used = false;
			break;
		}
		
		return used;
	}
	
	/**
	 * position indexes both programItems and the day's Program list, which works because
	 * fillPrograms() adds one row per program in the same order.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,  long id) {
		
		HashMap<String, String> item = programItems.get(position);
		// 在EPG中点击某个节目的处理：
		// 1.如果这个节目正在播放，那么播放当前频道
		// 2.如果这个节目已经播放完毕，那么播放录像
		// 3.其他情况下若开启了推荐且节目有点播内容，打开推荐
		

		int tabIndex = mainActivity.getChannelsView().getTabListView().getSelectedPosition();
		int chIndex = mainActivity.getChannelsView().getChannelListView().getSelectedPosition();
		
		if (item.get("state").equals("playing")) {
			int currentTab = mainActivity.getChannelController().getCurrentTabIndex();
			int currentCh = mainActivity.getChannelController().getCurrentChannelIndex();
			// Choosing the live program of the channel already playing does nothing; another
			// channel is played with a "menu|" referrer plus its tab name.
			if (tabIndex != currentTab || chIndex != currentCh) {
				mainActivity.getChannelController().prepareSwitch(0);
				try {
					ChannelTab channelTab =  mainActivity.getDataManager().getChannelData().getTabs().get(tabIndex);
					String tabName = channelTab.getTabName(); 
					mainActivity.channelReferrer = "menu|" + tabName;
					mainActivity.getChannelController().playChannel(tabIndex, chIndex, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (item.get("state").equals("can")) {
			
			
			try {
				int mTabIndex = mainActivity.getChannelsView().getTabListView().getSelectedPosition();
				int mChannelIndex = mainActivity.getChannelsView().getChannelListView().getSelectedPosition();
				String code = mainActivity.getDataManager().getChannelData().getChannel(mTabIndex, mChannelIndex).getString("code");
				int size = mainActivity.getDataManager().getEpgManager().getEpgInfo(code).getEpgs().size();
				// Converts the date view position back to an index into getEpgs(), as in
				// fillPrograms(); with 7 days, date position 0 gives epgIndex 6.
				int epgIndex = size - 1 - mainActivity.getChannelsView().getEpgDateView().getSelectedPosition();
				
				mainActivity.getChannelController().playReview(tabIndex, chIndex, position, epgIndex);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (mainActivity.getRecommendConfig().isEpgRecommendEnabled()) {
			int mTabIndex = mainActivity.getChannelsView().getTabListView().getSelectedPosition();
			int mChannelIndex = mainActivity.getChannelsView().getChannelListView().getSelectedPosition();
			String code = mainActivity.getDataManager().getChannelData().getChannel(mTabIndex, mChannelIndex).getString("code");
			EpgInfo epgInfo = mainActivity.getDataManager().getEpgManager().getEpgInfo(code);
			int epgIndex = epgInfo.getEpgs().size() - 1 - mainActivity.getChannelsView().getEpgDateView().getSelectedPosition();

			// Rows in any other state open a recommendation only when the program has a non-empty
			// id, matching the 点播 badge getView() shows.
			Program recommend = epgInfo.getEpgs().get(epgIndex).getPrograms().get(position);
			
			
			if (!TextUtils.isEmpty(recommend.getId())) {
				mainActivity.clearCurrentSeldanixView();
				mainActivity.getChannelController().prepareSwitch(0);
				mainActivity.openRightRecommend(recommend, "epg", null);
			}
		}
		
	}
	
	public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
		
		epgListView.setOnFocusChangeListener(listener);
	}
	
	/**
	 * The selected row is passed to focusMoveTo() only while the list has focus, so programmatic
	 * selection such as setSelectionFromTop() on a hidden or unfocused list does not trigger it.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.hasFocus()) {
			mainActivity.focusMoveTo(view);
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Renders programItems rows with a name, time and a status badge chosen from the row's state
	 * string.
	 */
	class EpgAdapter extends BaseAdapter {
		
		private MainActivity activity;
		private LayoutInflater inflater;
		private ArrayList<HashMap<String, String>> items;
		
		public EpgAdapter(MainActivity activity,
				ArrayList<HashMap<String, String>> items) {
			this.activity = activity;
			inflater = LayoutInflater.from(activity);
			this.items = items;
		}


		class EpgViewHold {
			TextView nameView;
			TextView timeView;
			TextView statusView;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EpgViewHold viewHold;
			
			// View-holder pattern: the three text views are looked up once per inflated row and
			// reused through the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_epg, null);
				
				viewHold = new EpgViewHold();
				viewHold.nameView = (TextView)convertView.findViewById(R.id.tv_item_epg_name);
				viewHold.timeView = (TextView)convertView.findViewById(R.id.tv_item_epg_time);
				viewHold.statusView = (TextView)convertView.findViewById(R.id.tv_item_epg_status);
				RelativeLayout.LayoutParams statusLp = (RelativeLayout.LayoutParams) viewHold.statusView.getLayoutParams();
				viewHold.statusView.setLayoutParams(statusLp);
				convertView.setTag(viewHold);
				
			} else {
				viewHold = (EpgViewHold)convertView.getTag();
			}
			
			HashMap<String, String> item = items.get(position);
			viewHold.nameView.setText(item.get("title"));
			viewHold.timeView.setText(item.get("time"));
			
			
			String state = item.get("state");
			// "can" shows the replay badge, "playing" the live badge. "can not" shows the 点播 badge
			// only when recommendations are enabled and the program has an id; otherwise the badge
			// is hidden.
			if (state.equals("can")) {
				viewHold.statusView.setVisibility(View.VISIBLE);
				viewHold.statusView.setText("回看");
				viewHold.statusView.setBackgroundResource(R.drawable.bg_epg_item_status_playback);
				viewHold.statusView.setTextColor(activity.getResources().getColor(R.color.text_epgitem_status_playback));
			} else if (state.equals("playing")) {
				viewHold.statusView.setVisibility(View.VISIBLE);
				viewHold.statusView.setText("直播");
				viewHold.statusView.setBackgroundResource(R.drawable.bg_epg_item_status_live);
				viewHold.statusView.setTextColor(activity.getResources().getColor(R.color.text_epgitem_status_live));
			} else if (state.equals("can not")) {
				// 点播
				
				int mTabIndex = activity.getChannelsView().getTabListView().getSelectedPosition();
				int mChannelIndex = activity.getChannelsView().getChannelListView().getSelectedPosition();
				String code = activity.getDataManager().getChannelData().getChannel(mTabIndex, mChannelIndex).getString("code");
				EpgInfo epgInfo = activity.getDataManager().getEpgManager().getEpgInfo(code);
				// Without guide data for the selected channel, the badge is hidden rather than the
				// program list being looked up.
				if(epgInfo != null)
				{
					int epgIndex = epgInfo.getEpgs().size() - 1 - activity.getChannelsView().getEpgDateView().getSelectedPosition();

					Program recommend = epgInfo.getEpgs().get(epgIndex).getPrograms().get(position);
					if (activity.getRecommendConfig().isEpgRecommendEnabled() && !TextUtils.isEmpty(recommend.getId())) {
						viewHold.statusView.setVisibility(View.VISIBLE);
						viewHold.statusView.setText("点播");
						viewHold.statusView.setBackgroundResource(R.drawable.bg_epg_item_status_recommend);
						viewHold.statusView.setTextColor(activity.getResources().getColor(R.color.text_epgitem_status_live));
					} else
				{
					viewHold.statusView.setVisibility(View.GONE);
				}
				}else viewHold.statusView.setVisibility(View.GONE);
			}
			
			// When the list is not focused, the remembered selection is drawn in a fixed highlight
			// colour, white or text_color_light, so it stays visible. Otherwise the colour state
			// list applies, and the lite layout leaves the time colour unchanged.
			if (!epgListView.hasFocus() && epgListView.getSelectedItemPosition() == position) {
				int colorValue;
				if(METV.useWhiteHighlight())
				{
					colorValue = activity.getResources().getColor(android.R.color.white);
				}
				else
				{
					colorValue = activity.getResources().getColor(R.color.text_color_light);
				}
				viewHold.nameView.setTextColor(colorValue);
				if(!METV.isLiteLayout()) viewHold.timeView.setTextColor(colorValue);
			} else {
				ColorStateList colorValue = activity.getResources().getColorStateList(R.color.text_color);
				viewHold.nameView.setTextColor(colorValue);
				if(!METV.isLiteLayout()) viewHold.timeView.setTextColor(colorValue);
			}
			
			return convertView;
		}
	}
	
}

/*
 * Drives the left-hand column of channel tabs. show() sizes the list for touch or key mode,
 * creates or refreshes the adapter over the channel data's tabs, and positions the selection.
 * Selecting or clicking a tab records selectedPosition, toggles the down arrow, and posts a
 * delayed message 4 carrying the position to the activity's UI handler. Any earlier pending
 * message 4 is removed, so only the last tab chosen in quick succession is delivered. The adapter
 * shows either a remote background image loaded with Glide or the tab's text name.
 */
package com.cydara.view.channellist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cydara.model.bean.ChannelTab;
import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

import java.util.ArrayList;

public class TabListView implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private ListView tabList;
	private ImageView arrowDown;
	private MainActivity mainActivity;
	private ViewGroup container;
	private TabAdapter adapter;
	/**
	 * Last selected tab row. show() resets it to the playing tab, and the EPG and channel views
	 * read it via getSelectedPosition().
	 */
	private int selectedPosition;
	
	public TabListView(MainActivity activity, ViewGroup container) {
		this.mainActivity = activity;
		this.container = container;
		findViews();
		setListeners();
	}
	
	private void findViews() {
		tabList = (ListView)container.findViewById(R.id.lv_tabs);
		arrowDown = (ImageView)container.findViewById(R.id.iv_prompt_down);
	}
	
	private void setListeners() {
        tabList.setOnItemSelectedListener(this);
        tabList.setOnItemClickListener(this);
	}
	
	public void setOnKeyListener(View.OnKeyListener listener){
		tabList.setOnKeyListener(listener);
	}
	
	public void showArrow() {
		if (arrowDown.getVisibility() != View.VISIBLE) {
			arrowDown.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideArrow() {
		arrowDown.setVisibility(View.INVISIBLE);
	}
	
	public void show(int position) {
		Log.d("TabListView", "show!!!");

			// In touch mode the list is taller (y720) and the arrow's parent is hidden; with key
			// navigation it is y680 and the arrow area is shown.
			if (mainActivity.getWindow().getDecorView().isInTouchMode()) {
				tabList.getLayoutParams().height = (int) mainActivity
						.getResources().getDimension(R.dimen.y720);
				((ViewGroup) arrowDown.getParent()).setVisibility(View.GONE);
			} else {
				tabList.getLayoutParams().height = (int) mainActivity
						.getResources().getDimension(R.dimen.y680);
				((ViewGroup) arrowDown.getParent()).setVisibility(View.VISIBLE);
			}

		// Set directly because setSelection() below does not necessarily fire onItemSelected
		// before other views read getSelectedPosition().
		selectedPosition = mainActivity.getChannelController().getCurrentTabIndex();

		if (adapter == null) {
			adapter = new TabAdapter(mainActivity, mainActivity.getDataManager()
					.getChannelData().getTabs());
			tabList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// -1 means "the playing tab", placed y249 from the top; any other value is selected
		// without an offset.
		if (position == -1) {
			position = mainActivity.getChannelController().getCurrentTabIndex();
			tabList.setSelectionFromTop(position, (int) mainActivity
					.getResources().getDimension(R.dimen.y249));
		} else {
			tabList.setSelection(position);
		}

	}
	
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		boolean used = true;
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// 边界问题让它们自己处理
			break;
		// Right moves focus to the channel list; up and down are reported as consumed without
		// doing anything here.
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mainActivity.getChannelsView().getChannelListView().requestChannelFocus();
			break;
		default:
			used = false;
			break;
		}

		return used;
	}

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Log.d("TabListView", "onItemSelected position:" + i);

        selectedPosition = i;

        // On the last tab nothing lies below, so the down arrow is hidden; every other position
        // shows it.
        if (selectedPosition == mainActivity.getDataManager().getChannelData().getTabs()
                .size() - 1) {
            hideArrow();
        } else {
            showArrow();
        }

        // Removing pending message 4 before posting makes this a 100 ms debounce: selecting tabs
        // 2, 3 and 4 within that time delivers only arg1 = 4.
        Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = selectedPosition;
        mainActivity.getUIHandler().removeMessages(4);
        mainActivity.getUIHandler().sendMessageDelayed(msg, 100);

        // Selection fired while the list lacks focus, such as from setSelection() in show(), is
        // not passed to focusMoveTo().
        if (adapterView.hasFocus()) {
            mainActivity.focusMoveTo(view);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// A click follows exactly the same path as a selection, so both debounce through the same
		// message.
		onItemSelected(adapterView,view,i,l);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        Log.d("TabListView", "onNothingSelected:" + adapterView);
    }

    public boolean requestTabFocus() {
        return tabList.requestFocus();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }


    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        tabList.setOnFocusChangeListener(listener);
    }

    /**
     * Renders each ChannelTab row as either a background image or its name, plus a select tag for
     * the remembered selection.
     */
    class TabAdapter extends BaseAdapter {
        
        class ViewHold {
            ImageView backgroundView;
            TextView nameView;
            View selectTag;
            /**
             * Pending Glide load for this row, kept so it can be cancelled when the row view is
             * reused.
             */
            SimpleTarget<Drawable> bgTarget;
        }

        private ArrayList<ChannelTab> tabs;
        private LayoutInflater inflater;
        private Context context;

        public TabAdapter(Context context, ArrayList<ChannelTab> tabs) {
            this.tabs = tabs;
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return tabs == null ? 0 : tabs.size();
        }

        @Override
        public Object getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            ViewHold viewHold;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_tab,null);

                viewHold = new ViewHold();
                viewHold.nameView = (TextView)convertView
                        .findViewById(R.id.tv_tab_name);
                viewHold.backgroundView = (ImageView) convertView
                        .findViewById(R.id.iv_tab_bg);
                viewHold.selectTag = convertView
                    .findViewById(R.id.select_tag);
                convertView.setTag(viewHold);

            } else {
                viewHold = (ViewHold) convertView
                        .getTag();
            }

            // Cancels the previous load before binding a new position, so an image for the row's
            // former tab cannot land on it later.
            if (viewHold.bgTarget != null) {
                Glide.with(context).clear(viewHold.bgTarget);
                viewHold.bgTarget = null;
            }

            String resUrl = tabs.get(position).getTabBackground();
            // Tabs without an image URL show their name, and only position 0 gets the built-in
            // collection background.
            if (resUrl == null) {
                // 没有背景图地址时，第一个 tab 用收藏背景，其余不显示背景
                if (position == 0) {
                    viewHold.backgroundView.setImageResource(R.drawable.bg_collection);
                    viewHold.backgroundView.setVisibility(View.VISIBLE);
                } else {
                    viewHold.backgroundView.setImageDrawable(null);
                    viewHold.backgroundView.setVisibility(View.INVISIBLE);
                }


                String tabName = tabs.get(position).getTabName();
                // 去掉 tab 名字末尾的“频道”
                if(METV.isLiteLayout() && tabName.endsWith("频道"))
                {
                    // Cuts exactly the last two characters, so a tab name of four characters
                    // ending in 频道 keeps only its first two.
                    tabName = tabName.substring(0,tabName.length()-2);
                }
                viewHold.nameView.setText(tabName);
            } else {
                // With an image the name is blanked and the drawable is set once Glide delivers
                // it.
                viewHold.nameView.setText("");
                viewHold.backgroundView.setVisibility(View.VISIBLE);
                final ViewHold targetHolder = viewHold;
                // The Glide target holds onto this holder; it is cleared when the row is recycled.
                viewHold.bgTarget = Glide.with(context).load(resUrl).into(new SimpleTarget<Drawable>() {

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        applyDrawable(resource,transition);
                    }

                    public void applyDrawable(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                        targetHolder.backgroundView.setImageDrawable(drawable);
                    }
                });
            }

            // As in the EPG list, the selected row is highlighted and its optional select tag
            // shown only while the list is unfocused. Otherwise the colour state list handles
            // focus styling and the tag is hidden.
            if (!tabList.hasFocus()
                    && tabList.getSelectedItemPosition() == position) {
                if(viewHold.selectTag != null)
                {
                    viewHold.selectTag.setVisibility(View.VISIBLE);
                }

                if(METV.useWhiteHighlight())
                {
                    viewHold.nameView.setTextColor(mainActivity
                            .getResources().getColor(android.R.color.white));
                }
                else
                {
                    viewHold.nameView.setTextColor(mainActivity.getResources()
                            .getColor(R.color.text_color_light));
                }
            } else {
                viewHold.nameView.setTextColor(mainActivity.getResources()
                        .getColorStateList(R.color.text_color));
                if(viewHold.selectTag != null)
                {
                    viewHold.selectTag.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }
}

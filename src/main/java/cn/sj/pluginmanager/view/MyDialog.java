/*
 * Builds the plugin loading overlay from one inflated layout with three sections: a download
 * progress bar, a spinning dex-loading icon and a summary list of plugin errors. Each section is
 * shown and hidden by its own pair of methods, which also set flags callers can read. Timed work,
 * meaning the icon's repeating animation and the summary's auto-hide, runs through one Handler on
 * the looper of the thread that built the dialog.
 */
package cn.sj.pluginmanager.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sj.pluginmanager.R;
import cn.sj.pluginmanager.adapter.PluginSummaryAdapter;
import cn.sj.pluginmanager.entity.PluginEntity;

import java.text.DecimalFormat;
import java.util.List;

public class MyDialog {
	private Context context;
	private View rootView;

	// 摘要相关
	private RelativeLayout summaryLayout;
	private ListView summaryList;
	// 进度条相关
	private RelativeLayout downloadProgressLayout;
	private TextView downloadingText;
	private ProgressBar downloadProgressBar;
	// 解析
	private RelativeLayout dexLoadLayout;
	private TextView dexLoadingText;
	private ImageView dexLoadingIcon;

	private Animation loadingAnimation;

	private DecimalFormat percentFormat = new DecimalFormat("#.##%");

	private PluginSummaryAdapter summaryAdapter;

	private Handler handler = new Handler(Looper.myLooper()); // 当前线程的handler

	// 缩放比例
	private float scale = 1;

	private boolean downloading = false;

	private boolean dexLoading = false;

	private boolean summaryShowing = false;

	public MyDialog(Context context, float scale) {
		super();
		this.context = context;
		this.scale = scale;
		initViews();
	}

	private void initViews() {
		rootView = LayoutInflater.from(context).inflate(R.layout.dialog, null);
		downloadProgressLayout = (RelativeLayout) rootView
				.findViewById(R.id.rl_download_progress);
		downloadingText = (TextView) rootView.findViewById(R.id.tv_downloading);
		downloadProgressBar = (ProgressBar) rootView
				.findViewById(R.id.downloading_progress_bar);

		dexLoadLayout = (RelativeLayout) rootView
				.findViewById(R.id.rl_dex_load);
		dexLoadingText = (TextView) rootView.findViewById(R.id.tv_dex_loading);
		dexLoadingIcon = (ImageView) rootView.findViewById(R.id.iv_dex_loading);

		summaryLayout = (RelativeLayout) rootView
				.findViewById(R.id.rl_summary_list);
		summaryList = (ListView) rootView.findViewById(R.id.summary_list);

		loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();  
		// A linear interpolator keeps the spin at constant speed across each repeat.
		loadingAnimation.setInterpolator(lin);
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * 显示下载进度
	 */
	public void showDownloadProgress(long current, long total) {
		// Starts the bar from zero each time the section is shown.
		downloadProgressBar.setProgress(0);
		downloadProgressLayout.setVisibility(View.VISIBLE);
		downloading = true;
	}

	/**
	 * 更新下载进度
	 */
	public void updateDownloadProgress(long current, long total) {
		// 进度不回退
		if (current * 1.0f / total >= downloadProgressBar.getProgress() * 1.0f
				/ downloadProgressBar.getMax()) {
			// Compares fractions rather than raw values so the bar never moves back: with max 100,
			// 30 of 120 gives 0.25 and sets progress 25, while a later 20 of 120 is ignored.
			downloadProgressBar.setProgress(Math.round(current * 1.0f / total
					* downloadProgressBar.getMax()));
		}
	}

	public void hideDownloadProgress() {
		downloadProgressBar.setProgress(0);
		downloadProgressLayout.setVisibility(View.GONE);
		downloading = false;
	}

	public void showDexLoading() {
		// The task is posted only when the section turns visible, so repeated calls do not start
		// several animation loops.
		if (dexLoadLayout.getVisibility() != View.VISIBLE) {
			dexLoadLayout.setVisibility(View.VISIBLE);
			handler.post(dexLoadingTask);
		}
		dexLoading = true;
	}
	
	private Runnable dexLoadingTask = new Runnable(){

		@Override
		public void run() {
			if (dexLoadLayout.getVisibility() == View.VISIBLE) {
				// 显示动画
				handler.postDelayed(this, 700);
				dexLoadingIcon.startAnimation(loadingAnimation);
			}
		}
		
	};

	public void hideDexLoading() {
		dexLoadLayout.setVisibility(View.GONE);
		// Removing the pending repost ends the loop at once instead of after one more check.
		handler.removeCallbacks(dexLoadingTask);
		dexLoading = false;
	}

	
	/**
	 * 隐藏插件摘要
	 */
	private Runnable hideSummaryTask = new Runnable(){

		@Override
		public void run() {
			hideSummary();
		}
		
	};
	
	public void showSummary(List<PluginEntity> entities) {
		summaryLayout.setVisibility(View.VISIBLE);
		// The adapter is built on first use; later calls hand it the new list, which refreshes the
		// rows.
		if (summaryAdapter == null) {
			summaryAdapter = new PluginSummaryAdapter(context, entities, scale);
			summaryList.setAdapter(summaryAdapter);
		} else {
			summaryAdapter.setEntities(entities);
		}
		summaryShowing = true;
		// The summary hides itself 3 seconds after being shown.
		handler.postDelayed(hideSummaryTask, 3000);
	}

	public void hideSummary() {
		summaryLayout.setVisibility(View.GONE);
		// Clearing the list leaves the adapter with zero rows, so nothing stays behind for the
		// next show.
		if (summaryAdapter != null)
			summaryAdapter.setEntities(null);
		summaryShowing = false;
	}

	public boolean isDexLoading() {
		return dexLoading;
	}

	public boolean isSummaryShowing() {
		return summaryShowing;
	}
}

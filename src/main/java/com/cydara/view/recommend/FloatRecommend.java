/*
 * Corner overlay that advertises one recommended video, with poster, title, score and source icon,
 * and closes itself after a countdown. show() logs an exposure, inflates the view into the
 * activity's root view and starts a one-second tick on the main-thread handler. Each tick lowers
 * the countdown text until it reaches zero, and the next tick calls hide(). hide() cancels pending
 * ticks, removes the view and restores the countdown, so the overlay can be shown again.
 */
package com.cydara.view.recommend;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cydara.model.METVLog;
import com.cydara.model.bean.recommend.RecommendVideo;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.view.SeldanixView;
import com.cydara.view.widget.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.List;

public class FloatRecommend extends SeldanixView {
  private RequestOptions requestOptions;
  private MainActivity activity;
  private int durationSeconds;
  private RecommendVideo video;
  private View floatView;
  private TextView countdownText;

  private int remainingSeconds;

  /**
   * Ticks use message what 1. With durationSeconds 3, the first three ticks show 2, 1 and 0, and
   * the fourth tick hides the overlay, so it stays about four seconds.
   */
  private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          if (remainingSeconds == 0) {
            hide();
          } else {
            remainingSeconds--;
            countdownText.setText(remainingSeconds + "秒后关闭");
            handler.sendEmptyMessageDelayed(1, 1000);
          }
          break;
      }
      return true;
    }
  });

  public FloatRecommend(MainActivity activity) {
    this.activity = activity;
    RoundedCornersTransform roundedCorners =
            new RoundedCornersTransform(activity, activity.getResources().getDimension(R.dimen.x5));
    roundedCorners.setCorners(true, true, true, true);
    requestOptions = RequestOptions.bitmapTransform(roundedCorners).override(0, 0);
  }

  public void setDurationSeconds(int durationSeconds) {
    this.durationSeconds = durationSeconds;
  }

  public void setVideo(RecommendVideo video) {
    this.video = video;
  }

  public RecommendVideo getVideo() {
    return video;
  }

  public void show() {
    // A non-null floatView means the overlay is already showing, so a repeated call adds no second
    // view and starts no second tick chain.
    if (floatView == null) {
      List<RecommendVideo> videos = new ArrayList<>();
      videos.add(video);
      METVLog.logExposure(activity.getApplicationContext(),
              "corner", videos, null);

      remainingSeconds = durationSeconds;
      floatView = LayoutInflater.from(activity).inflate(R.layout.layout_float_recommend, null);
      countdownText = (TextView) floatView.findViewById(R.id.time_prompt);
      TextView titleView = (TextView) floatView.findViewById(R.id.title);
      titleView.setText(video.getName());
      ImageView posterView = (ImageView) floatView.findViewById(R.id.poster);
      Glide.with(activity).load(video.getPicture()).apply(requestOptions).into(posterView);
      TextView scoreView = (TextView) floatView.findViewById(R.id.score);
      scoreView.setText(video.getScore());
      ImageView sourceIconView = (ImageView) floatView.findViewById(R.id.vidoe_from);
      Glide.with(activity).load(video.getIcon()).into(sourceIconView);
      activity.getRootView().addView(floatView);
      // The view was inflated without a parent and only gets layout params from addView. Those
      // params are then set to fill the root.
      floatView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
      floatView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
      handler.sendEmptyMessageDelayed(1, 1000);
    }
  }

  public void hide() {
    // Pending ticks are removed first, so no tick runs afterwards against a null countdown text.
    handler.removeMessages(1);
    if (floatView != null) {
      activity.getRootView().removeView(floatView);
      floatView = null;
      countdownText = null;
      remainingSeconds = durationSeconds;
    }
  }

  public boolean isShowing() {
    return floatView != null;
  }
}

/*
 * Shows a splash ad in a full-screen window added through the activity's WindowManager: either a
 * video whose URL comes from SeldaNixSSP or a still image from StartAdManager. show() picks the
 * path. A non-empty media URL starts playback under a provisional three-second limit; otherwise
 * showAd() shows the image or the built-in loading picture. A handler message with what 1 ticks
 * once per second and ends the ad at zero. Render start, completion, error and click on the video
 * stop those ticks and end the ad themselves, and videoReady decides whether SSP playback reports
 * are sent.
 */
package com.cydara.view.ad;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ijkplayer.IjkVideoView;
import com.cydara.model.ad.AdLog;
import com.cydara.model.ad.StartAdManager;
import com.cydara.model.ad.ssp.SeldaNixSSP;
import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class StartAd extends Ad {
    /**
     * Seconds left before the ad ends; each tick decrements it and shows the new value, and zero
     * ends the ad.
     */
    private int countdown;
    private ViewGroup container;
    private IjkVideoView videoView;
    /**
     * Becomes true at the first rendered video frame and is never cleared. It gates the SSP
     * reports, the quit log at countdown end, and the extra start event in the error path.
     */
    private boolean videoReady;
    /**
     * Tag for the distribution log sent in dispatchStart: "seldanix" for a cached image, "metvssp"
     * for video, and the literal text "null" when the built-in loading picture is used.
     */
    private String adSource = "null";
    /**
     * Video length in milliseconds, taken at the first rendered frame; it stays 0 if no frame
     * renders, so durations logged in that case are 0.
     */
    private long durationMs;
    private MainActivity activity;
    private TextView countdownView;
    private TextView clickPrompt;

    StartAd(MainActivity activity) {
        this.activity = activity;
        // The no-argument Handler binds to the looper of the constructing thread, so the
        // constructor must run on a thread with a looper. Ad's dispatch methods then post on this
        // handler instead of creating a main-looper one.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Ignores ticks until show() has set the countdown view.
                    if (countdownView == null) {
                        return;
                    }
                    // Example: starting from 3, the ticks show 2, then 1, then reach 0 and end the
                    // ad, three seconds after the first tick was scheduled.
                    countdown--;
                    countdownView.setText(countdown + "");
                    if (countdown <= 0) {
                        // Only a rendered video sends the quit log. The play time is durationMs in
                        // whole seconds and the watched time is capped at 15, so 20000 ms reports
                        // 20 and 15.
                        if (videoView != null && videoReady) {
                            long duration = durationMs / 1000;
                            AdLog.sendAdQuit(activity.getApplicationContext(), SeldaNixSSP
                                            .getInstance(activity.getApplicationContext())
                                            .getCustomer(),
                                    SeldaNixSSP.getInstance(activity.getApplicationContext())
                                            .getMaterialId(),
                                    SeldaNixSSP.getInstance(activity.getApplicationContext())
                                            .getGoodsInfo()
                                    , duration + "", duration > 15 ? "15" : duration + "", "complete");
                        }
                        // dispatchEnd runs first because its completion report needs videoView,
                        // which release() clears.
                        dispatchEnd();
                        release();
                    } else {
                        // The middle report fires when a rendered video has 4 seconds left, at
                        // most once per ad, since the countdown is reset only at the first frame.
                        // A countdown that starts at 4 or less never shows 4 after a tick, so the
                        // report is skipped.
                        if (countdown == 4 && videoView != null && videoReady) {
                            SeldaNixSSP.getInstance(activity).reportMiddle();
                        }
                        // The next tick is scheduled only while time remains, so the loop stops
                        // itself at zero.
                        sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }
        };
    }

    /**
     * Image path of show(), which must already have inflated container and countdownView. It picks
     * the background and duration, adds the window, sends the start event and schedules the first
     * tick.
     */
    private void showAd() {
        StartAdManager startAdManager = StartAdManager
                .getInstance(activity.getApplicationContext());
        String path = startAdManager.getCurrentImagePath();
        Log.d("StartAd", "img:" + path);
        Drawable background = null;
        // A null path and an undecodable file both leave background null, which falls back to the
        // built-in loading picture.
        if (path != null) {
            background = Drawable.createFromPath(path);
        }

        if (background != null) {
            adSource = "seldanix";
            container.setBackground(background);
            // When the launching intent has any of the extras code, command or id, the ad lasts
            // one second. Otherwise it lasts the manager's duration for a cached image, or 5
            // seconds for the fallback picture.
            if (!activity.getIntent().hasExtra("code") && !activity.getIntent()
                    .hasExtra("command") && !activity.getIntent().hasExtra("id")) {
                countdown = startAdManager.getDuration();
            } else {
                countdown = 1;
            }
        } else {
            container.setBackgroundResource(R.mipmap.live_loading);
            if (!activity.getIntent().hasExtra("code") && !activity.getIntent()
                    .hasExtra("command") && !activity.getIntent().hasExtra("id")) {
                countdown = 5;
            } else {
                countdown = 1;
            }
        }

        countdownView.setText(countdown + "");

        // The container becomes its own full-screen application window above the activity's views;
        // release() removes it through the same WindowManager.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager
                .LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        activity.getWindowManager().addView(container, layoutParams);

        // On this path videoReady is false, so the start event sends only the distribution log and
        // the listener callback.
        dispatchStart();

        container.requestFocus();

        handler.sendEmptyMessageDelayed(1, 1000);

    }

    /**
     * Adds reporting before the base callback: an SSP start report only for a rendered video, and
     * a distribution log tagged with adSource on every call.
     */
    @Override
    protected void dispatchStart() {
        if (videoView != null && videoReady) {
            SeldaNixSSP.getInstance(activity).reportStart();
        }
        AdLog.sendAdDistributionLog(activity, adSource);
        super.dispatchStart();
    }

    /**
     * The SSP completion report is sent only while a rendered video is still attached, so this
     * must run before release().
     */
    @Override
    protected void dispatchEnd() {
        if (videoView != null && videoReady) {
            SeldaNixSSP.getInstance(activity).reportComplete();
        }
        super.dispatchEnd();
    }

    /**
     * Removes the ad window and stops playback, and nulls each field after use, so a repeated call
     * does nothing. It leaves pending tick messages alone, which is why the video listeners remove
     * them before ending the ad.
     */
    public void release() {
        if (container != null) {
            activity.getWindowManager().removeView(container);
            container = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    /**
     * Inflates the ad layout and takes the video path when SeldaNixSSP returns a non-empty media
     * URL; otherwise showAd() handles the rest.
     */
    public void show() {
        Log.d("StartAd", "open()");
        container = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_start_ad,
                null);
        countdownView = container.findViewById(R.id.tv_countdown);
        clickPrompt = container.findViewById(R.id.clickP);
        // The click prompt stays hidden until a frame renders and the SSP has click parameters.
        clickPrompt.setVisibility(View.GONE);
        String mediaUrl = SeldaNixSSP.getInstance(activity.getApplicationContext()).getMediaUrl();
        if (!TextUtils.isEmpty(mediaUrl)) {
            // The countdown text stays hidden, and the provisional 3 seconds ends the ad if no
            // frame renders by then.
            countdownView.setVisibility(View.GONE);
            adSource = "metvssp";

            countdown = 3;

            countdownView.setText(countdown + "");

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager
                    .LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            activity.getWindowManager().addView(container, layoutParams);

            if (videoView == null) {
                videoView = new IjkVideoView(activity);
            }

            videoView.setVideoPath(mediaUrl);

            // Index 0 puts the video under the countdown and prompt views from the layout.
            container.addView(videoView, 0);

            // addView gave the video the container's default layout params, so this cast assumes
            // the layout root is a RelativeLayout; the centering rule changes those params in
            // place.
            RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams)
                    videoView.getLayoutParams();

            videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                    // Only the first render-start event is handled; once videoReady is set, later
                    // ones return at once.
                    if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        if (videoReady) {
                            return false;
                        }
                        durationMs = videoView.getDuration();
                        AdLog.sendAdShow(activity.getApplicationContext(), SeldaNixSSP
                                        .getInstance(activity.getApplicationContext())
                                        .getCustomer(),
                                SeldaNixSSP.getInstance(activity.getApplicationContext())
                                        .getMaterialId(),
                                SeldaNixSSP.getInstance(activity.getApplicationContext())
                                        .getGoodsInfo(), (durationMs / 1000) + "");

                        // videoReady is set before dispatchStart so that the override also sends
                        // the SSP start report.
                        videoReady = true;
                        dispatchStart();

                        // Drops the provisional tick so the three-second limit no longer applies,
                        // then restarts the countdown from the video length.
                        handler.removeMessages(1);

                        // The countdown is the video length in whole seconds, capped at 15. A 9500
                        // ms video gives 9, and a 30000 ms one gives 15 and ends the ad while the
                        // video is still playing.
                        countdown = videoView.getDuration() / 1000;

                        if (countdown > 15) {
                            countdown = 15;
                        }

                        countdownView.setText(countdown + "");

                        handler.sendEmptyMessageDelayed(1, 1000);

                        countdownView.setVisibility(View.VISIBLE);

                        // The prompt is shown only when click parameters exist, since the click
                        // listener does nothing without them.
                        if (SeldaNixSSP.getInstance(activity).getParams() != null) {
                            clickPrompt.setVisibility(View.VISIBLE);
                        } else {
                            clickPrompt.setVisibility(View.GONE);
                        }

                    }
                    return false;
                }
            });

            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // An error ends the ad at once. If no frame had rendered, onAdStart is posted
                    // first so the listener still gets start before end. The base versions are
                    // called directly, so no SSP reports or distribution log are sent here.
                    handler.removeMessages(1);
                    release();
                    if (!videoReady) {
                        StartAd.super.dispatchStart();
                    }
                    StartAd.super.dispatchEnd();
                    return false;
                }
            });

            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    // At the natural end of the video, the quit log uses the same whole-second
                    // duration and the cap of 15.
                    long duration = durationMs / 1000;
                    AdLog.sendAdQuit(activity.getApplicationContext(),
                            SeldaNixSSP.getInstance(activity.getApplicationContext()).getCustomer(),
                            SeldaNixSSP.getInstance(activity.getApplicationContext()).getMaterialId(),
                            SeldaNixSSP.getInstance(activity.getApplicationContext()).getGoodsInfo(),
                            "" + duration,
                            duration > 15 ? "15" : duration + "",
                            "complete");
                    handler.removeMessages(1);
                    dispatchEnd();
                    release();
                }
            });

            videoView.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int
                        sar_num, int sar_den) {
                    // Fit the video into the container while keeping its aspect ratio
                    int viewWidth = container.getWidth();
                    int viewHeight = container.getHeight();
                    // Example: a 1920x800 video in a 1280x720 container has ratio 2.4, above 1.78,
                    // so the width stays 1280 and the height becomes 1280*800/1920 = 533. A
                    // narrower video keeps the height and scales the width instead.
                    if (width * 1.0f / height > (float) (viewWidth * 1.0) / viewHeight) {
                        viewHeight = viewWidth * height / width;
                    } else {
                        viewWidth = viewHeight * width / height;
                    }
                    ViewGroup.LayoutParams params = videoView.getLayoutParams();
                    params.width = viewWidth;
                    params.height = viewHeight;
                    videoView.setLayoutParams(params);
                }
            });

            // Playback starts only after every listener is attached, so early render and error
            // events reach them.
            videoView.start();

            container.requestFocus();

            // Clicks act only when the SSP supplied click parameters. The ad then logs the click
            // and a cancelled quit, opens the target named by the action, package and URL, and
            // ends at once.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject params = SeldaNixSSP.getInstance(activity).getParams();
                    if (params != null) {
                        AdLog.sendAdClick(activity.getApplicationContext(), SeldaNixSSP.getInstance(activity
                                .getApplicationContext()).getCustomer(),
                                SeldaNixSSP.getInstance(activity.getApplicationContext())
                                        .getMaterialId(),
                                SeldaNixSSP.getInstance(activity.getApplicationContext())
                                        .getGoodsInfo());
                        long duration = durationMs / 1000;
                        // Here the watched time is the current playback position in whole seconds,
                        // not capped at 15.
                        AdLog.sendAdQuit(activity.getApplicationContext(),
                                SeldaNixSSP.getInstance(activity.getApplicationContext()).getCustomer(),
                                SeldaNixSSP.getInstance(activity.getApplicationContext())
                                        .getMaterialId(),
                                SeldaNixSSP.getInstance(activity.getApplicationContext())
                                        .getGoodsInfo(), "" + duration,
                                "" + videoView.getCurrentPosition() / 1000,
                                "cancel");
                        String action = params.getString("action");
                        String app = params.getString("packageName");
                        String url = params.getString("URL");
                        // The target URL gets referrer=metv and session=998 appended as query
                        // parameters before it is passed as the URL extra.
                        Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("referrer",
                                "metv").appendQueryParameter("session", "998").build();
                        try {
                            Intent intent = new Intent(action);
                            intent.setPackage(app);
                            intent.putExtra("URL", uri.toString());
                            // This one action is delivered by starting a service; any other starts
                            // an activity in a new task from METV.instance.
                            if ("qcode.app.action.start_popservice".equals(action)) {
                                METV.instance.startService(intent);
                            } else {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                METV.instance.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.removeMessages(1);
                        dispatchEnd();
                        release();
                    }
                }
            });
            // Provisional tick for the video path; the first rendered frame replaces it with the
            // real countdown.
            handler.sendEmptyMessageDelayed(1, 1000);
        } else {
            // On the image path the countdown is visible from the start.
            countdownView.setVisibility(View.VISIBLE);
            showAd();
        }
    }
}

/*
 * Video view built on an IjkVideoView, with image layers for a placeholder picture, a bottom ad
 * and a pause icon stacked above it. The child views are built lazily by the first call to
 * setVideoSrc, setBottomAd or setFakeVideo. Until then, getters return 0, null or -1, and most
 * other calls do nothing. Player events and fling or tap gestures on the player go to one
 * PlayerListener. configRatio resizes the player and the ad image to the chosen aspect mode.
 * setVideoSrc starts playback along with a 500 ms timer that compares positions to report
 * buffering.
 */
package com.cydara.view.widget;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.SeldanixTimeInterval;
import cn.seldanix.live_utils.SeldanixTimeIntervalCallback;

import com.bumptech.glide.Glide;
import com.ijkplayer.IjkVideoView;
import com.cydara.tv.R;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LivePlayer extends FrameLayout implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private static final String TAG = "LivePlayer";

    /**
     * Modes for setVideoScreenRatio: FULL fills the layout, 16_9 and 4_3 fit that shape inside it,
     * and DEFAULT fits the video's own shape. UNSET fills the layout, but it follows DEFAULT in
     * carousel mode or for the market codes listed in configRatio; unknown values also fill the
     * layout.
     */
    public static final int VIDEO_RATIO_UNSET = 0;
    public static final int VIDEO_RATIO_FULL = 1;
    public static final int VIDEO_RATIO_DEFAULT = 2;
    public static final int VIDEO_RATIO_16_9 = 3;
    public static final int VIDEO_RATIO_4_3 = 4;

    /**
     * Set by pause() and cleared by start() and setVideoSrc(); while it is set, the buffer timer
     * reports not buffering.
     */
    private boolean pauseStatus = false;
    /**
     * Null until init() runs, which is why the public methods check it; maybeResetPlayer() may
     * later replace it with a new view.
     */
    private IjkVideoView externalVideoPlayer;
    /**
     * Last playback position in ms sampled by the buffer timer; compared against the next sample.
     */
    private int currentTime = 0;

    /**
     * When true, the UNSET ratio sizes the player to the video's own aspect instead of filling the
     * layout.
     */
    private boolean isCarousel;

    private View pauseView;
    private int targetVideoRatio = VIDEO_RATIO_UNSET;

    private PlayerListener playerListener;
    /**
     * Remembered volumes, reapplied on each rendering start so they survive a new source or a
     * recreated player.
     */
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private ImageView fakeVideo;
    /**
     * Also serves as the marker that init() has already run.
     */
    private ImageView bottomAdView;

    /**
     * Minimum vertical travel in pixels between the fling's start and end points for it to count
     * as a swipe.
     */
    private static final float FLIP_DISTANCE = 50;

    private GestureDetector detector;
    /**
     * Set by stop() and cleared by setVideoSrc(); makes the buffer timer report not buffering.
     */
    private boolean isStop;

    public void setCarousel(boolean carousel) {
        isCarousel = carousel;
    }


    /**
     * Every player event and gesture calls this listener directly, so setPlayerListener must be
     * called before playback starts or touches arrive.
     */
    public interface PlayerListener {

        void onCompletion();

        void onError();

        void onRenderingStart();

        void onSeekComplete();

        void onVideoSizeChanged(int widthPixels, int heightPixels);

        void onSwipeUp();

        void onSwipeDown();

        void onSingleTap(MotionEvent event);

        /**
         * Called on the UI thread on every buffer-timer tick, not only when the value changes.
         */
        void onBufferingChanged(boolean isBuffering);
    }

    private SeldanixTimeInterval bufferTimer;

    public LivePlayer(@NonNull Context context) {
        this(context, null);
    }

    public LivePlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Adds no children here; the player and overlays are created by init() on first use.
     */
    public LivePlayer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    /**
     * Before init() the mode is only stored; after that, the size-change callback applies it only
     * for the DEFAULT and UNSET modes.
     */
    public void setVideoScreenRatio(int ratio) {
        Log.i(TAG, "setVideoScreenRatio(): " + ratio);
        targetVideoRatio = ratio;
        if (externalVideoPlayer == null) {
            return;
        }
        configRatio();
    }

    /**
     * 初始化，主要用于构建视图
     */
    private void init() {
        // Children are added in this order: player, placeholder image, ad image, pause icon. Later
        // children draw on top, so the pause icon covers everything.
        if (bottomAdView != null) return; // 防止重复初始化

        // Receives the player's touch events through onTouch and turns them into fling and tap
        // callbacks.
        detector = new GestureDetector(getContext(), this);

        // 初始化外部播放器
        externalVideoPlayer = new IjkVideoView(getContext());

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        addView(externalVideoPlayer, params);
        eventRegisterForExternalVideoPlayer();

        fakeVideo = new ImageView(getContext());
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        fakeVideo.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(fakeVideo, params);

        bottomAdView = new ImageView(getContext());
        params = new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        bottomAdView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(bottomAdView, params);


        pauseView = new View(getContext());
        // The pause icon is a square sized from a dimension resource, centered over the video.
        int size = (int) getResources().getDimension(R.dimen.x116);
        LayoutParams pauseViewLayoutParams = new LayoutParams(size, size);
        pauseViewLayoutParams.gravity = Gravity.CENTER;
        addView(pauseView, pauseViewLayoutParams);

        pauseView.setBackgroundResource(R.mipmap.pause);
        pauseView.setVisibility(View.GONE);

    }


    /**
     * Runs only when the requested player type differs from the current one, and then only for the
     * listed product names or market codes. In that case the player view is replaced by a fresh
     * one with the old layout params. It is inserted at index 0 so it stays beneath the overlays,
     * and its listeners are registered again. Otherwise the existing view just gets the new type
     * in setVideoSrc.
     */
    private void maybeResetPlayer(int type) {
        if (type != externalVideoPlayer.getPlayerType()) {
            int code = CurrentAppVersion.getMarketCode(getContext());

            String product = Build.PRODUCT;
            if ("Hi3798MV300".equals(product) || "970x_box".equals(product) || code == 528 || code == 529
                    || code == 530 || code == 539 || code == 542 || code == 543 || code == 544 || code == 545
                    || code == 556 || code == 550 || code == 560 || code == 531) {

                ViewGroup.LayoutParams params = externalVideoPlayer.getLayoutParams();
                removeView(externalVideoPlayer);
                externalVideoPlayer = new IjkVideoView(getContext());
                eventRegisterForExternalVideoPlayer();
                addView(externalVideoPlayer, 0, params);
            }
        }
    }

    /**
     * 为外部播放器注册需要的事件
     */
    private void eventRegisterForExternalVideoPlayer() {
        Log.i(TAG, "eventRegisterForExternalVideoPlayer...");
        // onDown returns false, so the detector does not claim ACTION_DOWN. Being clickable lets
        // the view's own touch handling take the gesture, so the move and up events still arrive
        // for fling and tap detection.
        externalVideoPlayer.setClickable(true);
        externalVideoPlayer.setFocusable(false);
        externalVideoPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                SentryLogcatAdapter.d("wccc", "playError");
                // Returning true reports the error as handled by this listener.
                playerListener.onError();
                return true;
            }
        });
        externalVideoPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                Log.i(TAG, "onInfo(): what = " + what + ", extra = " + extra);
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        // Reapplies the stored volume at the first rendered frame, since a new
                        // source or a recreated player would otherwise ignore earlier setVolume
                        // values.
                        externalVideoPlayer.setVolume(leftVolume, rightVolume);
                        playerListener.onRenderingStart();

                        break;

                    // The buffering start and end events are only logged; the listener hears about
                    // buffering through the timer started in setVideoSrc.
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Log.d(TAG, "on buffer start");
                        break;

                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Log.d(TAG, "on buffer end");
                        break;

                }
                return true;
            }
        });
        externalVideoPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                playerListener.onSeekComplete();
            }
        });
        externalVideoPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                playerListener.onCompletion();
            }
        });
        externalVideoPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                Log.d(TAG, "onVideoSizeChanged() " + width + "x" + height);

                // Only these modes can depend on the video's size; fixed ratios keep the size they
                // were given.
                if(targetVideoRatio == VIDEO_RATIO_DEFAULT || targetVideoRatio == VIDEO_RATIO_UNSET) {
                    configRatio();
                }

                playerListener.onVideoSizeChanged(width, height);
            }
        });

        externalVideoPlayer.setOnTouchListener(this);

    }

    /**
     * Works out a box that fits inside this layout for the chosen mode, then sizes the player and
     * the ad image to it. Both keep the centered gravity set when they were added. Example: a
     * 1920x1080 layout in 4:3 mode has playerRatio 1.78, which is above 1.33, so the box is
     * 1440x1080 before the 2 px trim.
     */
    private void configRatio() {
        Log.d(TAG, "configRatio() targetVideoRatio:" + targetVideoRatio);
        int targetWidth, targetHeight;
        // Uses this layout's current size, so the result depends on layout having already
        // happened.
        int w = getWidth(), h = getHeight();
        float playerRatio = (float) (w * 1.0) / h;
        int target = targetVideoRatio;

        // 部分渠道在未设置比例时使用默认比例
        if(target == VIDEO_RATIO_UNSET) {
            int code = CurrentAppVersion.getMarketCode(getContext());
            if (code == 574 || code == 582 || code == 535) {
                target = VIDEO_RATIO_DEFAULT;
            }
        }

        switch (target) {
            case VIDEO_RATIO_FULL:
            // FULL and any unrecognized value fill the whole layout.
            default:
                targetWidth = w;
                targetHeight = h;
                break;

            case VIDEO_RATIO_16_9:
                float targetRatio = 16f / 9f;
                // When the target is wider than the layout, it keeps full width and reduces
                // height; otherwise it keeps full height. Example: in a 1280x1024 layout (1.25),
                // 16:9 gives 1280x720.
                if(targetRatio > playerRatio) {
                    targetWidth = w;
                    targetHeight = w * 9 / 16;
                } else {
                    targetWidth = h * 16 / 9;
                    targetHeight = h;
                }
                break;

            case VIDEO_RATIO_4_3:
                targetRatio = 4f / 3f;
                if(targetRatio > playerRatio) {
                    targetWidth = w;
                    targetHeight = w * 3 / 4;
                } else {
                    targetWidth = h * 4 / 3;
                    targetHeight = h;
                }
                break;

            case VIDEO_RATIO_UNSET:
                // Outside carousel mode UNSET fills the layout; in carousel mode it falls through
                // and uses the video's own ratio.
                if (!isCarousel) {
                    targetWidth = w;
                    targetHeight = h;
                    break;
                }
                // 轮播时按视频自身比例处理
            case VIDEO_RATIO_DEFAULT:
                int videoWidth = externalVideoPlayer.getVideoWidth(), videoHeight = externalVideoPlayer.getVideoHeight();
                // While the video size is unknown the layout is left unchanged; the size-change
                // callback calls this again later.
                if (videoWidth == 0) {
                    return;
                }

                // Example: a 720x576 video (1.25) in a 1920x1080 layout (1.78) is narrower, so the
                // box is 1080*720/576 = 1350 wide by 1080 high.
                float videoRatio = videoWidth * 1.0f / videoHeight;
                if (videoRatio > playerRatio) {
                    targetWidth = w;
                    targetHeight = w * videoHeight / videoWidth;
                } else {
                    targetWidth = h * videoWidth / videoHeight;
                    targetHeight = h;
                }
                break;
        }

        // Both sides end 2 px smaller than computed; full mode on 1920x1080 yields 1918x1078.
        targetWidth -= 2;
        targetHeight -= 2;

        android.view.ViewGroup.LayoutParams params = externalVideoPlayer.getLayoutParams();
        params.height = targetHeight;
        params.width = targetWidth;
        externalVideoPlayer.setLayoutParams(params);

        // The ad image gets the same box so it covers exactly the video area.
        if (bottomAdView != null) {
            params = bottomAdView.getLayoutParams();
            params.height = targetHeight;
            params.width = targetWidth;
            bottomAdView.setLayoutParams(params);
        }

    }

    public int getCurrentPosition() {
        if(externalVideoPlayer == null) {
            return 0;
        }

        return externalVideoPlayer.getCurrentPosition();
    }

    public int getDuration() {
        if(externalVideoPlayer == null) {
            return 0;
        }

        return externalVideoPlayer.getDuration();
    }

    public String getPlayerName() {
        if(externalVideoPlayer == null) {
            return null;
        }

        return externalVideoPlayer.getPlayerName();
    }
    /**
     * Returns -1 while no player exists; a real type comes from the player view.
     */
    public int getPlayerType() {
        if(externalVideoPlayer == null) {
            return -1;
        }

        return externalVideoPlayer.getPlayerType();
    }

    public int getVideoHeight() {
        if(externalVideoPlayer == null) {
            return 0;
        }

        return externalVideoPlayer.getVideoHeight();
    }

    public int getVideoScreenRatio() { return targetVideoRatio; }

    public int getVideoWidth() {
        if(externalVideoPlayer == null) {
            return 0;
        }

        return externalVideoPlayer.getVideoWidth();
    }

    public boolean isPause() {
        return pauseStatus;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 is where the fling began and e2 where it ended. Starting at y=600 and ending at y=520
        // is 80 px upward, which is over 50, so it is a swipe up. Horizontal or shorter flings are
        // only logged and are not consumed.
        if (e1.getY() - e2.getY() > FLIP_DISTANCE) {//向上滑
            Log.i(TAG, "向上滑...");
            playerListener.onSwipeUp();
            return true;
        } else if (e2.getY() - e1.getY() > FLIP_DISTANCE) {//向下滑
            Log.i(TAG, "向下滑...");
            playerListener.onSwipeDown();
            return true;
        }
        Log.d(TAG, e2.getX() + " " + e2.getY());
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Notifies the listener but returns false, so the tap is not reported as consumed.
        playerListener.onSingleTap(e);
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }


    public void pause() {
        if(externalVideoPlayer == null) {
            return;
        }

        // Shows the pause icon and marks the pause so the buffer timer stops reporting buffering.
        pauseStatus = true;
        pauseView.setVisibility(VISIBLE);
        externalVideoPlayer.pause();
    }

    public void seekTo(int msec) {
        if(externalVideoPlayer == null) {
            return;
        }

        externalVideoPlayer.seekTo(msec);
    }

    /**
     * Builds the child views if needed.
     */
    public void setBottomAd(String url) {
        init();

        if (TextUtils.isEmpty(url)) {
            bottomAdView.setImageDrawable(null);
            // With no ad URL, any pending Glide load for the ad view is cleared; requests are
            // resumed here before the next load.
            Glide.with(this).clear(bottomAdView);
        } else {
            // Loads through Glide scoped to this view, after resuming that manager's requests so a
            // paused manager does not hold back the ad.
            Glide.with(this).resumeRequests();
            Glide.with(this).load(url).into(bottomAdView);
        }
    }

    /**
     * An empty URL hides the placeholder image; otherwise it is shown and loaded through Glide
     * scoped to the context.
     */
    public void setFakeVideo(String url) {
        init();

        if (TextUtils.isEmpty(url)) {
            fakeVideo.setVisibility(GONE);
        } else {
            fakeVideo.setVisibility(VISIBLE);
            Glide.with(getContext()).load(url).into(fakeVideo);
        }
    }

    /**
     * The steps run in this order. Build the views if needed, and stop any earlier timer so only
     * one reports. Clear the pause and stop flags and hide the icon. Swap the player view if
     * required, set its type and source, seek when start is nonzero, then play. The method returns
     * true on every path.
     */
    public boolean setVideoSrc(String url, int start, Map<String, String> headers, int playerType) {
        init();

        stopBufferTimer();

        pauseStatus = false;
        isStop = false;
        pauseView.setVisibility(GONE);

        maybeResetPlayer(playerType);

        externalVideoPlayer.setPlayerType(playerType);
        externalVideoPlayer.setVideoPath(url, headers);
        if (start != 0) {
            externalVideoPlayer.seekTo(start);
        }
        externalVideoPlayer.start();

        // Reset so the new timer's first sample is compared against zero.
        currentTime = 0;
        // Every 500 ms, samples the position. It reports not buffering when stopped, paused, still
        // at 0, or advanced more than 50 ms since the last tick; otherwise it reports buffering.
        // Example: 10000 then 10480 is not buffering, while 10000 then 10020 is. View.post
        // delivers the result on the UI thread.
        bufferTimer = new SeldanixTimeInterval(new SeldanixTimeIntervalCallback() {
            @Override
            public void onTick(Object o) {
                int oldTime = currentTime;
                currentTime = externalVideoPlayer.getCurrentPosition();

                if (isStop || isPause() || currentTime > oldTime + 50 || currentTime == 0) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            playerListener.onBufferingChanged(false);
                        }
                    });

                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            playerListener.onBufferingChanged(true);
                        }
                    });
                }
            }
        }, 500, null);

        return true;
    }

    /**
     * Before init() the call is dropped entirely, so the values are not stored for later.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if(externalVideoPlayer == null) {
            return;
        }

        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;

        externalVideoPlayer.setVolume(leftVolume, rightVolume);
    }

    public void start() {
        if(externalVideoPlayer == null) {
            return;
        }

        pauseStatus = false;
        pauseView.setVisibility(GONE);

        externalVideoPlayer.start();
    }

    /**
     * isStop makes any tick still running report not buffering. The pause flag is left unchanged.
     */
    public void stop() {
        if(externalVideoPlayer == null) {
            return;
        }

        isStop = true;
        pauseView.setVisibility(GONE);

        stopBufferTimer();

        externalVideoPlayer.stopPlayback();
    }

    /**
     * Nulls the field, so repeated calls and the call inside setVideoSrc are no-ops when no timer
     * runs.
     */
    public void stopBufferTimer() {
        if (bufferTimer != null) {

            bufferTimer.stop();
            bufferTimer = null;
        }
    }
}

/*
 * Plays video with a MediaPlayer into a TextureView child, and sizes that child inside this frame
 * by one of three aspect modes. Texture callbacks and the player's video-size callback meet at
 * fields guarded by one lock. When both a texture and a player exist, a Surface wraps the texture
 * and is handed to the player. Callers call initializeMediaPlayer before any setDataSource, then
 * prepare and start. releaseMediaPlayer tears the player down and hides the render view, and
 * detaching from the window does the same; audio focus is taken on start and given up on release.
 */
package com.pelravo.js_view_app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * 使用MediaPlayer和TextureView实现的视频播放器
 */
public class MediaView extends FrameLayout {

    /**
     * 铺满视图
     */
    final public static int ASPECT_RATIO_TYPE_FULL = 0;
    /**
     * 跟随视频比例
     */
    final public static int ASPECT_RATIO_TYPE_ORIGIN = 1;
    /**
     * 指定比例
     */
    final public static int ASPECT_RATIO_TYPE_FORCE = 2;

    final String TAG = "MediaView";
    /**
     * Null until initializeMediaPlayer and again after releaseMediaPlayer; the getters and most
     * controls check it and return 0, return false or do nothing while it is null.
     */
    protected MediaPlayer mMediaPlayer;
    protected String mSrcUrl;
    /**
     * Last size from the player's size callback, compared there so a repeated report of the same
     * size does not relayout.
     */
    protected int mVideoWidth;
    protected int mVideoHeight;
    private Context mContext;

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = null;
    private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = null;
    /**
     * 音频焦点
     */
    protected Object mAudioFocusHandler = null;
    /**
     * Holds an AudioAttributes on API 21 and up, built per player in initializeMediaPlayer and
     * cleared when focus is abandoned; the API 26 focus request reads it.
     */
    protected Object mPlaybackAttribute = null;
    /**
     * Selects the branch taken in applyWithAspectRatio; by default the layer follows the video's
     * own size.
     */
    protected int mAspectRatioType = ASPECT_RATIO_TYPE_ORIGIN;

    /**
     * Ratio terms used only by ASPECT_RATIO_TYPE_FORCE, read as width:height; 16 and 9 give 0.5625
     * of height per unit of width.
     */
    protected int mAspectRatioWidth = 1;
    protected int mAspectRatioHeight = 1;

    /**
     * Size that layout works from: set by scaleVideoSize from the player, or copied from the
     * view's own size while still zero, so the origin mode then covers the view.
     */
    private int mVideoSourceWidth = 0;
    private int mVideoSourceHeight = 0;

    /**
     * view
     */
    private View mRenderView = null;
    /**
     * Surface wrapping the TextureView's texture and passed to the player; it is created on demand
     * and released when the texture is destroyed or the display is cleared.
     */
    private Surface mSurface = null;
    /**
     * surface
     */
    private Object mSurfaceObj = null;
    /**
     * Guards mSurface and mSurfaceObj across the texture callbacks, player setup and clearDisplay.
     */
    private Object mSurfaceObjLocker = new Object();
    /**
     * Receives the TextureView callbacks; it has to exist before the TextureView is built, because
     * that view's listener calls into it.
     */
    SurfaceListenerInner mSurfaceListenerInner = null;


    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the TextureView child right away; the player is not created until
     * initializeMediaPlayer.
     */
    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        initRenderView();
    }

    /**
     * Returns the render view size for the current mode: full keeps the view size, origin returns
     * the video size unscaled, and force fits the largest box of the set ratio inside the view.
     */
    private Size applyWithAspectRatio(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        if (mAspectRatioType == ASPECT_RATIO_TYPE_FULL) {


        } else if (mAspectRatioType == ASPECT_RATIO_TYPE_ORIGIN) {
            viewHeight = videoHeight;
            viewWidth = videoWidth;
        } else {
            /**
             * 比例
             */
            float ratio = (float) mAspectRatioHeight / mAspectRatioWidth;
            // A view flatter than the ratio keeps its height and narrows: a 1000x500 view gives
            // 500 / 0.5625 = 888 wide.
            if ((float) viewHeight / viewWidth < ratio) {
                /**
                 * scale width
                 */
                viewWidth = (int) ((float) viewHeight / ratio);
            } else {
                // Otherwise the width is kept: a 1920x1200 view gives 1920 * 0.5625 = 1080 high.
                viewHeight = (int) ((float) viewWidth * ratio);
            }
        }
        return new Size(viewWidth, viewHeight);
    }

    /**
     * 清除屏幕
     */
    private void clearDisplay() {
        // Held so the texture callbacks cannot swap or release mSurface while it is being drawn
        // on.
        synchronized (mSurfaceObjLocker) {
            if (mSurface == null) {
                return;
            }
            // Paints the whole surface transparent, then releases it; since the TextureView is not
            // opaque, the area then shows what lies behind this view.
            Canvas canvas = mSurface.lockCanvas(null);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mSurface.unlockCanvasAndPost(canvas);
            mSurface.release();
            mSurface = null;
        }
        Log.d(TAG, "clearDisplay().");
    }

    private void initWithSurfaceTexture() {
        TextureView textureView = new TextureView(mContext);
        // Not opaque, so transparent pixels, such as those clearDisplay paints, let the content
        // behind show through.
        textureView.setOpaque(false);
        mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // Forwards to the listener built in initRenderView, which wraps the texture for
                // the player.
                mSurfaceListenerInner.onSurfaceAvailable();
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
                mSurfaceListenerInner.onSurfaceSizeChanged(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                mSurfaceListenerInner.onSurfaceDestroyed();
                // Returning false means the TextureView does not release the SurfaceTexture
                // itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

            }
        };
        textureView.setSurfaceTextureListener(mSurfaceTextureListener);
        mRenderView = textureView;

        // Fills the frame at first; resizeVideoLayer later replaces these layout params with a
        // centred size.
        addView(textureView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private void resizeVideoLayer() {
        Size viewSize = new Size(getWidth(), getHeight());
        // A view not yet laid out has zero size, so nothing is computed until onSizeChanged brings
        // a real size.
        if (viewSize.getHeight() == 0 || viewSize.getWidth() == 0) {
            return;
        }
        // With no video size reported yet, the view size is copied in, so ASPECT_RATIO_TYPE_ORIGIN
        // lays the layer over the whole view.
        if (mVideoSourceWidth == 0 || mVideoSourceHeight == 0) {
            mVideoSourceWidth = viewSize.getWidth();
            mVideoSourceHeight = viewSize.getHeight();
        }
        Log.d(TAG, "view w=" + viewSize.getWidth() + " h=" + viewSize.getHeight() + " video w=" + mVideoSourceWidth + " h=" + mVideoSourceHeight);
        // The returned size is applied to the render view, centered inside this view.
        Size layerSize = applyWithAspectRatio(viewSize.getWidth(), viewSize.getHeight(), mVideoSourceWidth, mVideoSourceHeight);
        mRenderView.setLayoutParams(new LayoutParams(layerSize.getWidth(), layerSize.getHeight(), Gravity.CENTER));
    }

    /**
     * 记录视频源尺寸并重新计算视频层
     */
    private void scaleVideoSize(int videoWidth, int videoHeight) {
        // Zero dimensions are ignored, which leaves the last layout in place.
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        mVideoSourceWidth = videoWidth;
        mVideoSourceHeight = videoHeight;
        resizeVideoLayer();
    }

    private void setDataSource(@NonNull AssetFileDescriptor afd) throws IOException {
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor is closed after its range is passed on, even when no player exists and
        // the call only logged.
        afd.close();
    }

    /**
     * 释放音频焦点
     */
    protected void abandonAudioFocus() {
        // Nothing to do unless requestAudioFocus stored a handler.
        if (mAudioFocusHandler == null) {
            return;
        }
        Log.d(TAG, "abandonAudioFocus");
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The stored object's type matches the branch requestAudioFocus took for the same SDK
        // level.
        if (Build.VERSION.SDK_INT >= 26) {
            audioManager.abandonAudioFocusRequest((AudioFocusRequest) mAudioFocusHandler);
        } else {
            audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) mAudioFocusHandler);
        }
        mAudioFocusHandler = null;
        // Attributes are dropped along with focus; initializeMediaPlayer rebuilds them for the
        // next player.
        mPlaybackAttribute = null;
    }

    /**
     * get the current position of the media file.
     *
     * @return the current position in milliseconds
     */
    public int getCurrentPosition() {
        // Returns 0 while no player exists; duration and video size below do the same.
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    public int getVideoHeight() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
    }

    public int getVideoWidth() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
    }

    /**
     * 初始化播放器视图
     */
    protected void initRenderView() {
        // Set before initWithSurfaceTexture, because the texture listener calls into it.
        mSurfaceListenerInner = new SurfaceListenerInner() {
            @Override
            public void onSurfaceAvailable() {
                Log.d(TAG, "onSurfaceAvailable");
                synchronized (mSurfaceObjLocker) {
                    // The texture is kept even without a player, so initializeMediaPlayer can wrap
                    // it later; with a player it is wrapped and attached now.
                    mSurfaceObj = ((TextureView) mRenderView).getSurfaceTexture();
                    if (mMediaPlayer != null) {
                        mSurface = new Surface((SurfaceTexture) mSurfaceObj);
                        mMediaPlayer.setSurface(mSurface);
                    }
                }
            }

            @Override
            public void onSurfaceDestroyed() {
                Log.d(TAG, "onSurfaceDestroyed");
                synchronized (mSurfaceObjLocker) {
                    if (mMediaPlayer != null) {
                        // The player stops drawing before the texture goes away.
                        mMediaPlayer.setSurface(null);
                    }
                    // mSurface is tied to this texture, so it is released with it.
                    if (mSurface != null) {
                        mSurface.release();
                        mSurface = null;
                    }
                }
                // Cleared so initializeMediaPlayer does not wrap a destroyed texture.
                mSurfaceObj = null;
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                Log.d(TAG, "onSurfaceSizeChange w=" + width + " h=" + height);
            }
        };
        mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Log.d(TAG, "onVideoSizeChanged, width:" + width + ", height:" + height);
                // A repeated report of the same size is skipped; a new size triggers a relayout
                // through scaleVideoSize.
                if (width != mVideoWidth || height != mVideoHeight) {
                    MediaView.this.mVideoHeight = height;
                    MediaView.this.mVideoWidth = width;
                    scaleVideoSize(width, height);
                }
            }
        };

        // Called last, so mSurfaceListenerInner and the size listener already exist when callbacks
        // arrive.
        initWithSurfaceTexture();
    }

    /**
     * Initializes MediaPlayer
     */
    public void initializeMediaPlayer() {
        Log.d(TAG, "initializeMediaPlayer media=" + mMediaPlayer);
        // Calling again while a player exists does nothing, so setup runs once per player.
        if (mMediaPlayer == null) {
            // Undoes the GONE set by releaseMediaPlayer.
            mRenderView.setVisibility(View.VISIBLE);

            mMediaPlayer = new MediaPlayer();
            // The size listener drives the relayout once the player knows the video dimensions.
            mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    Log.d(TAG, "onSeekComplete");
                }
            });
            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "what=" + what + ", extra=" + extra);
                    return false;
                }
            });
            /**
             * 音频播放属性
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Media usage with the movie content type; requestAudioFocus reads this on API 26
                // and up.
                mPlaybackAttribute = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();
            }
            // If the texture is already available it is attached now, reusing a Surface that a
            // release without clear left in place.
            synchronized (mSurfaceObjLocker) {
                if (mSurfaceObj != null) {
                    if (mSurface == null) {
                        mSurface = new Surface((SurfaceTexture) mSurfaceObj);
                    }
                    mMediaPlayer.setSurface(mSurface);
                }
            }
        }
    }

    public boolean isLooping() {
        return mMediaPlayer != null ? mMediaPlayer.isLooping() : false;
    }

    /**
     * Checks whether the MediaPlayer is playing.
     *
     * @return true if currently playing, false otherwise
     */
    public boolean isPlaying() {
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        // Skipped when no player exists; otherwise playback stops and the player is released
        // without clearing the display.
        if (mMediaPlayer == null) {
            return;
        }
        if (isPlaying()) {
            stop();
        }
        releaseMediaPlayer(false);
    }

    /**
     * view size change
     *
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "SizeChanged w=" + w + " h=" + h);
        // Relayout against the new view size with the current aspect mode.
        resizeVideoLayer();
    }

    /**
     * Pauses playback. Call start() to resume.
     */
    public void pause() {
        Log.d(TAG, "pause video");
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void prepare() {
        if (mMediaPlayer != null) {
            try {
                // Blocks until the player is prepared; an IOException is printed and not rethrown,
                // so callers get no sign of the failure.
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void prepareAsync(@Nullable MediaPlayer.OnPreparedListener listener) {
        if (mMediaPlayer != null) {
            // Set on every call, so passing null removes an earlier listener.
            mMediaPlayer.setOnPreparedListener(listener);
            mMediaPlayer.prepareAsync();
        }
    }

    public void prepareAsync() {
        prepareAsync(null);
    }

    /**
     * Releases the media file associated with this object and releases resources
     * associated with the MediaPlayer object.
     */
    public void releaseMediaPlayer(boolean clear) {
        Log.d(TAG, "releaseMediaPlayer media=" + mMediaPlayer + " doClear=" + clear);
        if (mMediaPlayer != null) {
            // The surface is detached before stop and release, then focus is abandoned and the
            // render view hidden. With clear true the surface is painted transparent and released;
            // with false it is kept for the next initializeMediaPlayer.
            mMediaPlayer.setSurface(null);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            abandonAudioFocus();
            mRenderView.setVisibility(View.GONE);
            if (clear) {
                clearDisplay();
            }
        }
    }

    /**
     * 请求获取音频焦点
     */
    protected void requestAudioFocus() {
        // Only one request is held at a time, so repeated start calls do not request again.
        if (mAudioFocusHandler != null) {
            return;
        }
        Log.d(TAG, "requestAudioFocus");
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

            }
        };
        if (Build.VERSION.SDK_INT >= 26) {
            // Accepts a delayed gain, pauses instead of ducking, and delivers callbacks on the
            // main thread; the attributes come from mPlaybackAttribute.
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes((AudioAttributes) mPlaybackAttribute).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(listener, new Handler(Looper.getMainLooper())).build();
            audioManager.requestAudioFocus(focusRequest);
            // Stored whatever the request returns, so abandonAudioFocus can release it later.
            mAudioFocusHandler = focusRequest;
        } else {
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mAudioFocusHandler = listener;
        }
    }

    /**
     * Seeks to specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to
     */
    public void seekTo(int msec) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(msec);
        }
    }

    /**
     * Sets video data source from an asset file.
     *
     * @param assetName the name of the file to assign as a data source
     * @throws IOException              if the specified file can't be opened for reading
     */
    public void setAssetData(@NonNull String assetName) throws IOException {
        // openFd works only on assets stored uncompressed in the package; a failure throws
        // IOException.
        setDataSource(getContext().getAssets().openFd(assetName));
    }

    /**
     * Sets whether the MediaPlayer object should loop playback
     */
    public void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    public void setRawData(@RawRes int id) throws IOException {
        // Same path as for assets: the raw resource's descriptor range goes to the player, then
        // the descriptor is closed.
        setDataSource(getResources().openRawResourceFd(id));
    }

    /**
     * 正常范围是 0. 到 1.
     *
     * @param left  左耳道音量
     * @param right 右耳道音量
     */
    public void setVolume(float left, float right) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(left, right);
        }
    }

    /**
     * Starts or resumes video playback.
     */
    public void start() {
        Log.d(TAG, "start video");
        requestAudioFocus();
        // Focus is requested before playback begins; the player has to be initialized and prepared
        // first.
        mMediaPlayer.start();
    }

    /**
     * Stops video playback.
     */
    public void stop() {
        Log.d(TAG, "stop video");
        mMediaPlayer.stop();
    }

    /**
     * 更新视图比例
     *
     * @param type 比例方案
     */
    public void updateVideoAspectRatio(int type) {
        // Uses a 1:1 ratio, so ASPECT_RATIO_TYPE_FORCE through this overload gives a square layer.
        updateVideoAspectRatio(type, 1, 1);
    }

    public void updateVideoAspectRatio(int type, int ratioWidth, int ratioHeight) {
        mAspectRatioType = type;
        mAspectRatioWidth = ratioWidth;
        mAspectRatioHeight = ratioHeight;
        // Only a playing player relayouts now; otherwise the new mode applies at the next size
        // change of the view or the video.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            resizeVideoLayer();
        }
    }

    /**
     * Sets video data source from a url.
     *
     * @param url the url to play
     * @throws IOException if the specified file can't be opened for reading
     */
    public void setDataSource(@NonNull String url) throws IOException {
        // Each setDataSource overload only logs when no player exists, so initializeMediaPlayer
        // has to come first.
        if (mMediaPlayer == null) {
            SentryLogcatAdapter.d(TAG, "no player");
        } else {
            mMediaPlayer.setDataSource(url);
        }
    }

    /**
     * Sets video data source from a url.
     *
     * @param url the url to play
     * @throws IOException if the specified file can't be opened for reading
     */
    public void setDataSource(@NonNull Context context, @NonNull Uri url, @Nullable Map<String, String> headers) throws IOException {
        if (mMediaPlayer == null) {
            SentryLogcatAdapter.d(TAG, "no player");
        } else {
            mMediaPlayer.setDataSource(context, url, headers);
        }
    }

    /**
     * Sets video data source from a url.
     *
     * @param url the url to play
     * @throws IOException if the specified file can't be opened for reading
     */
    public void setDataSource(@NonNull Context context, @NonNull Uri url) throws IOException {
        if (mMediaPlayer == null) {
            SentryLogcatAdapter.d(TAG, "no player");
        } else {
            mMediaPlayer.setDataSource(context, url);
        }
    }

    /**
     * Sets video data source from a FileDescriptor.
     *
     * @throws IOException if the specified file can't be opened for reading
     */
    public void setDataSource(@NonNull FileDescriptor fd, long offset, long length) throws IOException {
        if (mMediaPlayer == null) {
            SentryLogcatAdapter.d(TAG, "no player");
        } else {
            mMediaPlayer.setDataSource(fd, offset, length);
        }
    }

    /**
     * Sets video data source from a FileDescriptor.
     *
     * @throws IOException if the specified file can't be opened for reading
     */
    public void setDataSource(@NonNull FileDescriptor fd) throws IOException {
        if (mMediaPlayer == null) {
            SentryLogcatAdapter.d(TAG, "no player");
        } else {
            mMediaPlayer.setDataSource(fd);
        }
    }

    /**
     * 内部接口，用于监听surface状态
     */
    private interface SurfaceListenerInner {
        void onSurfaceAvailable();

        void onSurfaceSizeChanged(int width, int height);

        void onSurfaceDestroyed();
    }
}

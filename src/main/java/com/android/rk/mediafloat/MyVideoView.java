package com.android.rk.mediafloat;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * The video of the floating window: a SurfaceView that owns one MediaPlayer. The player is opened
 * as soon as a Uri is set and gets the surface whenever the host has one; start, pause and seekTo
 * made before the player is prepared are remembered and applied once it is. The view also tells
 * the window size that fits the video, and can show the video at another rectangle than the
 * window's until the window is committed there.
 */
public class MyVideoView extends SurfaceView implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        ViewTreeObserver.OnPreDrawListener {

    private static final String TAG = "MyVideoView";

    /** The window size at scale 1 until the video's size is known: 4:3. */
    public static final int VIDEO_WIDTH_43 = 640;
    public static final int VIDEO_HEIGHT_43 = 480;

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    public interface OnWindowSizeChangedListener {
        void onWindowSizeChange(int width, int height);
    }

    private MediaPlayer mPlayer;
    private SurfaceHolder mSurfaceHolder;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private int mSeekWhenPrepared;
    private int mWindowWidth = VIDEO_WIDTH_43;
    private int mWindowHeight = VIDEO_HEIGHT_43;

    /** Where updatePositionAndSize shows the video, in screen coordinates; null when it fills the window. */
    private int[] mShownRect;

    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private OnWindowSizeChangedListener mOnWindowSizeChangedListener;

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
        if (mPlayer != null) {
            mPlayer.setOnInfoListener(listener);
        }
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnWindowSizeChangedListener(OnWindowSizeChangedListener listener) {
        mOnWindowSizeChangedListener = listener;
    }

    /**
     * Opens the player on uri at once; the surface follows when the host creates it. A source that
     * cannot be opened goes to the error listener.
     */
    public void setVideoURI(Uri uri) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(mOnInfoListener);
        } else {
            mPlayer.reset();
        }
        mSeekWhenPrepared = 0;
        mTargetState = STATE_IDLE;
        try {
            mPlayer.setDataSource(getContext(), uri);
            mPlayer.setDisplay(mSurfaceHolder);
            mPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Unable to open " + uri, e);
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private boolean isInPlaybackState() {
        return mPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            mPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        if (isInPlaybackState() && mPlayer.isPlaying()) {
            mPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mPlayer.getCurrentPosition() : 0;
    }

    /** 0 while the duration is not known. */
    public int getDuration() {
        return isInPlaybackState() ? mPlayer.getDuration() : 0;
    }

    public void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public int getVideoWidth() {
        return mWindowWidth;
    }

    public int getVideoHeight() {
        return mWindowHeight;
    }

    /** Hides or shows the video; the player goes on as it is. */
    public void hideSurfaceView(boolean hide) {
        setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Shows the video at this rectangle, in screen coordinates, while the window keeps its
     * geometry; once the window stands there, the video fills it again.
     */
    public void updatePositionAndSize(int x, int y, int width, int height) {
        mShownRect = new int[] { x, y, width, height };
        placeVideo();
    }

    /** Lets the video leave with the window-animation style res, where it has an exit animation. */
    public void updateLayoutParams(int res) {
        TypedArray a = getContext().obtainStyledAttributes(res,
                new int[] { android.R.attr.windowExitAnimation });
        int exit = a.getResourceId(0, 0);
        a.recycle();
        if (exit != 0) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), exit));
        }
    }

    /** Lays the video out at mShownRect, relative to the window, or over the whole window. */
    private void placeVideo() {
        int[] at = new int[2];
        getRootView().getLocationOnScreen(at);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (mShownRect == null) {
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.leftMargin = 0;
            lp.topMargin = 0;
        } else {
            lp.width = mShownRect[2];
            lp.height = mShownRect[3];
            lp.leftMargin = mShownRect[0] - at[0];
            lp.topMargin = mShownRect[1] - at[1];
        }
        setLayoutParams(lp);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    /** Each frame: once the window has been committed to the shown rectangle, fill it again. */
    @Override
    public boolean onPreDraw() {
        if (mShownRect == null) {
            return true;
        }
        View window = getRootView();
        int[] at = new int[2];
        window.getLocationOnScreen(at);
        if (mShownRect[0] == at[0] && mShownRect[1] == at[1]
                && mShownRect[2] == window.getWidth() && mShownRect[3] == window.getHeight()) {
            mShownRect = null;
            placeVideo();
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (mPlayer != null) {
            mPlayer.setDisplay(null);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mCurrentState = STATE_PREPARED;
        if (mSeekWhenPrepared != 0) {
            seekTo(mSeekWhenPrepared);
        }
        if (mTargetState == STATE_PLAYING) {
            start();
        } else if (mTargetState == STATE_PAUSED) {
            mCurrentState = STATE_PAUSED;
        }
    }

    /** Fits the video into 640x480, keeping its aspect: a 16:9 video gives 640x360. */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }
        int fitWidth = VIDEO_WIDTH_43;
        int fitHeight = VIDEO_WIDTH_43 * height / width;
        if (fitHeight > VIDEO_HEIGHT_43) {
            fitHeight = VIDEO_HEIGHT_43;
            fitWidth = VIDEO_HEIGHT_43 * width / height;
        }
        if (fitWidth == mWindowWidth && fitHeight == mWindowHeight) {
            return;
        }
        mWindowWidth = fitWidth;
        mWindowHeight = fitHeight;
        if (mOnWindowSizeChangedListener != null) {
            mOnWindowSizeChangedListener.onWindowSizeChange(fitWidth, fitHeight);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mCurrentState = STATE_PLAYBACK_COMPLETED;
        mTargetState = STATE_PLAYBACK_COMPLETED;
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "Error: " + what + "," + extra);
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
    }
}

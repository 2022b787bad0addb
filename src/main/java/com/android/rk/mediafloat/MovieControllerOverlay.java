/*
 * Builds playback controls in code as children of a FrameLayout, forwards taps and seek-bar drags
 * to a Listener, and redraws itself from the state that the host pushes in through the show*
 * methods. mState decides the play/pause label and whether the loading indicator shows. mShowing
 * tracks whether the main controls are visible, and mHider hides them again while playing.
 * mListener is called without a null check by show, hide, showPlaying, showLoading and every click
 * or seek, so setListener must come before the first touch or state call.
 */
package com.android.rk.mediafloat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The playback controls over the video: play/pause in the middle, the time bar and the time at
 * the bottom, minimize at the top right and, after a long press, delete at the top left; the
 * loading indicator and the error text in the middle. A touch shows the controls; touches
 * outside them go on to the video view beneath.
 */
public class MovieControllerOverlay extends FrameLayout implements ControllerOverlay,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * In milliseconds, as postDelayed takes it.
     */
    private static final long HIDE_DELAY = 3000;

    private enum State { PLAYING, PAUSED, ENDED, LOADING, ERROR }

    private final ScaleGestureDetector mScaleDetector;
    private Listener mListener;
    /**
     * Starts as LOADING, so the constructor's showPlayPause labels the button "play".
     */
    private State mState = State.LOADING;
    private boolean mCanReplay;
    /**
     * Covers play/pause, minimize and the time bar only; the delete button is shown and hidden on
     * its own.
     */
    private boolean mShowing;

    private final Button mPlayPause;
    private final Button mMinimize;
    private final Button mDelete;
    private final LinearLayout mTimeBar;
    private final SeekBar mSeekBar;
    private final TextView mTimeText;
    private final ProgressBar mLoading;
    private final TextView mErrorText;

    /**
     * Posted only by restartHiding and removed there and in hide, so at most one is pending.
     */
    private final Runnable mHider = new Runnable() {
        public void run() {
            hide();
        }
    };

    /** wmParams is the window's geometry; the controls fill whatever the window is. */
    public MovieControllerOverlay(Context context, ScaleGestureDetector scaleDetector,
            WindowManager.LayoutParams wmParams) {
        super(context);
        mScaleDetector = scaleDetector;
        // Children are drawn in the order they are added, so the error text, added last, lies over
        // the play/pause button.
        mPlayPause = addButton(R.string.play, Gravity.CENTER);
        mMinimize = addButton(R.string.minimize, Gravity.TOP | Gravity.RIGHT);
        mDelete = addButton(R.string.delete, Gravity.TOP | Gravity.LEFT);
        // For 0xffc62828, setColors gives a pressed colour of rgb(99, 20, 20): each channel
        // halved, fully opaque.
        setColors(mMinimize, 0xff455a64);
        setColors(mDelete, 0xffc62828);

        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(this);
        mTimeText = new TextView(context);
        mTimeText.setTextColor(Color.WHITE);
        mTimeBar = new LinearLayout(context);
        mTimeBar.setGravity(Gravity.CENTER_VERTICAL);
        mTimeBar.setBackgroundColor(0x99000000);
        // Width 0 with weight 1 gives the seek bar all the width the time text leaves.
        mTimeBar.addView(mSeekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mTimeBar.addView(mTimeText);
        addView(mTimeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mLoading = new ProgressBar(context);
        addView(mLoading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mErrorText = new TextView(context);
        mErrorText.setTextColor(Color.WHITE);
        mErrorText.setBackgroundColor(0xcc000000);
        mErrorText.setGravity(Gravity.CENTER);
        mErrorText.setVisibility(View.GONE);
        addView(mErrorText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Delete is not part of setControlsVisibility, so only showDelete and cancelDelete change
        // it, whatever show and hide do.
        mDelete.setVisibility(View.GONE);
        setControlsVisibility(View.GONE);
        showPlayPause();
    }

    private Button addButton(int text, int gravity) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(this);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }

    /** A solid colour, darker while pressed. */
    private static void setColors(View view, int color) {
        StateListDrawable background = new StateListDrawable();
        // The pressed state must come first: a StateListDrawable takes the first matching entry,
        // and the empty state set matches every state.
        background.addState(new int[] { android.R.attr.state_pressed },
                new ColorDrawable(Color.rgb(Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2)));
        background.addState(new int[0], new ColorDrawable(color));
        view.setBackground(background);
    }

    /** Pause while playing; replay in the ended state when it can replay; play otherwise. */
    private void showPlayPause() {
        if (mState == State.PLAYING) {
            mPlayPause.setText(R.string.pause);
            setColors(mPlayPause, 0xffe65100);
        } else {
            // The same test as in onClick, so the label always names what a tap will do.
            mPlayPause.setText(mState == State.ENDED && mCanReplay ? R.string.replay : R.string.play);
            setColors(mPlayPause, 0xff2e7d32);
        }
    }

    private void setControlsVisibility(int visibility) {
        mPlayPause.setVisibility(visibility);
        mMinimize.setVisibility(visibility);
        mTimeBar.setVisibility(visibility);
    }

    private void show() {
        // onShown fires only on the hidden-to-shown change; repeated touches only restart the
        // timer.
        if (!mShowing) {
            mShowing = true;
            setControlsVisibility(View.VISIBLE);
            mListener.onShown();
        }
        restartHiding();
    }

    /** While playing, the controls hide again after HIDE_DELAY. */
    private void restartHiding() {
        // Removing before posting moves the deadline: touches at 0 ms and 2000 ms hide the
        // controls at 5000 ms, not 3000 ms.
        removeCallbacks(mHider);
        // When paused, ended, loading or in error, nothing is posted and the controls stay until
        // hide is called.
        if (mShowing && mState == State.PLAYING) {
            postDelayed(mHider, HIDE_DELAY);
        }
    }

    private void setState(State state) {
        mState = state;
        // The error text is not touched here; resetState and showErrorMessage handle it.
        mLoading.setVisibility(state == State.LOADING ? View.VISIBLE : View.GONE);
        showPlayPause();
        restartHiding();
    }

    /**
     * A touch shows the controls; hidden controls take none, so it goes on to the video. Touches
     * that a control takes also go to the scale detector, so a pinch can start on a control.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children go first, so handled is true only when a visible control takes the event.
        boolean handled = super.dispatchTouchEvent(ev);
        // Any down shows the controls, whether or not a child took it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            show();
        } else {
            // Moves and ups while a finger is down keep pushing the hide deadline back.
            restartHiding();
        }
        if (handled) {
            mScaleDetector.onTouchEvent(ev);
        }
        return handled;
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setTimes(int currentTime, int totalTime) {
        // The maximum is set before the progress so the new position is not clamped to the old
        // maximum; setProgress here reports fromUser false, which onProgressChanged ignores.
        mSeekBar.setMax(totalTime);
        mSeekBar.setProgress(currentTime);
        mTimeText.setText(formatTime(currentTime) + " / " + formatTime(totalTime));
    }

    private static String formatTime(int ms) {
        // Integer division truncates: 65432 ms gives 65 s, shown as "1:05". Minutes are not
        // wrapped into hours, so 3723000 ms shows "62:03".
        int seconds = ms / 1000;
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    @Override
    public void hide() {
        removeCallbacks(mHider);
        if (mShowing) {
            mShowing = false;
            setControlsVisibility(View.GONE);
            mListener.onHidden();
        }
    }

    @Override
    public void showPlaying() {
        setState(State.PLAYING);
        // The listener hears onPlaying after the state and the hide timer have been set.
        mListener.onPlaying();
    }

    @Override
    public void showPaused() {
        // Through setState this cancels the pending hide, so paused controls stay on screen.
        setState(State.PAUSED);
    }

    @Override
    public void showEnded() {
        setState(State.ENDED);
        // The controls show at the end without a touch; since the state is not PLAYING, they do
        // not hide by themselves.
        show();
    }

    @Override
    public void showLoading() {
        setState(State.LOADING);
        mListener.onLoading();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void resetState() {
        mErrorText.setVisibility(View.GONE);
        // The only place besides showErrorMessage that changes the error text's visibility.
        setState(State.LOADING);
    }

    @Override
    public void showErrorMessage(String message) {
        // The loading indicator is hidden by setState; the text stays until resetState.
        setState(State.ERROR);
        mErrorText.setText(message);
        mErrorText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isErrorState() {
        return mState == State.ERROR;
    }

    @Override
    public void setCanReplay(boolean canReplay) {
        mCanReplay = canReplay;
        // Relabels at once, so an ENDED view switches between "play" and "replay" as the flag
        // changes.
        showPlayPause();
    }

    @Override
    public void showDelete() {
        mDelete.setVisibility(View.VISIBLE);
    }

    @Override
    public void cancelDelete() {
        mDelete.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view == mPlayPause) {
            if (mState == State.ENDED && mCanReplay) {
                mListener.onReplay();
            } else {
                mListener.onPlayPause();
            }
        } else if (view == mMinimize) {
            mListener.onMinimize();
        } else if (view == mDelete) {
            mListener.onDelete();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mListener.onSeekStart();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes from setTimes are skipped, so only the user's dragging is reported.
        if (fromUser) {
            mListener.onSeekMove(progress);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is in milliseconds, because setTimes uses the total time as the maximum.
        mListener.onSeekEnd(seekBar.getProgress());
    }
}

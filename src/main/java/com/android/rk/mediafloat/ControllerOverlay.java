package com.android.rk.mediafloat;

import android.view.View;

/**
 * Overlay of playback controls. getView returns the View to attach, and the Listener set by
 * setListener receives the user's actions.
 */
public interface ControllerOverlay {
	
	
    interface Listener {
        void onPlayPause();
        void onSeekStart();
        void onSeekMove(int time);
        void onSeekEnd(int time);
        void onShown();
        void onHidden();
        void onReplay();
        void onLoading();
        void onPlaying();
        void onMinimize();
        void onDelete();
        
    }

    void setListener(Listener listener);

    /**
     * Both times use the same unit, so the overlay can show progress as currentTime out of
     * totalTime.
     */
    void setTimes(int currentTime, int totalTime);

    void hide();

    void showPlaying();
    void showPaused();
    void showEnded();


    void showLoading();


    View getView();


    void resetState();


    void showErrorMessage(String message);

    /**
     * @return {@code true} if the overlay is showing an error
     */
    boolean isErrorState();

    /**
     * Called to indicate whether the video can be replayed.
     */
    void setCanReplay(boolean canReplay);
    
    void showDelete();
    
    void cancelDelete();
}

/*
 * Plays a video in a floating window that sits above other apps, managed through WindowManager,
 * and keeps a ControllerOverlay in step with playback. The constructor builds the window
 * parameters, the gesture detectors and the controller. It then loads the Uri, attaches the root
 * view and starts playback after broadcasting pause requests to other players. Touches on the
 * video go to a scale detector, which resizes the window around its centre, and to a gesture
 * detector, which drags the window, flings it away, or swaps between the full window and a small
 * minimized icon window. wmParams holds the main window geometry shared by all of these paths,
 * while isLoading, isScaleTouch, isScrollTouch, mShowing and mDragging decide which gestures act
 * and when the time bar is refreshed.
 */
package com.android.rk.mediafloat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowLayer;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Receives player errors, completion and info events, controller actions, and video size changes
 * reported by MyVideoView.
 */
public class MoviePlayer implements
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        ControllerOverlay.Listener,MyVideoView.OnWindowSizeChangedListener,MediaPlayer.OnInfoListener{

    /**
     * Because this is final and true, every LOGD call writes its message at verbose level.
     */
    private final boolean DEBUG=true;
    private static final String TAG="MoviePlayer";
    /**
     * These three constants form the broadcast that pauseOtherAndStartThis sends to ask a music
     * service to pause.
     */
    private static final String SERVICECMD = "com.android.music.musicservicecommand";
    private static final String CMDNAME = "command";
    private static final String CMDPAUSE = "pause";

    /**
     * Serializes the hide and show calls on the window layer.
     */
    private Object mLock= new Object();
    private View mRootView;
    private final MyVideoView mVideoView;
    private Context mContext;

    /**
     * Runs mProgressChecker and the delayed SHOW_WINDOW message on the looper of the thread that
     * built this player.
     */
    private final Handler mHandler =new MyHandler();
    /**
     * True between onSeekStart and onSeekEnd; setProgress skips updates meanwhile so the time bar
     * is not overwritten mid-drag.
     */
    private boolean mDragging;
    /**
     * Set by onShown and cleared by onHidden; setProgress and onScroll only touch the controller
     * while it is true.
     */
    private boolean mShowing;
    /**
     * Screen size in pixels, static and so shared by every instance; the constructor and
     * changeScreenSize refresh it, and it is used to centre, clamp and detect full screen.
     */
    private static int SCREEN_WIDTH;
    private static int SCREEN_HEIGHT;

    /**
     * Icon shown in its own small window; whether it has a parent is the test used everywhere for
     * the minimized state.
     */
    private ImageView mMinimizedView=null;
    private WindowManager wm = null;
    private WindowManager.LayoutParams wmParams = null;
    private WindowManager.LayoutParams wmMinParams=null;
    /**
     * Raw screen position of the finger during a drag; the window position is this minus the
     * finger offset stored in mStartX and mStartY.
     */
    private int mCurrentTouchX=0;
    private int mCurrentTouchY=0;
    private int mStartX=0;
    private int mStartY=0;
    /**
     * Current window size as a multiple of the video size; setZoomScale never lets it drop below
     * MIN_SCALE.
     */
    private float mActualScale=1;
    /**
     * Window centre recorded when a pinch begins; setZoomScale keeps each resized window centred
     * on this point.
     */
    private static float mZoomX=0;
    private static float mZoomY=0;
    private final ControllerOverlay mController;
    private final AudioBecomingNoisyReceiver mAudioBecomingNoisyReceiver;
    private static final float MIN_SCALE=0.75f;
    /**
     * Set while a pinch is in progress and cleared by SHOW_WINDOW 300 ms after it ends; while set,
     * onScroll ignores drags.
     */
    private boolean isScaleTouch=false;
    /**
     * Marks that a drag moved the window, so the ACTION_UP handler on the video view commits
     * wmParams once.
     */
    private boolean isScrollTouch=false;
    /**
     * Message codes for mHandler; MyHandler takes no action on HIDE_WINDOW.
     */
    private static final int HIDE_WINDOW=0;
    private static final int SHOW_WINDOW=1;
    private Uri mUri;
    /**
     * Stays true until the first MEDIA_INFO_BUFFERING_END. While it is true, pinches are ignored
     * and drags move the whole window on every event.
     */
    private boolean isLoading=true;
    private GestureDetector mMoveDetector = null;
    private ScaleGestureDetector mScaleDetector= null;

    /**
     * Set by setZoomScale when the window exactly matches the screen; it blocks further enlarging
     * and picks the full-screen branch in changeScreenSize.
     */
    private boolean mFullScreen;
    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM =3;

    /**
     * Order matters here: the screen size is read before initwmparams because the window is
     * centred with it, and the scale detector and wmParams exist before the controller, which
     * receives both.
     */
    public MoviePlayer(View rootView,Context context,Uri videoUri,int currentPosition,Bundle savedInstance,boolean canReplay){
        mContext=context.getApplicationContext();
        SCREEN_WIDTH =context.getResources().getDisplayMetrics().widthPixels;
        SCREEN_HEIGHT =context.getResources().getDisplayMetrics().heightPixels;
        //extract the members
        mRootView=rootView;
        // The root view must contain a MyVideoView with id surface_view. Its gray background stays
        // until onInfo sees the first buffering end.
        mVideoView=rootView.findViewById(R.id.surface_view);
        mVideoView.setBackgroundColor(Color.GRAY);
        wm=(WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        initwmparams();
        initMinimizedView(context);
        isLoading=true;
       //init the gesture handlers.
        mMoveDetector= new GestureDetector(mContext,new MyGestureDetectorListener());
        mScaleDetector= new ScaleGestureDetector(mContext,new MyScaleGestureDetectorListener());
        mUri=videoUri;
        // The controller receives the same wmParams object that this class later changes.
        mController = new MovieControllerOverlay(mContext,mScaleDetector,wmParams);
        ((ViewGroup) rootView).addView(mController.getView());
        mController.setListener(this);
        mController.setCanReplay(canReplay);
        mVideoView.setOnInfoListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnWindowSizeChangedListener(this);
        mVideoView.setVideoURI(mUri);
        LOGD("seek to contract position="+currentPosition);
        // A position of 0 means start from the beginning, so no seek is issued.
        if (currentPosition != 0) {
            mVideoView.seekTo(currentPosition);
        }
        // ACTION_UP is checked before the detectors run, so a finished drag commits the window
        // layout once. Both detectors see every event, and returning true keeps the rest of the
        // gesture coming here.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v,MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(isScrollTouch){
                        isScrollTouch=false;
                        LOGD("action up we update view");
                        updateRootViewLayout();
                    }
                }
                mScaleDetector.onTouchEvent(event);
                mMoveDetector.onTouchEvent(event);
                return true;
            }
        });

        mAudioBecomingNoisyReceiver=new AudioBecomingNoisyReceiver();
        mAudioBecomingNoisyReceiver.register();
        // Attaches only when not already attached, so the window manager never gets this view
        // twice.
        if(mRootView.getParent()==null) {
            LOGD("add to window");
            wm.addView(mRootView, wmParams);//add the media view
        }
        // Playback starts immediately, from inside the constructor.
        pauseOtherAndStartThis();//pause the browser and the music player
        mFullScreen=false;
    }
    private  void  LOGD(String msg){
        if(DEBUG){
            Log.v(TAG,msg);
        }
    }

    /**
     * Asks the root window session to hide this window's layer; showWindowLayer passes false to
     * reverse it. A RemoteException is caught and dropped, leaving the layer as it was.
     */
    private void hideWindowLayer(){
        synchronized (mLock){
            try {
                LOGD("hideWindowLayer");
                WindowLayer.hideWindowLayer(mRootView, true);
            } catch (RemoteException e) {
            }
        }
    }

    private void showWindowLayer(){
        synchronized (mLock){
            try {
                LOGD("showWindowLayer");
                WindowLayer.hideWindowLayer(mRootView, false);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Pushes wmParams to the window only while the root view is attached, since the window manager
     * rejects layout updates for views it does not hold.
     */
    private void updateRootViewLayout(){
        if(mRootView.getParent()!=null) {//update the mrootview
            wm.updateViewLayout(mRootView, wmParams);
        }
    }

    /**
     * Paired with the window-layer calls when minimizing and restoring, so both the surface and
     * its window stop drawing together.
     */
    private void hideSurfaceViewLayer(){
        mVideoView.hideSurfaceView(true);
    }

    private void showSurfaceViewLayer(){
        mVideoView.hideSurfaceView(false);
    }

    /**
     * Creates the main window centred on screen at the 4:3 size from MyVideoView. For example, a
     * 640x480 window on a 1280x720 screen lands at x=320, y=120.
     */
    private void initwmparams(){
        if (wmParams==null) {
            wmParams = new WindowManager.LayoutParams();
            wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            wmParams.format = PixelFormat.OPAQUE;
            // Not focusable, so key input and focus stay with the windows behind the player.
            wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            wmParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            wmParams.windowAnimations = android.R.style.Animation_Translucent;
            wmParams.setTitle("MediaView");
            // With LEFT|TOP gravity, x and y are offsets from the screen's top-left, which all the
            // clamping arithmetic relies on.
            wmParams.gravity = Gravity.LEFT | Gravity.TOP;
            wmParams.width = MyVideoView.VIDEO_WIDTH_43;
            wmParams.height = MyVideoView.VIDEO_HEIGHT_43;
            wmParams.x = (SCREEN_WIDTH - wmParams.width) / 2;
            wmParams.y = (SCREEN_HEIGHT - wmParams.height) / 2;
        }
    }
    /**
     * The icon's touches go only to mMoveDetector, so it can be tapped or dragged but not pinched.
     */
    private void initMinimizedView(Context context){
        mMinimizedView= new MyImageView(context);
        mMinimizedView.setImageResource(R.drawable.icn_media_play_normal_holo_dark);
        mMinimizedView.setBackgroundResource(R.drawable.pointer_spot_anchor);
        mMinimizedView.setScaleType(ImageView.ScaleType.CENTER);
        mMinimizedView.setFocusable(true);
        mMinimizedView.setClickable(true);
        mMinimizedView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v,MotionEvent event){
                mMoveDetector.onTouchEvent(event);
                return true;
            }
        });
        if(wmMinParams==null) {
            wmMinParams = new WindowManager.LayoutParams();
            wmMinParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            wmMinParams.format = PixelFormat.TRANSLUCENT;
            wmMinParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            wmMinParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            wmMinParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            wmMinParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Starts at the screen's width and height coordinates; changeScreenSize resets it the
            // same way.
            wmMinParams.x = SCREEN_WIDTH;
            wmMinParams.y = SCREEN_HEIGHT;
            wmMinParams.setTitle("MinimizedWindow");
            wmMinParams.gravity = Gravity.LEFT | Gravity.TOP;
        }
    }
    /**
     * Resets the controller, loads the new Uri and seeks when the position is nonzero. Playback
     * starts only if the controller is not in an error state.
     */
    public void setUri(Uri videoUri,int currentPosition){
        LOGD("setUri posittion="+currentPosition);
        mController.resetState();
        mUri=videoUri;
        mVideoView.setVideoURI(mUri);
        if(currentPosition!=0) {
            mVideoView.seekTo(currentPosition);
        }
        if(!mController.isErrorState()) {
            pauseOtherAndStartThis();
        }
    }
    /**
     * Re-reads the display size and refits the window: full screen fills the new screen, otherwise
     * the current geometry is re-applied through adjustWindowSize.
     */
    public void changeScreenSize(){
        SCREEN_WIDTH =mContext.getResources().getDisplayMetrics().widthPixels;
        SCREEN_HEIGHT =mContext.getResources().getDisplayMetrics().heightPixels;
        wmMinParams.x= SCREEN_WIDTH;
        wmMinParams.y= SCREEN_HEIGHT;
        float scaleH= (float) SCREEN_HEIGHT /mVideoView.getVideoHeight();
        float scaleW=(float) SCREEN_WIDTH/mVideoView.getVideoWidth();
        if(mFullScreen){
            mActualScale=scaleH>scaleW? scaleH:scaleW;
            adjustWindowSize(0,0,SCREEN_WIDTH,SCREEN_HEIGHT,false);
        }else{ //something changed the videoview size,we fix it
            LOGD("x = "+wmParams.x+" y="+wmParams.y);
            adjustWindowSize(wmParams.x,wmParams.y,wmParams.width,wmParams.height,false);
        }
        // While minimized, keeps the main window untouchable and hidden and moves the icon window
        // to the new corner.
        if(mMinimizedView.getParent()!=null){
            LOGD("changescreensize hide the layers");
            wmParams.flags|=WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            mHandler.removeMessages(SHOW_WINDOW);
            mController.hide();
            hideWindowLayer();
            hideSurfaceViewLayer();
            updateRootViewLayout();
            wm.updateViewLayout(mMinimizedView,wmMinParams);
        }
        LOGD("changeScreenSize screenWidht="+ SCREEN_WIDTH +" height="+ SCREEN_HEIGHT);
    }
    /**
     * Broadcasts pause requests to a music service and to the browser, then starts this video and
     * begins the once-per-second time updates.
     */
    private void pauseOtherAndStartThis() {
        Intent i = new Intent(SERVICECMD);
        i.putExtra(CMDNAME, CMDPAUSE);
        mContext.sendBroadcast(i);
        LOGD("paus the browser plugin or html5 vieo ");
        Intent ii = new Intent("com.android.browser.PAUSE_TAB");
        mContext.sendBroadcast(ii);

        startVideo();
        mHandler.post(mProgressChecker);
    }

    /**
     * Pauses on SCREEN_OFF and resumes on SCREEN_ON, except in the video view's completed state,
     * which the code treats as replay and leaves alone.
     */
    public void onPauseOrResume(String action){
        LOGD("onPauseOrResume");
        if (mVideoView.getCurrentState()== MyVideoView.STATE_PLAYBACK_COMPLETED) {
            //in replay state so we return without do anything
            LOGD("in replay state so we return ");
        }
        else if(Intent.ACTION_SCREEN_OFF.equals(action)){
            pauseVideo();//not in replay state
        }else if(Intent.ACTION_SCREEN_ON.equals(action)){
            playVideo();
        }
    }
    /**
     * Stops playback and unregisters the noisy-audio receiver, which must have been registered
     * once, as the constructor does. It then removes whichever windows are still attached.
     */
    public void onDestroy() {
        mVideoView.stopPlayback();
        mHandler.removeCallbacksAndMessages(null);
        mAudioBecomingNoisyReceiver.unregister();
        if(mRootView.getParent()!=null) {
            wm.removeView(mRootView);
        }
        if(mMinimizedView.getParent()!=null){
            wm.removeView(mMinimizedView);
        }
    }

    /**
     * Reschedules itself for the next whole second of playback. For example, at pos 2300 the delay
     * is 700 ms; when setProgress returns 0, the delay is a full 1000 ms.
     */
    private final Runnable mProgressChecker = new Runnable() {
        public void run() {
            int pos = setProgress();
            mHandler.postDelayed(mProgressChecker, 1000 - (pos % 1000));
        }
    };

    // This updates the time bar display (if necessary). It is called by
    // mProgressChecker and also from places where the time bar needs
    // to be updated immediately.
    private int setProgress() {
        // Returns 0 whenever the controller is hidden or the bar is being dragged, and leaves the
        // controller untouched in that case.
        int position=0;
        if (!mDragging && mShowing) {
            position = mVideoView.getCurrentPosition();
            int duration = mVideoView.getDuration();
            mController.setTimes(position,duration);
        }
        return position;
    }
    /**
     * If minimized, also undoes onMinimize: it removes the icon, makes the main window touchable,
     * shows both layers and commits the layout.
     */
    private void startVideo() {
        mVideoView.start();
        if (mMinimizedView.getParent() != null) {
            wm.removeView(mMinimizedView);
            wmParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            showSurfaceViewLayer();
            showWindowLayer();
            updateRootViewLayout();
        }
        setProgress();
    }

    /**
     * isPlaying is checked right after start; if playback has not begun yet, the controller shows
     * loading until onInfo reports BUFFERING_END.
     */
    private void playVideo() {
        mVideoView.start();
        if(mVideoView.isPlaying()) {
            mController.showPlaying();
        }else{
            mController.showLoading();
        }
        setProgress();
    }

    void pauseVideo() {
        mVideoView.pause();
        mController.showPaused();
    }

    // This is called whenever the current time indicator is dragged.
    public void onSeekStart() {
        mDragging = true;
    }
    // This is called when the time indicator is dragging and the time has been changed
    public void onSeekMove(int time) {
        // A duration of 0 skips the seek. Starting before seeking means that dragging the bar also
        // resumes a paused video.
        if(mVideoView.getDuration()!=0) {
            mVideoView.start();
            mVideoView.seekTo(time);
        }
        mController.showPlaying();//show seek label
    }
    public void onSeekEnd(int time) {
        mDragging = false;
        if(mVideoView.getDuration()!=0) {
            mVideoView.start();
            mVideoView.seekTo(time);
        }
        if(mVideoView.isPlaying()) {
            mController.showPlaying();
        }else{
            mController.showLoading();
        }
        setProgress();
    }
    /**
     * Drops every pending handler callback and message, including the time updates, before showing
     * the error text. Returning true tells MediaPlayer that the error was handled, so the
     * completion listener is not triggered.
     */
    public boolean onError(MediaPlayer player, int arg1, int arg2) {
        mHandler.removeCallbacksAndMessages(null);
        // VideoView will show an error dialog if we return false, so no need
        // to show more message.
        int messageId;

        // For streaming playback only.
        if (arg1 == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
        } else {
            messageId = android.R.string.VideoView_error_text_unknown;
        }
        mController.showErrorMessage(mContext.getResources().getString(messageId));
        mHandler.removeCallbacks(mProgressChecker);
        return true;
    }
    /**
     * Stops the time updates, then calls the no-argument hook, which is empty in this class.
     */
    public void onCompletion(MediaPlayer mp) {
        mController.showEnded();

        mHandler.removeCallbacks(mProgressChecker);
        onCompletion();
    }

    public void onCompletion() {
    }

    @Override
    public boolean onInfo(MediaPlayer mp,int what,int extra){
        LOGD("onInfo what= ");
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            LOGD("BUFFERING_START");
            mController.showLoading();
        } else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
            LOGD("BUFFERING_END");
            if(isLoading){
                isLoading=false;
                mVideoView.setBackgroundColor(Color.TRANSPARENT);
            }
            mController.showPlaying();
        }
        return false;
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    /**
     * Controller play/pause button: toggles on the current playing state.
     */
    public void onPlayPause() {
        if (mVideoView.isPlaying()) {
            pauseVideo();
        } else {
            playVideo();
        }
    }

    public void onLoading(){
        LOGD("onLoading ");
    }
    /**
     * Keeps playback paused while only the minimized icon is showing.
     */
    public void onPlaying(){
        LOGD("onPlaying ");
        if(mMinimizedView.getParent()!=null){
            pauseVideo();
        }
        setProgress();
    }
    /**
     * Cancels any pending SHOW_WINDOW so no layout update targets the removed window, then stops
     * MediaFloatService.
     */
    public void onDelete(){
        if(mRootView.getParent()!=null) {
            LOGD("onDelete and stop the service");
            mHandler.removeMessages(SHOW_WINDOW);
            wm.removeView(mRootView);
            mContext.stopService(new Intent(mContext,MediaFloatService.class));
        }
    }
    /**
     * Adds the icon window, makes the main window untouchable so touches pass through it, hides
     * both layers, and commits the new flags. The parent check stops the icon from being added
     * twice.
     */
    public void onMinimize(){
        //show the minimized view;
        pauseVideo();//pause the playing video
        if(mMinimizedView.getParent()==null) {
            wm.addView(mMinimizedView, wmMinParams);//add a minimized view and hide current window

            //hide the windowlayer to save the resource for gpu
            wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            hideWindowLayer();
            hideSurfaceViewLayer();
            updateRootViewLayout();
        }
    }

    /**
     * Rounds each odd value down by one: x=321 becomes 320 and width=641 becomes 640. Because
     * Java's % keeps the sign, -3 gives -1 and becomes -4, so negatives also round down.
     */
    private void makeParamsEven(WindowManager.LayoutParams params){
        if(params.x%2!=0){
            params.x--;
        }
        if(params.y%2!=0){
            params.y--;
        }
        if(params.width%2!=0){
            params.width--;
        }
        if(params.height%2!=0){
            params.height--;
        }
    }

    /**
     * Does nothing if the request equals the current geometry; otherwise it stores the geometry
     * and makes it even. With scale false the window layout is committed; with scale true only the
     * video view moves inside the window, and the window follows when SHOW_WINDOW runs after the
     * pinch.
     */
    private void adjustWindowSize(int x,int y,int width,int height,boolean scale){
        if(wmParams.x==x&&wmParams.y==y&&wmParams.width==width&&wmParams.height==height){
            LOGD("adjustWindowSize return the same value");
            return ;
        }
        wmParams.x=x;
        wmParams.y=y;
        wmParams.width=width;
        wmParams.height=height;
        makeParamsEven(wmParams);
        if(!scale) {
            updateRootViewLayout();
        }else{
            mVideoView.updatePositionAndSize(wmParams.x,wmParams.y,wmParams.width,wmParams.height);
        }
    }
    /**
     * Uses integer halves: x=100 and width=641 give a centre of 420.
     */
    private void setZoomPosition(){
        mZoomX=wmParams.x+wmParams.width/2;
        mZoomY=wmParams.y+wmParams.height/2;
    }
    /**
     * Sizes the window from the video size and the new scale, centred on mZoomX and mZoomY. For
     * example, a 640x360 video at scale 1.5 gives 960x540; around centre (640,360) that is
     * toX=160, toY=90. The size is then capped to the screen and the position pulled back inside
     * it.
     */
    private void setZoomScale(float scale){
        if(mActualScale!=scale) {
            mActualScale = scale < MIN_SCALE ? MIN_SCALE : scale;
            int toWidth=(int)(mVideoView.getVideoWidth()*mActualScale+0.5f);
            int toHeight=(int)(mVideoView.getVideoHeight()*mActualScale+0.5f);
            int toX=(int)(mZoomX-toWidth/2+0.5f);
            int toY=(int)(mZoomY-toHeight/2+0.5f);
            //if exceed any border then adjust the position and the scale
            if(toWidth>SCREEN_WIDTH){
                toWidth=SCREEN_WIDTH;
            }
            if(toHeight> SCREEN_HEIGHT){
                toHeight= SCREEN_HEIGHT;
            }
            if(toX<0){
                toX=0;
            }else if(toX>= SCREEN_WIDTH){
                toX= SCREEN_WIDTH;
            }
            if(toY<0){
                toY=0;
            }else if(toY>= SCREEN_WIDTH){
                toY= SCREEN_HEIGHT;
            }
            // Shifts the window left or up so its far edge fits: on a 1280-wide screen, toX=400
            // with toWidth=960 reaches 1360 and becomes toX=320.
            if((toX+toWidth>= SCREEN_WIDTH)){
                toX= SCREEN_WIDTH -toWidth;
            }
            if(toY+toHeight>= SCREEN_HEIGHT){
                toY= SCREEN_HEIGHT -toHeight;
            }
            // Full screen only when both dimensions equal the screen exactly, which the caps above
            // produce once the scaled size reaches the screen.
            if(toWidth== SCREEN_WIDTH&&toHeight== SCREEN_HEIGHT){
                mFullScreen=true;
            }else{
                mFullScreen=false;
            }
            adjustWindowSize(toX,toY,toWidth,toHeight,true);
        }
    }
    @Override
    public void onWindowSizeChange(int width,int height){
        LOGD("onWindowSizeChange width="+width+" height="+height);
        int x=(SCREEN_WIDTH -width)/2;
        int y=(SCREEN_HEIGHT -height)/2;
        adjustWindowSize(x,y,width,height,false);
    }

    /**
     * Starts the time updates, refreshes the bar at once, and shows the window layer.
     */
    public void onShown() {
        mShowing = true;
        mHandler.post(mProgressChecker);
        setProgress();
        showWindowLayer();
    }

    public void onHidden() {
        mShowing = false;
        mHandler.removeCallbacks(mProgressChecker);
    }

    /**
     * Reloads the same Uri and clears any pending tick before startVideo, which does not repost
     * mProgressChecker itself.
     */
    public void onReplay(){
        mController.resetState();
        LOGD("onRplay mUri="+mUri);
        mVideoView.setVideoURI(mUri);
        mHandler.removeCallbacks(mProgressChecker);
        startVideo();
    }

    /**
     * Repeated key events are consumed, with no action, for media keys only. Next and previous are
     * consumed and ignored; any other key returns false so the caller can handle it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() > 0) {
            return isMediaKey(keyCode);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if(mVideoView.isPlaying()) {
                    pauseVideo();
                }else{
                    playVideo();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (mVideoView.isPlaying()) {
                    pauseVideo();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!mVideoView.isPlaying()) {
                   playVideo();
                }
                return true;
        }
        return false;
    }

    /**
     * Consumes the key-up of exactly the keys that onKeyDown treats as media keys.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return isMediaKey(keyCode);
    }

    private static boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE;
    }

    /**
     * Pauses playback when the system reports that audio is about to become noisy, such as when
     * headphones are unplugged.
     */
    private class AudioBecomingNoisyReceiver extends BroadcastReceiver {
        public void register() {
            mContext.registerReceiver(this,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        public void unregister() {
            mContext.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mVideoView.isPlaying())
                pauseVideo();
        }
    }
    /**
     * SHOW_WINDOW commits wmParams to the window after a pinch and clears isScaleTouch, which lets
     * drags act again.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case HIDE_WINDOW:
                    break;

                case SHOW_WINDOW:{
                    LOGD("show window ");
                    updateRootViewLayout();
                    isScaleTouch=false;
                    break;
                }
            }
        }
    }

    /**
     * One listener serves both the video view and the minimized icon, so each callback branches on
     * whether the icon is attached.
     */
    private class MyGestureDetectorListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent e){
            LOGD("onDown");
            isScrollTouch=false;
            return true;
        }
        @Override
        public void onShowPress(MotionEvent e){
            LOGD("onShowPress");
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){
            LOGD("onSingletapConfirm");
            LOGD("onSingleTapUp");
            if(mMinimizedView.getParent()!=null){
                LOGD("onClick mMinimized window");
                wm.removeView(mMinimizedView);
                wmParams.flags&=~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                LOGD("wmparams.flag="+wmParams.flags);
                showSurfaceViewLayer();
                showWindowLayer();
                updateRootViewLayout();
                playVideo();
            }else{
                mController.cancelDelete();
            }
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY){
            if(mMinimizedView.getParent()!=null){
                LOGD("MinimizedView touch");
            }else {
                int res=-1;
                int speed=1500;
                // a fast horizontal fling against a screen edge dismisses the window
                if(Math.abs(velocityX)>Math.abs(velocityY)){
                    if(velocityX<-speed&&wmParams.x<=0){
                        res=android.R.style.Widget_Holo_CheckedTextView;
                    }
                    if(velocityX>speed&&wmParams.x+ wmParams.width>= SCREEN_WIDTH){
                        res=android.R.style.Widget_Holo_Light_CheckedTextView;
                    }
                }
                LOGD("wmparams.x="+wmParams.x+" wmparams.y="+wmParams.y);
                if(res!=-1) {
                    mVideoView.updateLayoutParams(res);
                    LOGD("remove the videoview res = "+res);
                    wmParams.windowAnimations = res;
                    updateRootViewLayout();
                    if(mRootView.getParent()!=null){
                        mHandler.removeCallbacks(mProgressChecker);
                        wm.removeView(mRootView);
                        mHandler.removeMessages(SHOW_WINDOW);
                        mContext.stopService(new Intent(mContext,MediaFloatService.class));
                    }
                }
                LOGD("onFling");
                LOGD("velocityX=" + velocityX + " velocityY=" + velocityY);
            }
            return true;
        }
        @Override
        public void onLongPress(MotionEvent e){
            LOGD("onLongPress");
            if(mMinimizedView.getParent()!=null){
                LOGD("MinimizedView touch");
            }else {
                if(e.getPointerCount()>1){
                    LOGD("getPointCount>1");
                    return ;
                }else{
                    LOGD("showDelete");
                    mController.showDelete();
                }

            }
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e){
            LOGD("onDoubleTabEvent");
            return super.onDoubleTapEvent(e);
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            LOGD("ondouble tap we just return ");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            if(e2.getPointerCount()>1){
                return true;//eat the message
            }
            if(isScaleTouch){
                return true;
            }
            // A new e1 position marks the start of a drag. The finger's offset inside the view is
            // then stored, and during playback the controller and layer are hidden.
            if(mStartX==(int)e1.getX()&&mStartY==(int)e1.getY()){
                // same start point as the current scroll, nothing to reset
            }else{
                LOGD("startScroll");
                isScrollTouch=true;
                if(!isLoading){
                    LOGD("isInplayBbackstate");
                    mHandler.removeMessages(SHOW_WINDOW);
                    mController.hide();
                    hideWindowLayer();
                }
                mStartX=(int)e1.getX();
                mStartY=(int)e1.getY();

            }
            // New position is the raw touch point minus the stored offset: raw x 500 with offset
            // 120 gives x=380.
            mCurrentTouchX=(int)e2.getRawX();
            mCurrentTouchY=(int)e2.getRawY();
            if(mMinimizedView.getParent()!=null){
                wmMinParams.x=mCurrentTouchX-mStartX;
                wmMinParams.y=mCurrentTouchY-mStartY;
                wm.updateViewLayout(mMinimizedView,wmMinParams);
            }else {//keep the window inside the screen
                wmParams.x = mCurrentTouchX - mStartX;
                wmParams.y = mCurrentTouchY - mStartY;
                if(wmParams.x<0){
                    wmParams.x=0;
                }
                if(wmParams.y<0){
                    wmParams.y=0;
                }
                if(wmParams.x+wmParams.width>= SCREEN_WIDTH){
                    wmParams.x= SCREEN_WIDTH -wmParams.width;
                }
                if(wmParams.y+wmParams.height>= SCREEN_HEIGHT){
                    wmParams.y= SCREEN_HEIGHT -wmParams.height;
                }
                makeParamsEven(wmParams);
                // While loading, the window itself moves on each event. Afterwards only the video
                // view moves, and the window layout is committed on ACTION_UP.
                if(isLoading) {
                    wm.updateViewLayout(mRootView, wmParams);
                }else {
                    if(mShowing){
                        LOGD("hide windowlayer mShowing = true");
                        mHandler.removeMessages(SHOW_WINDOW);
                        mController.hide();
                        hideWindowLayer();
                    }
                    mVideoView.updatePositionAndSize(wmParams.x, wmParams.y, wmParams.width, wmParams.height);
                }
            }
            return true;
        }
    }

    private class MyScaleGestureDetectorListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(isLoading){
                return true;
            }
            if(!isScaleTouch){
                isScaleTouch=true;
                mController.hide();
                hideWindowLayer();

            }
            float scale = detector.getScaleFactor() * mActualScale;
            if (scale > mActualScale) {//going big
                if(mFullScreen){
                    return true;
                }
                scale = Math.min(scale, mActualScale * 1.25f);
            } else {
                scale = Math.max(scale, mActualScale * 0.8f);
            }
            //enlarge or shrink the window.
            if(Math.abs(scale-mActualScale)<0.005f) {
                return true;
            }
            setZoomScale(scale);
            return true;
        }

        /**
         * Records the window centre as the zoom anchor and hides the controller and layer for the
         * whole pinch.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if(isLoading){
                return true;
            }
            mHandler.removeMessages(SHOW_WINDOW);
            isScaleTouch=true;
            mController.hide();
            hideWindowLayer();
            setZoomPosition();
            LOGD("onscaleBegin");

            return true;
        }

        /**
         * Schedules SHOW_WINDOW for 300 ms later and replaces any earlier pending one, so only the
         * last pinch end commits the window.
         */
        public void onScaleEnd(ScaleGestureDetector detector){
            LOGD("onscaleend");
            if(isLoading){
                return ;
            }
            LOGD("scale end wm.x="+wmParams.x+" wm.y="+wmParams.y+" wmp.width="+wmParams.width+" wm.height="+wmParams.height);
            mController.hide();
            mHandler.removeMessages(SHOW_WINDOW);
            mHandler.sendEmptyMessageDelayed(SHOW_WINDOW, 300);
        }
    }

}

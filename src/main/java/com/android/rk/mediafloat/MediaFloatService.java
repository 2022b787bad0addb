/*
 * Plays a movie in a floating view from a started service, where each start intent's URI and
 * POSITION extras either create the player or switch the existing one to new media. The player
 * sits in a static field read by the screen-state receiver, the call-state listener and the
 * configuration callback, and each forwards events only while a player exists. onCreate inflates
 * the view and registers the receiver, the media-service death link and the call listener.
 * onDestroy undoes each of these and releases the player. The service stops itself if the media
 * server's binder dies.
 */
package com.android.rk.mediafloat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.util.NoSuchElementException;

public class MediaFloatService extends Service {

	/**
	 * Static, so it outlives a single service instance; null until the first start intent with
	 * extras, and reset to null in onDestroy.
	 */
	private static MoviePlayer mPlayer = null;
	private View mView = null;

	private IBinder mMediaServiceBinder = null;
	private final PhoneStateListener mPhoneStateListener = new MyPhoneStateListener();

    private void LOGD(String msg) {
        Log.d("MediaFloatService", msg);
    }

	private IBinder.DeathRecipient mDeathRecipient 
		= new IBinder.DeathRecipient() {
			@Override
			public void binderDied() {
				// Stopping the service makes the framework call onDestroy, which releases the
				// player and unregisters the listeners.
				MediaFloatService.this.stopService( new Intent(MediaFloatService.this, MediaFloatService.class) );
				LOGD("binderDied MediaService Died ");
			}
	};

    
	private BroadcastReceiver mScreenOffAndOnReceiver = new BroadcastReceiver(){ 

		@Override
			public void onReceive(Context context, Intent intent) {
				 
			 LOGD("getAction=" + intent.getAction() );
			 
			 // Screen events that arrive before any start command has created a player are
			 // dropped.
			 if ( mPlayer == null ) return ;
			 mPlayer.onPauseOrResume( intent.getAction() );
		}
	};
	
	private void handleCommand(Intent intent) {

		// The default onStartCommand result lets the system restart the service with a null
		// intent, and such starts are ignored here.
		if(intent == null || intent.getExtras() == null){
			LOGD("restart service with null intent or null extras,just return");
			return ;
		}
		
		
	    String uriString = intent.getExtras().getString("URI");
	    // A missing POSITION starts at 0, so an intent carrying only a URI plays from the
	    // beginning.
	    int position = intent.getExtras().getInt("POSITION", 0);
		Uri uri = Uri.parse(uriString);

		
		LOGD("handleCommand uri=" + uri + " POSITION=" + position);
		
		// The first start builds the player on the inflated view, and later starts reuse it: a
		// second intent with a new URI and POSITION 5000 switches media in place without building
		// a new player.
		if ( mPlayer == null ) {
			LOGD("create movieplayer");
			     mPlayer = new MoviePlayer(mView, this, uri,
			    		 position, null, true);
		} else {
			LOGD("setUri movieplayer");
		    mPlayer.setUri(uri,position);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		LOGD("onCreate service");
		dumpVersion();
	    super.onCreate();

		// The view is inflated here so that it already exists when handleCommand passes it to the
		// player.
		mView = LayoutInflater.from(this).inflate(R.layout.movie_view, null)
			.findViewById(R.id.root);
	    IntentFilter intentfilter=new IntentFilter(); 
	    intentfilter.addAction(Intent.ACTION_SCREEN_OFF); 
		intentfilter.addAction(Intent.ACTION_SCREEN_ON) ;
		intentfilter.addAction(Intent.ACTION_USER_PRESENT) ;
	    registerReceiver(mScreenOffAndOnReceiver,intentfilter); 

	    // The binder may be null, in which case no death link is made and onDestroy skips the
	    // unlink.
	    mMediaServiceBinder = ServiceManager.getService("media.player");

	    if( mMediaServiceBinder != null ){
	    	LOGD("binder is not null");
		    try {
				mMediaServiceBinder.linkToDeath(mDeathRecipient , 0);
			} catch (RemoteException e) {
			}
	    }


        TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tpm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);


	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LOGD("onConfigurationChanged");
		
		if ( mPlayer != null ) {
			mPlayer.changeScreenSize();
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LOGD("onStart");
	    super.onStart(intent,startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)  {
		handleCommand(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		LOGD("onDestory");

		if ( mMediaServiceBinder != null ){
			try {
				mMediaServiceBinder.unlinkToDeath(mDeathRecipient,0);
			} catch (NoSuchElementException e) {
			}
			mMediaServiceBinder = null;
		}

		if ( mPlayer != null ) {
			mPlayer.onDestroy();
		}
		mPlayer = null;

		// Pairs with the registration in onCreate, and the call listener is detached next by
		// listening for nothing.
		unregisterReceiver(this.mScreenOffAndOnReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

	    super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private void dumpVersion(){
		LOGD("MediaFloat Version:2.0.049-20140609-4.4");
	}

    // Pauses playback while a call is ringing or active, resumes when idle
    class MyPhoneStateListener extends PhoneStateListener{
        // Set when a call paused playback: a call's end resumes only what a call paused
        private boolean mPausedByCall;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    LOGD("-------------TelephonyManager.CALL_STATE_IDLE----------------");
                    // Resumes the player that the call paused once the call ends.
                    if (mPlayer !=null && mPausedByCall && !mPlayer.isPlaying()) {
                       mPlayer.onPlayPause();
                    }
                    mPausedByCall = false;
                    break;
                // Both an active call and a ringing one pause playback, and both arrive here.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    LOGD("-------------TelephonyManager.CALL_STATE_RINGING----------------");
                    if(mPlayer !=null && mPlayer.isPlaying()){
                        mPlayer.pauseVideo();
                        mPausedByCall = true;
                    }
                    break;
            }
        }

    }
	

}

package com.valteno.android.common.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.valteno.android.common.application.WDTBaseApplication;

import unnamed.BroadcastUtils;

/**
 * Audio Service for playing and controlling sound file playback using the Android MediaPlayer.
 */
public class WDTAudioPlaybackService extends Service implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
		
	/**
	 * Built from the application's package name when the class is first loaded, so the application
	 * instance must already exist by then; receivers must build the same string to match.
	 */
	public static final String SEEK_PROGRESS_ACTION = WDTBaseApplication.getInstance().getApplicationContext().getPackageName()+".alerts.seekprogress";
	public static final String BUFFER_ACTION = WDTBaseApplication.getInstance().getApplicationContext().getPackageName()+".alerts.broadcastbuffer";
	public static final String SEND_SEEKBAR_ACTION = WDTBaseApplication.getInstance().getApplicationContext().getPackageName()+".alerts.sendseekbar";

	private static enum PlaybackState {
		PLAYING, PAUSE, PREPARING, ERROR
	};

	/**
	 * Playback state is static and shared by every instance of the service, so the static play,
	 * pause and stop calls act on the one player whatever instance is running.
	 */
	private static PlaybackState state = PlaybackState.PAUSE;
	private static Intent intent = null;
	private static String currentSource = null;
	/**
	 * A single static player, created at class load; onDestroy releases it and puts a new one in
	 * its place for any later service instance.
	 */
	private static MediaPlayer player = new MediaPlayer();

	private static int position = 0, duration = 0;
	private static boolean initialized = false;

	private static Handler handler;
	/**
	 * Reposts itself every 1000 ms whether or not audio is playing, and broadcasts position and
	 * duration only while the player is playing; it stops only when removeCallbacks is called.
	 */
	private static Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (player.isPlaying()) {

				position = player.getCurrentPosition();
				duration = player.getDuration();

				Bundle data = new Bundle();
				data.putInt("counter", position);
				data.putInt("mediamax", duration);
				BroadcastUtils.sendActionWithParcelable(SEEK_PROGRESS_ACTION, data);
			}

			// The repost must stay outside the isPlaying check, or progress updates would end for
			// good after the first pause.
			handler.postDelayed(this, 1000);
		}
	};
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneListener;
	private boolean resumeAfterCall;

	/** 0 = not plugged in, 1 = plugged in */
	private int headsetState;
	private boolean receiverRegistered;


	private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			seekFromIntent(intent);
		}
	};

	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

		private boolean headsetPlugged = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a "state" extra leave headsetState unchanged, so the switch below
			// acts on the last known value.
			if (intent.hasExtra("state")) {
				if (headsetPlugged && intent.getIntExtra("state", 0) == 0) {
					headsetPlugged = false;
					headsetState = 0;
				} else if (!headsetPlugged && intent.getIntExtra("state", 0) == 1) {
					headsetPlugged = true;
					headsetState = 1;
				}
			}
			// Any broadcast that leaves headsetState at 0 stops playback and the service,
			// including the initial sticky broadcast delivered on registration when no headset is
			// plugged in.
			switch (headsetState) {
			case 0:
				releaseAndStop();
				break;
			default:
				break;
			}
		}

		private void releaseAndStop() {
			stop();
			WDTAudioPlaybackService.this.stopSelf();
		}
	};

	/**
	 * Notifies receivers that the player has finished preparing, if it is still in state PREPARING.
	 */
	private static void notifyBuffering(){
		// Sends 0 only while PREPARING; onPrepared calls this before it changes state to PLAYING,
		// so the order there matters.
		if(state == PlaybackState.PREPARING)
		{
			BroadcastUtils.sendActionWithInt(BUFFER_ACTION, 0);
		}

	}

	/**
	 * Notifies receivers that playback has completed.
	 */
	private static void notifyBufferComplete(){
		BroadcastUtils.sendActionWithInt(BUFFER_ACTION, 2);
	}

	/**
	 * Notifies receivers that the player has encountered an error.
	 */
	private static void notifyBufferError(){
		BroadcastUtils.sendActionWithInt(BUFFER_ACTION, 3);
	}


	/**
	 * Determines if the player is currently active, and playing.
	 * @return boolean
	 */
	public static boolean isPlaying() {
		return (state == PlaybackState.PLAYING);
	}

	/**
	 * Start playing (Resume) the audio Player.
	 */
	public static void play() {
		// Calls start whenever the state is not PLAYING, including PREPARING and ERROR, so the
		// player must be in a startable state before this is called.
		if (state != PlaybackState.PLAYING) {
			player.start();
			state = PlaybackState.PLAYING;
			startProgressUpdates();
		}
	}

	/**
	 * Pause the audio Player.
	 */
	public static void pause() {
		// The state becomes PAUSE even when nothing was playing, which also cancels a pending
		// PREPARING start in onPrepared.
		if (state == PlaybackState.PLAYING && player.isPlaying()) {
			player.pause();
		}
		state = PlaybackState.PAUSE;
	}

	/**
	 * Stop the audio player from updating, but don't mark the player as completed.
	 */
	public static void stop() {
		// Pauses first, then cancels progress updates; the handler is created lazily because stop
		// can be called statically before onCreate.
		pause();
		if (handler == null) {
			handler = new Handler();
		}
		handler.removeCallbacks(progressRunnable);
	}

	@Override
	public void onCreate() {

		//start the handler
		handler = new Handler();

		// Starts as 1 (plugged in) so only an actual unplug event, or an initial state of 0, stops
		// playback.
		headsetState = 1;
		receiverRegistered = false;
		resumeAfterCall = false;

		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnPreparedListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnInfoListener(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		
		registerReceiver(headsetReceiver, filter);
		
	} // end onCreate

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		
		// Registered on every start command, so repeated starts register the same receiver again;
		// onDestroy unregisters it only once.
		IntentFilter seekFilter = new IntentFilter(SEND_SEEKBAR_ACTION);
		registerReceiver(seekReceiver, seekFilter);
		receiverRegistered = true;
		
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		phoneListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) 
				{
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:

					if (player != null) {
						//pause your media player here							
						if (isPlaying()) {
							pause();
							// Resumes after the call only when playback was paused here; a pause
							// made by the user before the call is left alone.
							resumeAfterCall = true;
						}
					}
					break;

				case TelephonyManager.CALL_STATE_IDLE: 

					if (player != null) {
						//resume your media player here
						if (resumeAfterCall) {
							resumeAfterCall=false;
							play();
						}
					}
					break;
				}
			}        
		};
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent, which this method never reads.
		return START_STICKY;

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}



	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the player only if it is playing, because release is allowed from any state.
		if(player!=null){
			if(player.isPlaying()){
				player.stop();
			}
			player.release();
			player = new MediaPlayer();
		}		
		state = PlaybackState.PAUSE;

		if(phoneListener!=null){
			telephonyManager.listen(phoneListener , PhoneStateListener.LISTEN_NONE);
		}
		// headsetReceiver is always registered in onCreate, so it is unregistered here
		// unconditionally.
		unregisterReceiver(headsetReceiver);
		if(receiverRegistered){
			unregisterReceiver(seekReceiver);
		}

		handler.removeCallbacks(progressRunnable);

	}


	private static void startProgressUpdates(){
		if (handler == null) {
			handler = new Handler();
		}
		// Removes any pending callback before posting, so repeated calls never leave two update
		// loops running.
		handler.removeCallbacks(progressRunnable);
		handler.postDelayed(progressRunnable, 1000);
	}

	/**
	 * Used by the BroadcastReceiver ONLY.</br>
	 * Seek from the Audio track at the passed time. Will only seek if playing!
	 * @param intent - the broadcast receiver intent for sending seek bar updates.
	 */
	public void seekFromIntent(Intent intent) {
		try {
			int seekpos = intent.getIntExtra("seekpos", 0);
			// The position is recorded even when the seek is skipped because the player is not
			// playing.
			position = seekpos;
			if(player.isPlaying()){
				player.seekTo(seekpos);
			}
		}
		catch (IllegalStateException ise) {
			// nothing to do, just don't crash the app on error
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		//NOT USED ATM, Can be used to handle buffering progress
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// After a seek the player is restarted if it is not playing; this also resumes playback
		// that was paused.
		if(!player.isPlaying()){
			play();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			Toast.makeText(this, "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK", Toast.LENGTH_LONG).show();
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Toast.makeText(this, "MEDIA ERROR SERVER DIED", Toast.LENGTH_LONG).show();
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Toast.makeText(this, "MEDIA ERROR UNKNOWN, PLEASE TRY AGAIN", Toast.LENGTH_LONG).show();
			break;
		}
		// Errors set the state to PAUSE, not ERROR, so a later play() will call start again.
		state = PlaybackState.PAUSE;
		notifyBufferError();
		// Returning false makes MediaPlayer also call onCompletion, which sends the completion
		// broadcast and stops updates after the error broadcast.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {	
		// Playback starts only if nobody paused while preparing, since pause moves the state to
		// PAUSE.
		if (state == PlaybackState.PREPARING) {
			notifyBuffering();
			player.start();
			state = PlaybackState.PLAYING;
			startProgressUpdates();
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Sends 2 (complete) before stopping, so receivers get it while the state is still
		// PLAYING.
		notifyBufferComplete();
		stop();
	}

}

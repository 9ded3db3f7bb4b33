/*
 * Pauses the shared AudioPlayer when a call rings or is answered and resumes it when the call
 * state returns to idle, but only if this service did the pausing. The phone-state listener is
 * registered in onCreate and removed in onDestroy, and START_STICKY keeps the service running
 * until stopped; binding returns null.
 */
package msa.apps.podcastplayer.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import msa.apps.podcastplayer.audio.AudioPlayer;

public class BackgroundService extends Service {
	private static final String TAG = BackgroundService.class.getName();
	private TelephonyManager telephonyManager;
	private PhoneStateListener listener;
	/**
	 * True only when this listener paused a playing player, so playback the user paused is not
	 * resumed after a call.
	 */
	private boolean isPausedInCall = false;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind called, but binding no longer supported.");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "BackgroundService service created");

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// -- listen on incoming call event and stop auto playing if we there is
		// an incoming call
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					if (isPausedInCall) {
						isPausedInCall = false;
						AudioPlayer podcastPlayer = AudioPlayer
								.getAudioPlayer();
						podcastPlayer.resumePlay();
					}
					break;
				// Ringing and off-hook share a branch: ringing pauses and sets the flag, off-hook
				// then finds nothing playing and leaves it, and idle resumes once and clears it.
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					try {
						AudioPlayer podcastPlayer = AudioPlayer
								.getAudioPlayer();
						if (podcastPlayer.isPlaying()) {
							podcastPlayer.pausePodcastPlay();
							isPausedInCall = true;
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				}
			}
		};
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// called for explicit startService
		super.onStartCommand(intent, flags, startId);

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "BackgroundService exiting");
		// LISTEN_NONE stops call-state callbacks to this listener.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);

	}

}

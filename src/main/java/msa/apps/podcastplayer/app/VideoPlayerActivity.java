/*
 * Plays a video whose URL comes from the launch intent, with a media controller, a title, an
 * optional ad banner and a share-by-mail action. onCreate reads the extras, builds the layout in
 * its ad or no-ad form and starts playback. The playback position survives a configuration change
 * through onRetainNonConfigurationInstance and getLastNonConfigurationInstance. Without extras, no
 * views or player are set up.
 */
package msa.apps.podcastplayer.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import msa.apps.podcastplayer.R;

public class VideoPlayerActivity extends Activity implements
		MediaPlayer.OnPreparedListener {

	private MediaController mediaController = null;
	private VideoView videoView = null;
	private ProgressBar progDlg = null;
	protected boolean hasNoAdLicense = false;
	private String guid = null;
	private String title = null;
	private String description = null;
	private String appName = null;
	private String appVersion = null;
	private String appMarketUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Position in milliseconds saved before a configuration change; null on a fresh launch.
		Integer pos = (Integer) getLastNonConfigurationInstance();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The "url" extra is both the video URI and the link sent by the share action.
			guid = extras.getString("url");
			title = extras.getString("title");
			description = extras.getString("description");
			hasNoAdLicense = extras.getBoolean("hasNoAdLicense");
			appName = extras.getString("appName");
			appVersion = extras.getString("appVersion");
			appMarketUrl = extras.getString("appMarketUrl");

			// loadLayout has to run after the license flag is read and before any findViewById,
			// because it chooses the content view from that flag.
			loadLayout();
			initAdView(hasNoAdLicense);

			TextView tv = (TextView) findViewById(R.id.textView_playlist_title);
			tv.setText(title);

			videoView = (VideoView) findViewById(R.id.videoView_video);
			mediaController = new MediaController(this);
			mediaController.setAnchorView(videoView);
			Uri video = Uri.parse(guid);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(video);
			videoView.setOnPreparedListener(this);
			if (pos != null) {
				// Seeking before start resumes from the saved position.
				videoView.seekTo(pos);
			}
			// The spinner stays visible until onPrepared hides it.
			progDlg = (ProgressBar) findViewById(R.id.progressBar_video);
			videoView.start();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Without extras no controller was made.
		if (mediaController != null) {
			mediaController.hide();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Boxed to Integer and read back by onCreate; null when nothing plays.
		return videoView != null ? videoView.getCurrentPosition() : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (progDlg != null) {
			progDlg.setVisibility(View.GONE);
		}
	}

	public void onNavBackClickHandler(View view) {
		finish();
	}

	public void loadLayout() {

		// With the license, the layout without the ad is used and initAdView skips the request.
		if (hasLicense()) {
			setContentView(R.layout.main_phone_no_ad);
		} else {
			setContentView(R.layout.main_phone);
		}

		// Video fragment
		LinearLayout leftViewlayout = (LinearLayout) findViewById(R.id.view_area);

		// add the video player layout to the view area
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then added to the view_area container of the chosen layout.
		View v1 = inflater.inflate(R.layout.video_player, null);
		leftViewlayout.addView(v1);

	}

	public boolean hasLicense() {
		return hasNoAdLicense;
	}

	/**
	 * Hides the banner if the current layout has one.
	 */
	public void removeAd() {
		AdView adView = (AdView) this.findViewById(R.id.adView);
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}

	public void onShareNewsClickHandler(View view) {
		final String news_url = guid;
		final String news_desc = description;
		// The mail body is a blank line, the URL, the description, a "----" line and a footer with
		// the app name, version and market URL.
		final String foot_print = "Sent from " + this.appName;
		final String version = this.appVersion;
		final String marketUrl = this.appMarketUrl;
		// start an intent to email the link to someone
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n"
				+ news_url + "\n\n" + news_desc + "\n\n" + "----\n"
				+ foot_print + " " + version + "\n" + marketUrl);

		// If no app can handle the chooser, the exception is swallowed and nothing happens.
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException e) {
		}
	}

	public void initAdView(boolean hasLicense) {
		// An ad is requested only without the license and only when the layout contains the ad
		// view.
		if (hasLicense == false) {
			AdView adView = (AdView) this.findViewById(R.id.adView);
			if (adView != null) {
				AdRequest adRequest = new AdRequest();
				adView.loadAd(adRequest);
			}
		}
	}

}

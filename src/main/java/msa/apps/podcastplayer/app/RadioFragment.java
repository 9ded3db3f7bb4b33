/*
 * Shows the selected live radio station's details and play controls, and prepares and starts its
 * stream. onActivityCreated and load both go through onRadioCategoryItemClick, which reads the
 * current source from AppSettingHelper, matches the status display to the shared AudioPlayer and,
 * when a load is needed, starts PrepareRadioPlayTask. That task downloads and parses an m3u, pls
 * or asx playlist off the main thread, then hands the first entry, or the source's own URL, to
 * doPlayAudio. Player callbacks registered in onCreateView become messages on UpdateHandler, which
 * updates the elapsed time and the play-state views. The stopped flag and the static
 * radioPlayedTime are written by setAudioStreamingState and read by the play button and the
 * progress handler.
 */
package msa.apps.podcastplayer.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.vov.vitamio.LibsChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.audio.AsxParser;
import msa.apps.podcastplayer.audio.AudioPlayer;
import msa.apps.podcastplayer.audio.M3uParser;
import msa.apps.podcastplayer.audio.NowPlayingItem;
import msa.apps.podcastplayer.audio.PlayState;
import msa.apps.podcastplayer.audio.PlaylistParser;
import msa.apps.podcastplayer.audio.PlsParser;
import msa.apps.podcastplayer.category.PlaySourceType;
import msa.apps.podcastplayer.category.PodcastSource;
import msa.apps.podcastplayer.helper.AppSettingHelper;
import msa.apps.podcastplayer.helper.ViewType;

public class RadioFragment extends BaseFragment {
	/** Debugging */
	public static final String TAG = RadioFragment.class.getName();

	/**
	 * Message codes sent by the player listener and dispatched in UpdateHandler.handleMessageImpl;
	 * the duration code reaches a case that does nothing.
	 */
	private static final int UPDATE_PLAY_PROGRESS = 2;
	private static final int UPDATE_PLAY_DURATION = 3;
	private static final int UPDATE_PLAY_STATE = 4;

	/**
	 * Set true by every terminal state (error, stopped, reset, connection failures) and false by
	 * PLAYING; PAUSED and BUFFERING leave it as it is. onRadioPlayClick reads it to choose between
	 * a fresh play() and resumePlay().
	 */
	private boolean stopped = false;
	/**
	 * Elapsed seconds, static so it is shared by all instances; each progress message adds one,
	 * and stop, reset and error states set it back to 0.
	 */
	private static int radioPlayedTime = 0;
	final UpdateHandler mHandler = new UpdateHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.radio_player, container, false);

		// INVISIBLE rather than GONE keeps the button's space in the layout.
		if (AppSettingHelper.isDualPane()) {
			ImageButton backButton = (ImageButton) view
					.findViewById(R.id.nav_back_button);
			backButton.setVisibility(View.INVISIBLE);
		}

		initAudioPlayerListner();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has inflated the layout, so the star and play controls can be
		// looked up.
		initUIControlsListners();
		onRadioCategoryItemClick(AppSettingHelper.isLoadRaido());
	}

	@Override
	public void load() {
		onRadioCategoryItemClick(AppSettingHelper.isLoadRaido());
	};

	protected void initUIControlsListners() {
		ImageView btnStar = (ImageView) findViewById(R.id.radio_favorite);
		btnStar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRadioPlayerStarClick(v);
			}
		});

		ImageButton btnPlay = (ImageButton) findViewById(R.id.imageView_live_stream_play);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRadioPlayClick(v);
			}
		});
	}

	private PrepareRadioPlayTask prepareRadioPlayTasker;

	/**
	 * Shows the selected source and decides whether to start streaming it. load is forced to false
	 * when a radio stream is already playing and its item GUID equals the source's XML URL, or
	 * when the source is not RADIO. For example, if station X is live and X is selected again, the
	 * status shows PLAYING and nothing reloads; if Y is selected, the status shows BUFFERING and a
	 * new task replaces any pending one. Exceptions are printed, and the method always returns
	 * true.
	 */
	public boolean onRadioCategoryItemClick(boolean load) {
		try {
			PodcastSource podSource = AppSettingHelper.getPodSource();
			AudioPlayer audioPlayer = AudioPlayer.getAudioPlayer();
			NowPlayingItem playItem = audioPlayer.getCurrentPlayItem();
			// Playing without a podcast means a live stream is running; in every other case the
			// status is reset to Stopped.
			if (audioPlayer.isPlaying() && !audioPlayer.isPodcastPlaying()) {
				try {
					setAudioStreamingState(PlayState.PLAYING);
					if (playItem.getGUID().equals(podSource.getXmlUrl())) {
						load = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				setAudioStreamingState(PlayState.RESET);
			}

			// start streaming
			if (podSource.getPlaySourceType() == PlaySourceType.RADIO) {
				// For a RADIO source the views show the selected station; otherwise they keep
				// showing the player's current item.
				playItem = new NowPlayingItem(podSource);
			} else {
				load = false;
			}
			updateRadioPlayerInfo(playItem);
			if (load) {
				setAudioStreamingState(PlayState.BUFFERING);
				// Cancelling the earlier task means its onPostExecute is not called, so only the
				// latest selection starts playback.
				cancelPrepareRadioPlayTask();
				prepareRadioPlayTasker = new PrepareRadioPlayTask(podSource);
				prepareRadioPlayTasker.execute();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * update radio stream player info
	 */
	protected void updateRadioPlayerInfo(NowPlayingItem playItem) {
		// The first title view stands in for the whole layout: when it is absent nothing is
		// updated, and when it is present the other views are used without checks.
		TextView tv = (TextView) findViewById(R.id.live_stream_play_title);
		if (tv != null) {
			tv.setText(playItem.getTitle());
			tv = (TextView) findViewById(R.id.textView_play_title_radio);
			tv.setText(playItem.getTitle());

			tv = (TextView) findViewById(R.id.radio_location);
			tv.setText(playItem.getCity());
			tv = (TextView) findViewById(R.id.radio_fm);
			tv.setText(playItem.getFm());
			tv = (TextView) findViewById(R.id.radio_desc);
			tv.setText(playItem.getDescription());
			ImageView iv = (ImageView) findViewById(R.id.imageView_radio_logo);
			// The logo comes from the station_logo asset folder, named by the item's image field.
			iv.setImageBitmap(getAbstractPodcastPlayerActivity()
					.getBitmapFromAsset(
							"station_logo/" + playItem.getRssImage()));
			tv = (TextView) findViewById(R.id.radio_favorite_text);
			iv = (ImageView) findViewById(R.id.radio_favorite);
			// The star's tag holds the radio source; onRadioPlayerStarClick passes this same view
			// to changeCategoryFavoriteStatus.
			iv.setTag(playItem.getRadioSource());
			if (playItem.isFavorite()) {
				iv.setImageResource(R.drawable.favs2_blue_metro_48);
				tv.setText("Click star to remove from favorite");
			} else {
				iv.setImageResource(R.drawable.favs2_gray_metro_48);
				tv.setText("Click star to add to favorite");
			}
		}
	}

	public void doPlayAudio(String audioUrl, PodcastSource podSource,
			boolean isAsx) {
		AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
		// The player gets a context only for ASX streams, and the second argument to
		// setAudioFilePath is the negation of isAsx.
		if (isAsx) {
			podcastPlayer.setContext(getContext());
		}

		if (podcastPlayer != null) {
			podcastPlayer.setAudioFilePath(audioUrl, !isAsx);
			podcastPlayer.enableProxy(podSource.useProxy());
			podcastPlayer.play(new NowPlayingItem(podSource));
		}
	}

	private void cancelPrepareRadioPlayTask() {
		if (prepareRadioPlayTasker != null) {
			// cancel(true) may interrupt the background download. Clearing the field lets the next
			// selection create a new task.
			prepareRadioPlayTasker.cancel(true);
			prepareRadioPlayTasker = null;
		}
	}

	/**
	 * Maps a PlayState to the status text, the button icon and the spinner's visibility, and keeps
	 * stopped and radioPlayedTime in step. It returns early when any of the three views is
	 * missing. A state with no branch changes nothing.
	 */
	private void setAudioStreamingState(final PlayState playState) {
		TextView playStatusUpdateView = (TextView) findViewById(R.id.now_playing_label_radio);
		ProgressBar playBufferingProgressBar = (ProgressBar) findViewById(R.id.progressBar_radio);
		ImageButton playButton = (ImageButton) findViewById(R.id.imageView_live_stream_play);

		if (playStatusUpdateView == null || playBufferingProgressBar == null
				|| playButton == null) {
			return;
		}

		try {
			if (playState == PlayState.PLAYING) {
				playStatusUpdateView.setText("Now Playing");
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
				playButton.setImageResource(R.drawable.stop);
				stopped = false;
			} else if (playState == PlayState.BUFFERING) {
				// The BBC app gets a longer waiting message.
				if (AppSettingHelper.getAppShortName() == AppSettingHelper.AppShortName.BBC) {
					playStatusUpdateView
							.setText("Streaming. It may take couple of minutes. Please wait...");
				} else {
					playStatusUpdateView.setText("Streaming. Please wait...");
				}
				playBufferingProgressBar.setVisibility(View.VISIBLE);
			} else if (playState == PlayState.ERROR) {
				radioPlayedTime = 0;
				playStatusUpdateView.setText("Stopped on error");
				playButton.setImageResource(R.drawable.play);
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
				stopped = true;
			} else if (playState == PlayState.PAUSED) {
				playStatusUpdateView.setText("Paused");
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
				playButton.setImageResource(R.drawable.play);
			} else if (playState == PlayState.STOPPED) {
				radioPlayedTime = 0;
				stopped = true;
				playStatusUpdateView.setText("Stopped");
				playButton.setImageResource(R.drawable.play);
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
			} else if (playState == PlayState.RESET) {
				radioPlayedTime = 0;
				stopped = true;
				playStatusUpdateView.setText("Stopped");
				playButton.setImageResource(R.drawable.play);
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
			} else if (playState == PlayState.CONNECTION_TIMEOUT) {
				radioPlayedTime = 0;
				playStatusUpdateView
						.setText("Connection timed out. Please use longer time in settings.");
				playButton.setImageResource(R.drawable.play);
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
				stopped = true;
			} else if (playState == PlayState.CONNECTION_ERROR) {
				radioPlayedTime = 0;
				playStatusUpdateView.setText("Connection error");
				playButton.setImageResource(R.drawable.play);
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
				stopped = true;
			} else if (playState == PlayState.CONNECTION_NO_NETWORK) {
				radioPlayedTime = 0;
				playStatusUpdateView.setText("No network connection");
				playButton.setImageResource(R.drawable.play);
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
				stopped = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	class UpdateHandler extends Handler {

		private final WeakReference<RadioFragment> mFragment;

		UpdateHandler(RadioFragment fragment) {
			mFragment = new WeakReference<RadioFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			RadioFragment fragment = mFragment.get();
			if (fragment != null) {
				handleMessageImpl(msg);
			}
		}

		public void handleMessageImpl(Message message) {
			String curTimeString;
			switch (message.what) {
			case UPDATE_PLAY_PROGRESS:
				// arg2 carries the player's curTime. If it is positive it is used as milliseconds;
				// otherwise the counter is used. For example, with arg2 0 and radioPlayedTime 65,
				// msec is 65000 and the counter then becomes 66. For BBC the counter always wins.
				int msec = (message.arg2 > 0 ? message.arg2 : radioPlayedTime * 1000);
				if (AppSettingHelper.getAppShortName() == AppSettingHelper.AppShortName.BBC) {
					msec = radioPlayedTime * 1000;
				}
				radioPlayedTime++;
				curTimeString = AudioPlayer.timeToString(msec);
				onRadioProgressUpdate(curTimeString);

				break;

			case UPDATE_PLAY_DURATION:
				break;

			case UPDATE_PLAY_STATE:
				// obj carries the PlayState passed to onPlayStateUpdate.
				PlayState playState = (PlayState) message.obj;
				setAudioStreamingState(playState);

				break;
			}
		}

	}

	/**
	 * Each player callback is turned into a Message, so the view updates run on the handler's
	 * thread rather than the player's.
	 */
	public void initAudioPlayerListner() {
		AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();

		if (podcastPlayer != null) {
			podcastPlayer
					.setOnAudioPlayerUpdateListener(new AudioPlayer.OnAudioPlayerUpdate() {
						@Override
						public void onUpdatePlayerProgress(int progPercentage,
								int curTime) {
							// progPercentage goes in arg1 and curTime in arg2, the field the
							// progress case reads.
							mHandler.sendMessage(Message.obtain(mHandler,
									UPDATE_PLAY_PROGRESS, progPercentage,
									curTime));
						}

						@Override
						public void onUpdateDuration(int duration) {
							mHandler.sendMessage(Message.obtain(mHandler,
									UPDATE_PLAY_DURATION, duration, 0));
						}

						@Override
						public void onPlayStateUpdate(PlayState playState) {
							mHandler.sendMessage(Message.obtain(mHandler,
									UPDATE_PLAY_STATE, playState));
						}

						@Override
						public void onBufferingUpdate(int percent) {
						}
					});
		}
	}

	public void onRadioPlayerStarClick(View view) {
		TextView tv = (TextView) findViewById(R.id.radio_favorite_text);
		// The hint flips on whether its current text contains "add", so it relies on the text set
		// by updateRadioPlayerInfo.
		if (tv.getText().toString().contains("add")) {
			tv.setText("Click star to remove from favorite");
		} else {
			tv.setText("Click star to add to favorite");
		}

		CategoryListFragment.changeCategoryFavoriteStatus(view);
	}

	public void onRadioPlayClick(View view) {
		try {
			AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
			// When playing, the button ends the player. After a terminal state it replays the
			// current item from the start. Otherwise, for example when paused, it resumes.
			if (podcastPlayer.isPlaying()) {
				podcastPlayer.endPlayer();
			} else if (stopped) {
				podcastPlayer.play(podcastPlayer.getCurrentPlayItem());
			} else {
				podcastPlayer.resumePlay();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void onRadioProgressUpdate(String curTimeString) {
		try {
			TextView tv;
			tv = (TextView) findViewById(R.id.textView_live_stream_timing);
			if (tv != null) {
				tv.setText(curTimeString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the source's URL, downloads the playlist to a cache file and parses its stream
	 * URLs. It returns false without setting downloadFailed when the URL cannot be resolved or is
	 * not a playlist, so onPostExecute falls back to the source's XML URL. Only an exception
	 * during download or parsing sets downloadFailed.
	 */
	private class PrepareRadioPlayTask extends AsyncTask<Void, Void, Boolean> {

		private boolean downloadFailed = false;
		private PodcastSource source;
		private List<String> playlistUrls;
		private boolean isAsx = false;

		public PrepareRadioPlayTask(PodcastSource source) {
			this.source = source;
			downloadFailed = false;
		}

		private boolean isPlaylist(String url) {
			if (url == null) {
				return false;
			}
			// This is a substring test anywhere in the URL, so "live.m3u8" counts as m3u.
			return url.contains("m3u") || url.contains("pls")
					|| url.contains("asx");
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			String url;
			try {
				url = getAbstractPodcastPlayerActivity().getXMLurl(source);
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}

			if (!isPlaylist(url)) {
				return false;
			}

			try {
				URL urlToDload = new URL(url);
				URLConnection cn = urlToDload.openConnection();
				cn.connect();

				InputStream stream = cn.getInputStream();
				if (stream == null) {
					Log.e(TAG,
							"Unable to create InputStream for url: " + url);
					return false;
				}

				// A fixed name in the cache directory, overwritten by each download.
				File downloadingMediaFile = new File(getActivity()
						.getCacheDir(), "stream_playlist_data");
				FileOutputStream out = new FileOutputStream(
						downloadingMediaFile);
				byte buf[] = new byte[16384];
				// Copies in 16 KB chunks until read returns -1 (or 0).
				do {
					int numread = stream.read(buf);
					if (numread <= 0)
						break;
					out.write(buf, 0, numread);
				} while (true);

				stream.close();
				out.close();

				PlaylistParser parser;
				// The checks run in this order, so a URL containing both "m3u" and "asx" is parsed
				// as M3U and isAsx stays false.
				if (url.contains("m3u")) {
					parser = new M3uParser(downloadingMediaFile);
				} else if (url.contains("pls")) {
					parser = new PlsParser(downloadingMediaFile);
				} else if (url.contains("asx")) {
					parser = new AsxParser(downloadingMediaFile);
					isAsx = true;
				} else {
					return false;
				}

				playlistUrls = parser.getUrls();

			} catch (Exception e) {
				// Any network, I/O or parse failure marks the download failed, which shows a
				// connection error and skips playback.
				Log.d(TAG, "Unable to download playlist from url" + url);
				downloadFailed = true;
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (downloadFailed) {
				setAudioStreamingState(PlayState.CONNECTION_ERROR);
				return;
			}
			if (isAsx) {
				Log.d(TAG, "is Asx");
				// ASX playback needs the Vitamio libraries; if the check fails, the error state is
				// shown and nothing plays.
				if (!LibsChecker.checkVitamioLibs(getActivity())) {
					setAudioStreamingState(PlayState.ERROR);
					return;
				}
			}

			String playUrl;
			// The first parsed URL is used; an empty or absent list falls back to the source's own
			// URL.
			if (result == true && playlistUrls != null
					&& playlistUrls.size() > 0) {
				playUrl = playlistUrls.get(0);
			} else {
				playUrl = source.getXmlUrl();
			}

			// start audio player
			try {
				doPlayAudio(playUrl, source, isAsx);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	@Override
	public void setViewType() {
		AppSettingHelper.setViewType(ViewType.VIEW_RADIO);
	}

	@Override
	public ViewType getViewType() {
		return ViewType.VIEW_RADIO;
	}
}

/*
 * Base for podcast list screens that drives the shared AudioPlayer and mirrors its state in a
 * now-playing strip with a seek bar, time labels and a status line. Player callbacks registered in
 * initAudioPlayerListner become messages on mHandler, and UpdateHandler applies them to the views
 * on the handler's thread. Playing an item goes through PreparePodcastPlayTask, which finds the
 * download record and file URL off the UI thread and marks the item read. It then may ask the user
 * before handing off to doPlayAudio or doPlayVideo. The seek bar maps positions 0–99 to a fraction
 * of the track duration.
 */
package msa.apps.podcastplayer.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.audio.AudioPlayer;
import msa.apps.podcastplayer.audio.NowPlayingItem;
import msa.apps.podcastplayer.audio.PlayState;
import msa.apps.podcastplayer.category.PodcastSource;
import msa.apps.podcastplayer.downloadlist.DownloadListManager;
import msa.apps.podcastplayer.helper.AppSettingHelper;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItemManager;
import msa.apps.podcastplayer.playlist.RSSItemType;

public abstract class PodBaseFragment extends RSSListBaseFragment {

	public static final String TAG = PodBaseFragment.class.getName();

	/**
	 * Message "what" codes for UpdateHandler; they only need to differ from each other.
	 */
	private static final int UPDATE_PLAY_PROGRESS = 2;
	private static final int UPDATE_PLAY_DURATION = 3;
	private static final int UPDATE_PLAY_STATE = 4;

	/**
	 * Built with the fragment, so the no-argument Handler binds to that thread's Looper; player
	 * callbacks from other threads are posted here so the views are touched only on that thread.
	 */
	final UpdateHandler mHandler = new UpdateHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.podcast_playlist, container,
				false);

		if(AppSettingHelper.isDualPane()){
			// Hide the navigation buttons in the dual pane layout
			ImageButton  btnNavBack = (ImageButton) view.findViewById(R.id.nav_back_button);
			btnNavBack.setVisibility(View.GONE);
			
			ImageButton  btnNowPlay = (ImageButton) view.findViewById(R.id.button_now_playing);
			btnNowPlay.setVisibility(View.GONE);
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Buttons and seek bar are wired before the now-playing state is restored, so the restored
		// strip is usable at once.
		initPodUIControlsListners();

		AudioPlayer audioPlayer = AudioPlayer.getAudioPlayer();
		// The strip is restored only when a podcast, not other audio, is playing; elapsed time and
		// seek position are left for the next progress callback to fill.
		if (audioPlayer.isPlaying() && audioPlayer.isPodcastPlaying()) {
			setAudioStreamingState(PlayState.PLAYING);
			TextView tv = (TextView) findViewById(R.id.textView_play_title);
			tv.setText(audioPlayer.getTitle());

			String durationTimeString = AudioPlayer.timeToString(audioPlayer
					.getDuration());
			onPodcastDurationUpdate(durationTimeString);
		}
	}

	protected void initPodUIControlsListners() {
		ImageButton btnEnd = (ImageButton) findViewById(R.id.imageView_play_end);
		btnEnd.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				onPodcastPlayNowStopClick(v);
			}
		});

		ImageButton btnPlay = (ImageButton) findViewById(R.id.imageView_play);
		btnPlay.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				onPodcastPlayNowPlayClick(v);
			}
		});

		initSeekBar();
	}

	protected boolean onPodcastCategoryItemClick(
			PodcastPlaylistItemManager.LoadPlaylistMethod loadMethod) {
		// Order matters: loadPodcastList hides the strip, the listener is then re-registered, and
		// the strip is shown again only if a podcast is still playing. Any failure is printed, and
		// the method still returns true.
		try {
			setTitle();
			loadPodcastList(loadMethod);

			initAudioPlayerListner();
			AudioPlayer audioPlayer = AudioPlayer.getAudioPlayer();
			if (audioPlayer.isPlaying() && audioPlayer.isPodcastPlaying()) {
				displayPodcastNowPlaying(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	protected void displayPodcastNowPlaying(boolean display) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.pod_now_play_tag);
		// Layouts without the now-playing container are tolerated by doing nothing.
		if (ll != null) {
			if (display) {
				ll.setVisibility(View.VISIBLE);
			}else{
                ll.setVisibility(View.GONE);
            }
		}
	}

	public void onItemPlayClickHandler(View view) {
		// The button's tag must hold an Integer list position; a missing tag fails on unboxing.
		int position = (Integer) view.getTag();
		playAudio(position);
	}

	/**
	 * Empty hook that PreparePodcastPlayTask calls after removing a missing download, so
	 * subclasses can refresh their list.
	 */
	protected void notifyDataSetChanged() {
	}

	/**
	 * With updateUI false the player ends but the strip stays as it is; errors are printed, not
	 * thrown.
	 */
	private void stopPodcastPlayer(boolean updateUI) {
		try {
			AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
			podcastPlayer.endPlayer();
			if (updateUI)
				displayPodcastNowPlaying(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void playAudio(int position) {
		PreparePodcastPlayTask preparePodcastPlayTask = new PreparePodcastPlayTask(
				position);
		preparePodcastPlayTask.execute();
	}

	public void playAudio(PodcastPlaylistItem playItem) {
		PreparePodcastPlayTask preparePodcastPlayTask = new PreparePodcastPlayTask(
				playItem);
		preparePodcastPlayTask.execute();
	}

	public void doPlayVideo(String videoUrl, PodcastPlaylistItem item) {
		// Audio is ended and the strip hidden first, so audio and video never play together.
		stopPodcastPlayer(true);

		AbstractPodcastPlayerActivity activity = getAbstractPodcastPlayerActivity();

		// Title, description, licence flag and app details are passed as string-keyed extras for
		// the video screen.
		Intent intent = new Intent(getActivity().getApplication(),
				VideoPlayerActivity.class);
		intent.putExtra("url", videoUrl);
		intent.putExtra("title", item.getTitle());
		intent.putExtra("description", item.getDescription());
		intent.putExtra("hasNoAdLicense", getAbstractPodcastPlayerActivity()
				.hasLicense());
		intent.putExtra("appName", activity.getAppName());
		intent.putExtra("appVersion", activity.getAboutVersion());
		intent.putExtra("appMarketUrl", activity.getMarketUrl());

		startActivity(intent);
	}

	public void doPlayAudio(String audioUrl, PodcastSource podSource,
			PodcastPlaylistItem currentPlayItem) {
		AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
		if (podcastPlayer != null) {
			displayPodcastNowPlaying(true);

			podcastPlayer.setAudioFilePath(audioUrl, true);
			podcastPlayer.enableProxy(false);

			String title = "";
			String rssImgUrl = "";

			// Download items carry the show name and, in the duration field, the RSS image URL
			// (see PodFragment.onDownloadClickHandler). Example: show name "Tech Talk" gives title
			// "Tech Talk" and the image from getDuration(); a show name like "feed.xml" falls back
			// to the current podcast source's title and image.
			if (!currentPlayItem.getShowName().endsWith(".xml")) {
				title = currentPlayItem.getShowName();
				rssImgUrl = currentPlayItem.getDuration();
			} else {
				title = podSource.getTitle();
				rssImgUrl = podSource.getRSSImageUrl();
			}

			NowPlayingItem playItem = new NowPlayingItem(currentPlayItem);
			playItem.setShowName(title);
			playItem.setRssImage(rssImgUrl);
			podcastPlayer.play(playItem);
		}
	}

	private void setAudioStreamingState(PlayState playState) {
		TextView playStatusUpdateView = (TextView) findViewById(R.id.now_playing_label);
		ProgressBar playBufferingProgressBar = (ProgressBar) findViewById(R.id.progressBar_podcast_play);
		ImageButton playButton = (ImageButton) findViewById(R.id.imageView_play);
		// Returns silently if any of the three views is missing from the layout.
		if (playStatusUpdateView == null || playBufferingProgressBar == null
				|| playButton == null)
			return;
		try {
			if (playState == PlayState.PLAYING) {
				playStatusUpdateView.setText("Now Playing");
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
				playButton.setImageResource(R.drawable.pause);
			} else if (playState == PlayState.BUFFERING) {
				playStatusUpdateView.setText("Streaming. Please wait...");
				playBufferingProgressBar.setVisibility(View.VISIBLE);
			} else if (playState == PlayState.ERROR) {
				playStatusUpdateView.setText("Stopped on error");
				playButton.setImageResource(R.drawable.play);
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
			} else if (playState == PlayState.PAUSED) {
				playStatusUpdateView.setText("Paused");
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
				playButton.setImageResource(R.drawable.play);
			} else if (playState == PlayState.STOPPED) {
				playButton.setImageResource(R.drawable.play);
			} else if (playState == PlayState.RESET) {
				// Do nothing
			} else if (playState == PlayState.CONNECTION_TIMEOUT) {
				playStatusUpdateView.setText("Connection timed out");
				playButton.setImageResource(R.drawable.play);
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
			} else if (playState == PlayState.CONNECTION_ERROR) {
				playStatusUpdateView.setText("Connection error");
				playButton.setImageResource(R.drawable.play);
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
			} else if (playState == PlayState.CONNECTION_NO_NETWORK) {
				playStatusUpdateView.setText("No network connection");
				playButton.setImageResource(R.drawable.play);
				playBufferingProgressBar.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initAudioPlayerListner() {
		AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
		if (podcastPlayer != null) {
			// Replaces any earlier listener on the shared player. Progress messages carry the
			// percentage in arg1 and the current time in arg2, duration goes in arg1, and the
			// state travels in obj. Buffering updates are dropped.
			podcastPlayer
					.setOnAudioPlayerUpdateListener(new AudioPlayer.OnAudioPlayerUpdate() {

						public void onUpdatePlayerProgress(int progPercentage,
								int curTime) {
							mHandler.sendMessage(Message.obtain(mHandler,
									UPDATE_PLAY_PROGRESS, progPercentage,
									curTime));
						}

						public void onUpdateDuration(int duration) {
							mHandler.sendMessage(Message.obtain(mHandler,
									UPDATE_PLAY_DURATION, duration, 0));
						}

						@Override
						public void onBufferingUpdate(int progress) {
						}

						@Override
						public void onPlayStateUpdate(PlayState playState) {
							mHandler.sendMessage(Message.obtain(mHandler,
									UPDATE_PLAY_STATE, playState));
						}

					});
		}

	}

	protected void loadPodcastList(PodcastPlaylistItemManager.LoadPlaylistMethod loadMethod) {
		// Hidden while the list reloads; onPodcastCategoryItemClick shows it again if a podcast is
		// playing.
		displayPodcastNowPlaying(false);

		startLoadPlaylistTask(loadMethod);
	}

	public void onPodcastPlayNowPlayClick(View view) {
		try {
			AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
			// Toggles: a playing player pauses, anything else resumes.
			if (podcastPlayer.isPlaying())
				podcastPlayer.pausePodcastPlay();
			else
				podcastPlayer.resumePlay();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onPodcastPlayNowStopClick(View view) {
		try {
			AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
			podcastPlayer.endPlayer();
			displayPodcastNowPlaying(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void onPodcastProgressUpdate(int progPercentage,
			String curTimeString) {
		try {
			SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar_timing);
			if (seekBar != null) {
				seekBar.setProgress(progPercentage);
			}

			TextView tv = (TextView) findViewById(R.id.textView_pod_play_timing);
			if (tv != null) {
				tv.setText(curTimeString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onPodcastDurationUpdate(String durationTimeString) {
		try {
			TextView tv = (TextView) findViewById(R.id.textView_play_total_time);
			if (tv != null) {
				tv.setText(durationTimeString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void initSeekBar() {
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar_timing);
		// Progress runs 0–99 to match the percentage the player reports through
		// UPDATE_PLAY_PROGRESS.
		seekBar.setMax(99); // It means 100% .0-99
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			// Shows the waiting text and spinner during a drag; the next PLAYING state clears them
			// via setAudioStreamingState.
			public void onStartTrackingTouch(SeekBar seekBar) {
				TextView tv = (TextView) findViewById(R.id.now_playing_label);
				tv.setText(getString(R.string.streaming_wait));

				ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar_podcast_play);
				pb.setVisibility(View.VISIBLE);
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress set from player updates arrives with fromUser false, so only real drags
				// seek and the bar does not feed back into the player.
				if (fromUser) {
					try {
						AudioPlayer podcastPlayer = AudioPlayer
								.getAudioPlayer();
						// Integer math: duration 180000 at progress 50 gives 90000. The top
						// position 99 seeks to 99% of the duration.
						int msec = podcastPlayer.getDuration() * progress / 100;
						podcastPlayer.resumePlay(msec);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onRefreshButtonClickHandler(View view) {
		// Refresh always reloads from the web, whatever method the settings choose.
		startLoadPlaylistTask(PodcastPlaylistItemManager.LoadPlaylistMethod.LOAD_WEB);
	}

	class UpdateHandler extends Handler {

		private final WeakReference<PodBaseFragment> mFragment;

		UpdateHandler(PodBaseFragment fragment) {
			mFragment = new WeakReference<PodBaseFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			PodBaseFragment fragment = mFragment.get();
			// Messages are dropped once the referenced fragment has been collected.
			if (fragment != null) {
				handleMessageImpl(msg);
			}
		}

		public void handleMessageImpl(Message message) {
			String durationTimeString;
			String curTimeString;
			int progPercentage;
			PlayState playState;

			switch (message.what) {
			case UPDATE_PLAY_PROGRESS:
				// arg2 is the current time and arg1 the percentage, matching
				// onUpdatePlayerProgress.
				curTimeString = AudioPlayer.timeToString(message.arg2);
				progPercentage = message.arg1;
				onPodcastProgressUpdate(progPercentage, curTimeString);
				break;
			case UPDATE_PLAY_DURATION:
				durationTimeString = AudioPlayer.timeToString(message.arg1);
				onPodcastDurationUpdate(durationTimeString);
				break;
			case UPDATE_PLAY_STATE:
				playState = (PlayState) message.obj;
				setAudioStreamingState(playState);
				break;
			}
		}
	}

	/**
	 * Waits 30 seconds off the UI thread, then hides the strip in onPostExecute; an interrupted
	 * sleep is ignored and still hides it.
	 */
	private class AutoHidePlayNowTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				Thread.sleep(30 * 1000);
			} catch (Exception e) {
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				displayPodcastNowPlaying(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private class PreparePodcastPlayTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * These flags are set in doInBackground and read in onPostExecute, which AsyncTask runs
		 * after it.
		 */
		boolean downloadNotFound = false;
		boolean downloading = false;
		private PodcastPlaylistItem currentPlayItem;
		private String audioUrl;
		boolean downloadCompleted = false;

		public PreparePodcastPlayTask(int position) {
			// With an empty or null list currentPlayItem stays null; doInBackground then fails,
			// returns false and nothing plays. A position past the end throws here on the caller's
			// thread.
			if (podcastlist != null && !podcastlist.isEmpty()) {
				currentPlayItem = podcastlist.get(position);
			}
		}

		public PreparePodcastPlayTask(PodcastPlaylistItem playItem) {
			if (playItem != null) {
				currentPlayItem = playItem;
			}
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				// if downloadId is -1 then this item is not download item.
				PodcastPlaylistItem downloadItem = null;
				if (currentPlayItem.getDownloadId() != -1) // it is download
															// item
				{
					downloadItem = DownloadListManager.INSTANCE
							.getDownloadItemFromDownloadId(currentPlayItem
									.getDownloadId());
				} else {
					// Items without a download id are still matched by GUID, so a streamed episode
					// that was also downloaded finds its record.
					downloadItem = DownloadListManager.INSTANCE
							.getDownloadItemFromGUID(currentPlayItem.getGUID());
				}

				audioUrl = DownloadListManager.INSTANCE
						.getFileUrl(currentPlayItem);
				// A download record exists but getFileUrl returned the GUID itself rather than a
				// local file, which is treated as the downloaded file being gone. The stale record
				// is deleted and the user is asked to stream.
				if (downloadItem != null
						&& audioUrl.equalsIgnoreCase(currentPlayItem.getGUID())) {
					downloadNotFound = true;
					// remove download item from the database
					try {
						getPodcastPlaylistItemManager().removeFromDatabase(
								downloadItem);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// Marks a present download so onPostExecute can warn when it is not complete.
				if (!downloadNotFound && downloadItem != null) {
					downloadCompleted = downloadItem.isDownloadComplted();
					downloading = true;
				}
				// update item as read to db
				currentPlayItem.setRead(true);
				getPodcastPlaylistItemManager().updateDatabase(currentPlayItem);
			} catch (Exception ex) {
				ex.printStackTrace();
				// A false result makes onPostExecute do nothing, so neither dialog nor playback
				// happens.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// A missing download asks whether to stream, an incomplete download asks
					// whether to play it anyway, and anything else plays at once.
					if (downloadNotFound) {
						notifyDataSetChanged();
						String message = "Downloaded item "
								+ currentPlayItem.getTitle()
								+ " not found.\nContinue to stream online?";
						showDialog("Download Item Not Found", message, "Yes",
								"No");
					} else if (downloading && !downloadCompleted) {
						String message = currentPlayItem.getTitle()
								+ " is still downloading.\n"
								+ "Continue to play incompleted download?";
						showDialog("Item Downloading", message, "Yes", "No");
					} else {
						play();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		private void play() {
			try {
				RSSItemType itemType = currentPlayItem.getRSSItemType();
				// Types other than AUDIO and VIDEO start nothing but still set the title.
				if (itemType == RSSItemType.AUDIO) {
					doPlayAudio(audioUrl, AppSettingHelper.getPodSource(),
							currentPlayItem);
				} else if (itemType == RSSItemType.VIDEO) {
					doPlayVideo(audioUrl, currentPlayItem);
				}

				AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();

				String nowplaying_title = currentPlayItem.getTitle();
				TextView tv = (TextView) findViewById(R.id.textView_play_title);
				tv.setText(nowplaying_title);
				// The title is set on the player after playback has been started.
				podcastPlayer.setTitle(nowplaying_title);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void showDialog(String title, String message, String yesBtn,
				String noBtn) {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setIcon(R.drawable.ic_dialog_alert_holo_light);
			// Only "Yes" plays; "No" just dismisses, leaving the item marked read.
			alertDialog.setButton(yesBtn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					play();
				}
			});
			alertDialog.setButton2(noBtn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
	}
}

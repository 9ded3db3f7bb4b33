/*
 * Shows the podcast now-playing screen: the current item's show name, title, date, HTML
 * description and logo, with play/pause and stop buttons and a seek bar. When the activity is
 * created, it binds the button and seek bar listeners, fills the views from the shared
 * AudioPlayer's current state, and then registers a listener on that player. Player callbacks
 * become Messages posted to UpdateHandler, which updates the progress, duration and play-state
 * views on the handler's thread. The stopped flag, written by play-state updates, decides whether
 * the play button restarts the current item or resumes it.
 */
package msa.apps.podcastplayer.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.audio.AudioPlayer;
import msa.apps.podcastplayer.audio.NowPlayingItem;
import msa.apps.podcastplayer.audio.PlayState;
import msa.apps.podcastplayer.category.PodcastSource;
import msa.apps.podcastplayer.helper.AppSettingHelper;
import msa.apps.podcastplayer.helper.ViewType;
import msa.apps.podcastplayer.playlist.ImageDownloader;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItemManager;

public class PodPlayerFragment extends BaseFragment {
	public static final String TAG = PodPlayerFragment.class.getName();
    /**
     * Fetches the podcast logo into the image view at RSS_IMAGE_SIZE.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();
    private static final int RSS_IMAGE_SIZE = 120;
 	/**
 	 * Message codes sent to mHandler; each listener callback sends one of them, and
 	 * handleMessageImpl switches on it.
 	 */
 	private static final int UPDATE_PLAY_PROGRESS = 2;
	private static final int UPDATE_PLAY_DURATION = 3;
	private static final int UPDATE_PLAY_STATE = 4;
	/**
	 * Set true by STOPPED or RESET and false by PLAYING; BUFFERING, ERROR and PAUSED leave it
	 * unchanged, so it keeps whatever value the last stop or play set.
	 */
	private boolean stopped = false;
	

	final UpdateHandler mHandler = new UpdateHandler(this);
	/**
	 * Holds the fragment through a weak reference and drops a message once that reference has been
	 * cleared.
	 */
	class UpdateHandler extends Handler {

		private final WeakReference<PodPlayerFragment> mFragment; 

		UpdateHandler(PodPlayerFragment fragment) {
			mFragment = new WeakReference<PodPlayerFragment>(fragment); 
		}

		@Override
		public void handleMessage(Message msg) {
			PodPlayerFragment fragment = mFragment.get();
			if (fragment != null) {
				handleMessageImpl(msg);
			}
		}

		/**
		 * Argument layout per code: progress carries percentage in arg1 and current time in arg2;
		 * duration carries its time in arg1; play state carries the PlayState in obj. Times are
		 * formatted with AudioPlayer.timeToString before reaching the view methods.
		 */
		public void handleMessageImpl(Message message) {
			switch (message.what) {
			case UPDATE_PLAY_PROGRESS: {
				String curTimeString = AudioPlayer.timeToString(message.arg2);
				int progPercentage = message.arg1;
				onPodcastProgressUpdate(progPercentage, curTimeString);
				break;
			}
			case UPDATE_PLAY_DURATION: {
				String durationTimeString = AudioPlayer.timeToString(message.arg1);
				onPodcastDurationUpdate(durationTimeString);
				break;
			}
			case UPDATE_PLAY_STATE: {
				PlayState playState = (PlayState)message.obj;
				setAudioStreamingState(playState);
				break;
			}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pod_player, container, false);
        AppSettingHelper.isDualPane();
        return view;
	}
		
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Finally ready to do the stuff after controls were binded.
        initUIControlsListners();
        loadPodPlayer();

        initAudioPlayerListner();
    }
	
	protected void initUIControlsListners() {

		ImageButton btnEnd = (ImageButton)findViewById(R.id.imageView_play_end);
		btnEnd.setOnClickListener( new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				onPodcastPlayNowStopClick(v);
			}	
		});		
		ImageButton btnPlay = (ImageButton)findViewById(R.id.imageView_play);
		btnPlay.setOnClickListener( new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				onPodcastPlayNowPlayClick(v);
			}	
		});
		
		initSeekBar();		
	}

	/**
	 * Shows PLAYING only when the player is both playing and playing a podcast; any other case
	 * shows RESET, which sets stopped so the first play click restarts the current item.
	 * Exceptions are printed and swallowed, so it returns true in every case.
	 */
	public boolean loadPodPlayer() {
		try {
			AudioPlayer audioPlayer = AudioPlayer.getAudioPlayer();
			if( audioPlayer.isPlaying() && audioPlayer.isPodcastPlaying() ) {
				setAudioStreamingState(PlayState.PLAYING);
		        String durationTimeString = AudioPlayer.timeToString(audioPlayer.getDuration());
		        onPodcastDurationUpdate(durationTimeString);
		        TextView tv = (TextView)findViewById(R.id.textView_play_title);		
				tv.setText(audioPlayer.getTitle() );
			} else {
				setAudioStreamingState(PlayState.RESET);
		        TextView tv = (TextView)findViewById(R.id.textView_play_title);		
				tv.setText(audioPlayer.getTitle() );
			}
			
			NowPlayingItem podItem = audioPlayer.getCurrentPlayItem();
			updatePodInfo(podItem);
		} catch( Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}
		
	/**
	 * Copies the item's fields into the views; the description is parsed as HTML and the logo is
	 * downloaded at 120 pixels.
	 */
	protected void updatePodInfo(NowPlayingItem podItem) {
		//podItem should not be null.
		TextView tv = (TextView)findViewById(R.id.textView_playlist_title);		
		tv.setText(podItem.getShowname() );

		TextView itemTitleView = (TextView)findViewById(R.id.text_podcast_item_title);
		itemTitleView.setText(podItem.getTitle());
		TextView dateView = (TextView)findViewById(R.id.text_podcast_date);
		dateView.setText(podItem.getPubDate());
		TextView descriptionView = (TextView)findViewById(R.id.podcast_item_description);
		descriptionView.setText(Html.fromHtml(podItem.getDescription()));
		ImageView iv = (ImageView)findViewById(R.id.imageView_podcast_logo);
		String image = podItem.getRssImage();
		imageDownloader.download(image, iv, RSS_IMAGE_SIZE);
	}
	
    /**
     * Restarts the player's current item through play, provided getAudioPlayer returned an
     * instance.
     */
    public void doPlayAudio(String audioUrl, PodcastSource podSource) {
        AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
        if( podcastPlayer != null) {
            podcastPlayer.play( podcastPlayer.getCurrentPlayItem() );
        }     

    }

	/**
	 * Returns without change when any of the three views cannot be found. BUFFERING only changes
	 * the label and spinner and keeps the button icon; STOPPED changes label and icon but leaves
	 * the spinner as it was.
	 */
	private void setAudioStreamingState(PlayState playState) {
        TextView playStatusUpdateView = (TextView) findViewById(R.id.now_playing_label);
        ProgressBar playBufferingProgressBar = (ProgressBar) findViewById(R.id.progressBar_podcast_play);
        ImageButton playButton = (ImageButton) findViewById(R.id.imageView_play);
        if(playStatusUpdateView == null || playBufferingProgressBar == null || playButton == null ) 
        	return;
		try {
	        if (playState == PlayState.PLAYING) {
	    		playStatusUpdateView.setText("Now Playing");
	    		playBufferingProgressBar.setVisibility(View.INVISIBLE);        	    	
	    		playButton.setImageResource(R.drawable.pause);    	
	    		stopped = false;
	            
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
	    		stopped = true;
	        	playStatusUpdateView.setText("Stopped");
	    		playButton.setImageResource(R.drawable.play);    	        	
	        } else if (playState == PlayState.RESET) {
	    		stopped = true;
	        	playBufferingProgressBar.setVisibility(View.INVISIBLE);        	    	
	    		playStatusUpdateView.setText("Stopped");
	    		playButton.setImageResource(R.drawable.play);    	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Every callback except buffering posts a Message instead of touching views, so the view
     * updates run on mHandler's thread. For example, onUpdatePlayerProgress(40, 90000) becomes a
     * message with arg1 40 and arg2 90000.
     */
    public void initAudioPlayerListner() {
        AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
        if(podcastPlayer != null ) {
        	podcastPlayer.setOnAudioPlayerUpdateListener(
            new AudioPlayer.OnAudioPlayerUpdate() {
            	@Override
            	public void onBufferingUpdate(int percent) {
            	}
				@Override
				public void onUpdatePlayerProgress(
						int progPercentage, int curTime ) {
					mHandler.sendMessage(Message.obtain(mHandler, UPDATE_PLAY_PROGRESS, progPercentage, curTime) );
				}

				@Override
				public void onUpdateDuration(int duration) {
					mHandler.sendMessage(Message.obtain(mHandler, UPDATE_PLAY_DURATION, duration, 0) );				
				}

				@Override
				public void onPlayStateUpdate(PlayState state) {
					// The PlayState rides in obj because it is not an int.
					mHandler.sendMessage(Message.obtain(mHandler, UPDATE_PLAY_STATE, state) );				
				}
        	} );
        }
    }

    public PodcastPlaylistItemManager getPodcastPlaylistItemManager() {
    	return getAbstractPodcastPlayerActivity().getPodcastPlaylistItemManager();
    }

    public void onStarClick(View view) {
    	return;
    }

    /**
     * While playing this pauses. Otherwise it restarts the current item after a stop or reset,
     * and resumes in place after a pause or error.
     */
    public void onPodcastPlayNowPlayClick(View view) {
    	try {
    		AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();        	
    		if( podcastPlayer.isPlaying() ) {
    			podcastPlayer.pausePodcastPlay();
            } else {
	    		// After STOPPED or RESET the player is asked to play the current item from its
	    		// start; after PAUSED or ERROR it resumes where it was.
	    		if( stopped ) {
	    	        podcastPlayer.play( podcastPlayer.getCurrentPlayItem() );
	    		} else {
	    			podcastPlayer.resumePlay();   			
	    		}    			
    		}
    	} catch( Exception ex) {
			ex.printStackTrace();
		}
    }

    /**
     * Ends playback through the player; any exception is printed and swallowed so the click never
     * crashes the screen.
     */
    public void onPodcastPlayNowStopClick(View view) {
    	try {
    		AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();        	
			podcastPlayer.endPlayer();
    	} catch( Exception ex) {
			ex.printStackTrace();
		}
    }

	/**
	 * Called from the handler; each view is null-checked so a message that arrives while a view is
	 * absent is ignored.
	 */
	private void onPodcastProgressUpdate(int progPercentage, String curTimeString) { 
        try {
			SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar_timing);
			if (seekBar != null )
				seekBar.setProgress(progPercentage);                    
			TextView tv = (TextView)findViewById(R.id.textView_pod_play_timing);
			if (tv != null )
				tv.setText(curTimeString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the formatted total time, skipping the write if the view cannot be found.
	 */
	private void onPodcastDurationUpdate(String durationTimeString) { 
        TextView tv;
        try {
			tv = (TextView)findViewById(R.id.textView_play_total_time);
			if(tv != null )
				tv.setText(durationTimeString);

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void initSeekBar() {
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar_timing);
		// Progress runs 0 to 99, matching the percentage the player reports.
		seekBar.setMax(99);
		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener () {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Shows the streaming-wait label and spinner while the user drags; a later
				// play-state message replaces them.
				TextView tv = (TextView)findViewById(R.id.now_playing_label);
	    		tv.setText(getString(R.string.streaming_wait));
	    		ProgressBar buf = (ProgressBar)findViewById(R.id.progressBar_podcast_play);
	    		buf.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar,	int progress, boolean fromUser ) {
				// Only user drags seek; setProgress calls from progress messages report fromUser
				// false and so do not feed back into the player.
				if(fromUser) { 
					try {
			    		AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();        	
						// Maps the bar position to a position in the track: duration 200000 and
						// progress 50 give 200000 * 50 / 100 = 100000. Multiplying before dividing
						// keeps precision in integer math.
						int msec = podcastPlayer.getDuration() * progress / 100;
						podcastPlayer.resumePlay(msec);
					} catch( Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} );		
	}
	
	@Override
	public void setViewType() {
		AppSettingHelper.setViewType(ViewType.VIEW_POD_PLAYING);		
	}
	
	@Override
	public ViewType getViewType() {
		return ViewType.VIEW_POD_PLAYING;
	}

}

/*
 * Plays one audio stream at a time through either the Android framework MediaPlayer or the Vitamio
 * MediaPlayer, held in a single static Object field and cast at each use. play clears the old
 * state, makes sure a player of the chosen library exists and can route the path through a local
 * StreamProxy. It then loads any saved podcast position and starts asynchronous preparation on a
 * background thread, with an optional timeout watchdog. The prepared callback starts or resumes
 * playback, and a one-second polling thread reports progress to the single OnAudioPlayerUpdate
 * listener while the player plays. Podcast positions are saved to PlaystateManager under the
 * item's GUID on pause, stop and replacement, and removed on completion.
 */
package msa.apps.podcastplayer.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

import msa.apps.podcastplayer.helper.AppSettingHelper;

/**
 * Manages playing of URL strings.
 */
public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener,
        io.vov.vitamio.MediaPlayer.OnErrorListener, io.vov.vitamio.MediaPlayer.OnCompletionListener,
        io.vov.vitamio.MediaPlayer.OnPreparedListener {

    /**
     * Handed to the player as is, or appended to the loopback proxy URL when the proxy is enabled.
     */
    private String audioFilePath;
    private String title;
    /**
     * Last known position in milliseconds: loaded from the database in play, refreshed by pause
     * and by each progress poll, read by resumePlay(), and zeroed by play and endPlayerImpl.
     */
    private int msec_played;
    /**
     * Typed Object so it can hold a player of either library, which is why every method branches
     * on instanceof; null before the first play and after endPlayerImpl.
     */
    private static Object mediaPlayer;
    /**
     * Only read by initMediaPlayer, so a change takes effect at the next play.
     */
    private boolean useAndroidMediaPlayer = true;
    /**
     * Assigned on play's background thread, not in play itself; its GUID keys every saved
     * position.
     */
    private NowPlayingItem currentPlayItem;

    private AudioPlayer() {

    }

    // helps with the singleton pattern
    private static class SingletonHelper {
        /**
         * The JVM initializes the holder class on the first getAudioPlayer call, and class
         * initialization is thread-safe, so the one instance needs no locking.
         */
        private static final AudioPlayer INSTANCE = new AudioPlayer();
    }

    public static AudioPlayer getAudioPlayer() {
        return SingletonHelper.INSTANCE;
    }

    public void setContext(Context context) {
        appContext = context;
    }

    public void enableProxy(boolean enable) {
        this.useProxy = enable;
    }

    public boolean isProxyEnabled() {
        return useProxy;
    }

    /**
     * Does not touch a player that already exists; the library is compared and swapped only when
     * play calls initMediaPlayer.
     */
    public void setAudioFilePath(String path, boolean useAndroidLib) {
        this.audioFilePath = path;
        this.useAndroidMediaPlayer = useAndroidLib;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public NowPlayingItem getCurrentPlayItem() {
        return currentPlayItem;
    }

    private String getCurrentPlayItemGUID() {
        return currentPlayItem != null ? currentPlayItem.getGUID() : null;
    }

    /**
     * Needed only to construct the Vitamio player, so it must be set before a play that uses that
     * library.
     */
    private Context appContext;

    private StreamProxy proxy;
    /**
     * Set on play's thread when the database holds a nonzero position; onPreparedImp clears it and
     * seeks instead of starting at zero.
     */
    private boolean restartResume = false;
    private boolean useProxy = false;
    /**
     * True from preparePlayer until the player reports it is prepared. While it is set,
     * isPlaying reports false and buffering updates are dropped.
     */
    private volatile boolean isPreparing = false;
    /** Counts the starts, so a watchdog acts only while its own start is the latest. */
    private volatile int playRequest = 0;
    private final static String TAG = AudioPlayer.class.getName();
    /**
     * One buffer shared by every timeToString call; it is emptied at the start of each call.
     */
    private static final StringBuilder sb = new StringBuilder();
    /**
     * Each notification checks for null, so with no listener all updates are dropped.
     */
    private OnAudioPlayerUpdate audioPlayerListener = null;

    private boolean useProxy() {
        return useProxy;
    }

    private String getProxyAddress() {
        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
        proxy = new StreamProxy();
        proxy.setOnDownloadUpdateListener(new StreamProxy.OnDownloadUpdate() {
            @Override
            public void OnDownloadError() {
                if (audioPlayerListener != null) {
                    audioPlayerListener.onPlayStateUpdate(PlayState.ERROR);
                }
                endPlayer();

            }
        });
        proxy.init();
        proxy.start();
        return String.format("http://127.0.0.1:%d/%s", proxy.getPort(),
                audioFilePath);
    }

    /**
     * Keeps the existing player when it belongs to the chosen library and creates one otherwise.
     * For example, a framework player with useAndroidMediaPlayer false is released and replaced by
     * a Vitamio player.
     */
    private void initMediaPlayer() {
        boolean create = false;
        if (mediaPlayer != null) {
            if (useAndroidMediaPlayer) {
                if (mediaPlayer instanceof android.media.MediaPlayer) {
                    create = false;
                } else {
                    create = true;
                }
            } else {
                if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                    create = false;
                } else {
                    create = true;
                }
            }
            // Runs for a kept player as well, so its podcast position is saved and it is reset to
            // idle, the state in which a new data source can be set.
            checkAudioPlayingBeforeStart();
            // A player of the other library is released before it is replaced.
            if (create && mediaPlayer instanceof android.media.MediaPlayer) {
                ((android.media.MediaPlayer) mediaPlayer).release();
            } else if (create) {
                ((io.vov.vitamio.MediaPlayer) mediaPlayer).release();
            }
        } else {
            create = true;
        }

        if (create) {
            // Each new player registers this object for all four callbacks, so both libraries
            // reach the same shared handler methods.
            if (useAndroidMediaPlayer) {
                android.media.MediaPlayer mp = new android.media.MediaPlayer();
                mp.setOnPreparedListener(this);
                mp.setOnErrorListener(this);
                mp.setOnCompletionListener(this);
                mp.setOnBufferingUpdateListener(this);
                mediaPlayer = mp;
            } else {
                io.vov.vitamio.MediaPlayer mp = new io.vov.vitamio.MediaPlayer(
                        appContext);
                mp.setOnPreparedListener(this);
                mp.setOnErrorListener(this);
                mp.setOnCompletionListener(this);
                mp.setOnBufferingUpdateListener(this);
                mediaPlayer = mp;
            }
        }

    }

    /**
     * The position is saved before stop, while the player can still report it. Because isPlaying
     * is false while preparing, a player that is mid-preparation is not stopped but is still
     * reset. Reset failures are only logged.
     */
    private void checkAudioPlayingBeforeStart() {
        if (mediaPlayer != null) {
            if (mediaPlayer instanceof android.media.MediaPlayer) {
                android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer;
                if (isPlaying()) {
                    savePlayState();
                    mp.stop();
                }
                try {
                    mp.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                io.vov.vitamio.MediaPlayer mp = (io.vov.vitamio.MediaPlayer) mediaPlayer;
                if (isPlaying()) {
                    savePlayState();
                    mp.stop();
                }
                try {
                    mp.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * prepareAsync returns at once, and the outcome arrives later through onPrepared or onError.
     * With no player, nothing happens and isPreparing stays unchanged. Only the framework player
     * is given the music stream type.
     */
    private void preparePlayer(String playUrl)
            throws IllegalArgumentException, IllegalStateException, IOException {
        if (mediaPlayer != null) {
            isPreparing = true;
            if (mediaPlayer instanceof android.media.MediaPlayer) {
                android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer;
                mp.setDataSource(playUrl);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.prepareAsync();
            } else if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                io.vov.vitamio.MediaPlayer mp = (io.vov.vitamio.MediaPlayer) mediaPlayer;
                mp.setDataSource(playUrl);
                mp.prepareAsync();
            }
        }
    }

    /**
     * Returns the player to idle without saving a position or notifying the listener; the watchdog
     * reports the timeout itself.
     */
    private void resetPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer instanceof android.media.MediaPlayer) {
                android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer;
                mp.reset();
            } else if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                io.vov.vitamio.MediaPlayer mp = (io.vov.vitamio.MediaPlayer) mediaPlayer;
                mp.reset();
            }
        }
    }

    /**
     * Start the audio player on a background thread. Plays the audio file path
     * set on the audio player. The path can be a URL or local file.
     */
    public void play(final NowPlayingItem playItem) {
        // RESET and then BUFFERING reach the listener on the calling thread, before any of the
        // background work.
        msec_played = 0;
        if (audioPlayerListener != null) {
            audioPlayerListener.onPlayStateUpdate(PlayState.RESET);
        }
        initMediaPlayer();
        if (audioPlayerListener != null) {
            audioPlayerListener.onPlayStateUpdate(PlayState.BUFFERING);
        }
        // The URL, and with it any new proxy, is fixed on the calling thread before the background
        // thread starts.
        String audioUrl = this.audioFilePath;
        if (useProxy()) {
            audioUrl = getProxyAddress();
        }
        final String playUrl = audioUrl;
        // For example, two quick plays capture 1 and 2, and the first play's watchdog then sees
        // playRequest 2 and does nothing.
        final int request = ++playRequest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs before currentPlayItem changes, so a playing podcast's position is saved
                // under the previous item's GUID. It also leaves the player idle for
                // setDataSource.
                checkAudioPlayingBeforeStart();
                currentPlayItem = playItem;
                try {
                    if (isPodcastPlaying()) {
                        // getStateFromDatabase returns 0 when its lookup fails, so a failed read
                        // starts playback from the beginning.
                        msec_played = PlaystateManager.INSTANCE.getStateFromDatabase(
                                getCurrentPlayItemGUID(), true);
                        if (msec_played == 0) {
                            restartResume = false;
                        } else {
                            restartResume = true;
                        }
                    }
                    preparePlayer(playUrl);

                    final int timeout = AppSettingHelper.getTimeout();
                    // Watchdog: if the player is still preparing this start after timeout ms, it
                    // reports CONNECTION_TIMEOUT and resets the player. A paused or stopped player,
                    // or a later start, is left alone. A value of 0 or less disables the watchdog.
                    if (timeout > 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(timeout);
                                    if (isPreparing() && request == playRequest) {
                                        if (audioPlayerListener != null) {
                                            audioPlayerListener.onPlayStateUpdate(PlayState.CONNECTION_TIMEOUT);
                                        }
                                        resetPlayer();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    // A failure in the database read, setDataSource or prepareAsync lands here, so
                    // no watchdog is started and the listener gets ERROR.
                    e.printStackTrace();
                    if (audioPlayerListener != null) {
                        audioPlayerListener.onPlayStateUpdate( PlayState.ERROR);
                    }
                }
            }
        }).start();
    }

    /**
     * Called when MediaPlayer is ready
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        onPreparedImp();
    }

    @Override
    public void onPrepared(io.vov.vitamio.MediaPlayer mp) {
        onPreparedImp();
    }

    /**
     * For a resumed podcast, resumePlay seeks to the msec_played value that play loaded from the
     * database.
     */
    private void onPreparedImp() {
        // isPreparing is cleared before playback starts, so the progress thread that
        // startAudioPlay spawns already sees the player playing.
        isPreparing = false;
        if (restartResume) {
            restartResume = false;
            resumePlay();
        } else {
            startAudioPlay();
        }
    }

    /**
     * Pause this podcast that is playing.
     */
    public void pausePodcastPlay() {
        // With no player, nothing happens and no PAUSED is sent. The position is read after pause,
        // so the saved value is where playback stopped. The progress thread ends by itself because
        // isPlaying turns false.
        if (mediaPlayer != null) {
            if (mediaPlayer instanceof android.media.MediaPlayer) {
                android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer;
                mp.pause();
                msec_played = mp.getCurrentPosition();
            } else if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                io.vov.vitamio.MediaPlayer mp = (io.vov.vitamio.MediaPlayer) mediaPlayer;
                mp.pause();
                msec_played = (int) mp.getCurrentPosition();
            }

            savePlayState(msec_played);

            // The proxy is shut down on pause; resumePlay opens the stream again through a new one.
            if (useProxy() && proxy != null) {
                proxy.stop();
                proxy = null;
            }
            if (audioPlayerListener != null) {
                audioPlayerListener.onPlayStateUpdate(PlayState.PAUSED);
            }
        }
    }

    /**
     * Only podcast items are stored. The write runs on a thread that PlaystateManager starts, so
     * this returns before the value is stored.
     */
    private void savePlayState(int time) {
        if (isPodcastPlaying()) {
            PlaystateManager.INSTANCE.updateDatabase(getCurrentPlayItemGUID(),
                    time);
        }
    }

    /**
     * Any failure while reading the position is swallowed, so the caller can go on to stop the
     * player.
     */
    private void savePlayState() {
        if (isPodcastPlaying()) {
            try {
                int time = getCurrentPosition();
                savePlayState(time);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resume a paused podcast
     */
    public void resumePlay() {
        resumePlay(msec_played);
    }

    /**
     * In the proxy branch the msecond argument is not used: play restarts the whole pipeline and,
     * for a podcast, reloads the position that pause saved, while a radio item starts fresh.
     * Otherwise it seeks and then starts. Exceptions are only logged, and the listener is not
     * told.
     */
    public void resumePlay(int msecond) {
        // The proxy stops on pause, so the stream is played again through a new one.
        if (useProxy() && proxy == null) {
            play(currentPlayItem);
            return;
        }
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer instanceof android.media.MediaPlayer) {
                    android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer;
                    mp.seekTo(msecond);
                } else if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                    io.vov.vitamio.MediaPlayer mp = (io.vov.vitamio.MediaPlayer) mediaPlayer;
                    mp.seekTo(msecond);
                } 
            }
            startAudioPlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Start playing the audio */
    private void startAudioPlay() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer instanceof android.media.MediaPlayer) {
                    android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer;
                    mp.start();
                }  else if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                    io.vov.vitamio.MediaPlayer mp = (io.vov.vitamio.MediaPlayer) mediaPlayer;
                    mp.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (audioPlayerListener != null) {
                audioPlayerListener.onPlayStateUpdate(PlayState.ERROR);
                audioPlayerListener.onUpdateDuration(getDuration());
            }
            return;
        }
        if (audioPlayerListener != null) {
            audioPlayerListener.onPlayStateUpdate(PlayState.PLAYING);
            audioPlayerListener.onUpdateDuration(getDuration());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isPlaying()) {
                    updateProgress();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }).start();
    }

    public boolean isPreparing() {
        return isPreparing;
    }

    /** Is the MediaPlayer playing */
    public boolean isPlaying() {
        if (isPreparing()) {
            return false;
        }
        boolean result = false;
        try {
            if (mediaPlayer == null) {
                return false;
            } else if (mediaPlayer != null) {
                if (mediaPlayer instanceof android.media.MediaPlayer) {
                    android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer;
                    result = mp.isPlaying();
                } else if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                    io.vov.vitamio.MediaPlayer mp = (io.vov.vitamio.MediaPlayer) mediaPlayer;
                    result = mp.isPlaying();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Get the current MediaPlayer position */
    public int getCurrentPosition() {
        int result = -1;
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer instanceof android.media.MediaPlayer) {
                    android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer;
                    result = mp.getCurrentPosition();
                } else if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                    io.vov.vitamio.MediaPlayer mp = (io.vov.vitamio.MediaPlayer) mediaPlayer;
                    result = (int) mp.getCurrentPosition();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Get the current MediaPlayer duration */
    public int getDuration() {
        int result = 0;
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer instanceof android.media.MediaPlayer) {
                    android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer;
                    result = mp.getDuration();
                } else if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                    io.vov.vitamio.MediaPlayer mp = (io.vov.vitamio.MediaPlayer) mediaPlayer;
                    result = (int) mp.getDuration();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * End and release Audio Player object running on a background thread
     */
    public void endPlayer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    endPlayerImpl();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Stop and release MediaPlayer object */
    private void endPlayerImpl() {
        if (audioPlayerListener != null) {
            audioPlayerListener.onPlayStateUpdate(PlayState.STOPPED);
        }
        msec_played = 0;
        if (mediaPlayer != null) {
            if (isPlaying()) {
                try {
                    savePlayState(getCurrentPosition());
                    if (mediaPlayer instanceof android.media.MediaPlayer) {
                        android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer;
                        mp.stop();
                    } else if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                        io.vov.vitamio.MediaPlayer mp = (io.vov.vitamio.MediaPlayer) mediaPlayer;
                        mp.stop();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (useProxy() && proxy != null) {
                proxy.stop();
                proxy = null;
            }
            try {
                if (mediaPlayer instanceof android.media.MediaPlayer) {
                    android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer;
                    mp.release();
                } else if (mediaPlayer instanceof io.vov.vitamio.MediaPlayer) {
                    io.vov.vitamio.MediaPlayer mp = (io.vov.vitamio.MediaPlayer) mediaPlayer;
                    mp.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
    }

    /** Return Time String based on millisecond */
    public static String timeToString(final int msec) {
        // For example, 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05". Hours wrap at 24,
        // so 90,000,000 ms (25 hours) gives "1:00:00".
        final int secs = (msec / 1000) % 60;
        final int mins = (msec / 60000) % 60;
        final int hours = (msec / 3600000) % 24;
        // Emptied first so text from the previous call does not carry over.
        sb.setLength(0);

        // With hours present, minutes and seconds are padded to two digits. Without hours, only
        // the seconds are padded, so 65,000 ms gives "1:05" rather than "01:05".
        if (hours > 0) {
            sb.append(String.format("%d:", hours));
            if (mins < 10) {
                sb.append(String.format("0%1d:", mins));
            } else {
                sb.append(String.format("%2d:", mins));
            }
            if (secs < 10) {
                sb.append(String.format("0%1d", secs));
            } else {
                sb.append(String.format("%2d", secs));
            }
        } else {
            if (secs < 10) {
                sb.append(String.format("%d:0%1d", mins, secs));
            } else {
                sb.append(String.format("%d:%2d", mins, secs));
            }
        }
        return sb.toString();
    }

    /** Fetch current time of podcast playing in milliseconds */
    private int getCurrentTime() {
        msec_played = getCurrentPosition();
        return msec_played;
    }

    /** Fetch current podcast playing progress in percentage */
    private int getCurrentProgressPercentage() {
        msec_played = getCurrentPosition();
        float percent = (float) msec_played / getDuration();
        return (int) (100 * percent);
    }

    /**
     * To check if user is playing any Podcast
     * 
     * @return true if user is playing episodes of a Podcast.
     */
    public boolean isPodcastPlaying() {
        // True only for items built from a playlist item, and false when no item is set.
        return currentPlayItem == null ? false : currentPlayItem.isPod();
    }

    /** Responds to errors from the MediaPlayer */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return onErrorImp(what, extra);
    }

    @Override
    public boolean onError(io.vov.vitamio.MediaPlayer mp, int what, int extra) {
        return onErrorImp(what, extra);
    }

    /**
     * STOPPED comes from endPlayer's own thread, so the listener may receive STOPPED and ERROR in
     * either order.
     */
    private boolean onErrorImp(int what, int extra) {
        // The error is handled here, so android.media.MediaPlayer does not also call onCompletion,
        // and the stored position stays for the next play.
        Log.d(TAG, "MEDIAPLAYER ERRORS (" + what + ", " + extra + ")");
        endPlayer();
        if (audioPlayerListener != null) {
            audioPlayerListener.onPlayStateUpdate(PlayState.ERROR);
        }
        return true;
    }

    /**
     * Called to update status in buffering a media stream received through
     * progressive HTTP download. The received buffering percentage indicates
     * how much of the content has been buffered or played. For example a
     * buffering update of 80 percent when half the content has already been
     * played indicates that the next 30 percent of the content to play has been
     * buffered.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        onBufferingUpdateImp(percent);
    }

    @Override
    public void onBufferingUpdate(io.vov.vitamio.MediaPlayer mp, int percent) {
        onBufferingUpdateImp(percent);
    }

    private void onBufferingUpdateImp(int percent) {
        if (!isPreparing()) {
            updateBufferingProgress(percent);
        }
    }

    /** Called when playback of a media has completed. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onCompletionImp();
    }

    @Override
    public void onCompletion(io.vov.vitamio.MediaPlayer mp) {
        onCompletionImp();
    }

    /**
     * Removes the saved position so the next play of this item does not resume at the end. Radio
     * items are removed as well, under their XML URL.
     */
    private void onCompletionImp() {
        if (currentPlayItem != null) {
            PlaystateManager.INSTANCE.removeFromDatabase(getCurrentPlayItemGUID());
        }
    }

    private void updateBufferingProgress(int percent) {
        if (audioPlayerListener != null) {
            audioPlayerListener.onBufferingUpdate(percent);
        }
    }

    /**
     * Callbacks arrive on the calling thread, on play's, watchdog, progress and endPlayer threads,
     * and from player callbacks, so implementations cannot assume any one thread.
     */
    public interface OnAudioPlayerUpdate {
        void onUpdatePlayerProgress(int percentage, int currentPlayingTime);

        void onBufferingUpdate(int percent);

        void onPlayStateUpdate(PlayState state);

        void onUpdateDuration(int totalTime);
    }

    public void setOnAudioPlayerUpdateListener(OnAudioPlayerUpdate listener) {
        audioPlayerListener = listener;
    }

    /** Update podcast playing progress and duration */
    private void updateProgress() {
        if (audioPlayerListener != null) {
            // The position is read twice per tick, once for the percentage and once for the time.
            audioPlayerListener.onUpdatePlayerProgress(getCurrentProgressPercentage(), getCurrentTime());
        }
    }

}

/*
 * Playback goes to android.media.MediaPlayer, the Robolectric shadow in these tests, instead of
 * Vitamio's own decoders, and the context is ignored. Listeners receive this wrapper, not the
 * inner player.
 */
package io.vov.vitamio;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the Vitamio player: its native decoders cannot load on the JVM, so the work is
 * handed on to android.media.MediaPlayer, and its events come back through this player's own
 * listeners. Positions are in milliseconds, as long.
 */
public class MediaPlayer {
	private final android.media.MediaPlayer player = new android.media.MediaPlayer();

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public MediaPlayer(Context context) {
	}

	public void setOnPreparedListener(final OnPreparedListener listener) {
		player.setOnPreparedListener(mp -> listener.onPrepared(this));
	}

	public void setOnErrorListener(final OnErrorListener listener) {
		player.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		player.setOnCompletionListener(mp -> listener.onCompletion(this));
	}

	public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
		player.setOnBufferingUpdateListener((mp, percent) -> listener.onBufferingUpdate(this, percent));
	}

	public void setDataSource(String path) throws IOException {
		player.setDataSource(path);
	}

	public void prepareAsync() {
		player.prepareAsync();
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void reset() {
		player.reset();
	}

	public void release() {
		player.release();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void seekTo(long msec) {
		player.seekTo((int) msec);
	}

	public long getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public long getDuration() {
		return player.getDuration();
	}
}

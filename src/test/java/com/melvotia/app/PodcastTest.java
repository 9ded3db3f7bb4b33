/*
 * Robolectric tests that drive the main activity against a local HTTP server serving one
 * three-episode feed, newest first. Each test resets the app and rebuilds the server's feed, then
 * starts the main screen. openPodcast points the first podcast source at a server path, taps it
 * and waits for an exact row count. The helpers re-read the list, adapter and labels on every
 * call, so they see whatever screen is current. Playback time is driven by ShadowMediaPlayer media
 * info and by advancing the main looper's clock with idleFor.
 */
package com.melvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.app.VideoPlayerActivity;
import msa.apps.podcastplayer.audio.PlaystateManager;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** A podcast's episodes, their playback, the player view, video and sharing. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

	private AppTestSupport.LocalServer server;
	private MelvoTiaActivity main;
	/**
	 * Each episode's enclosure URL; the tests expect it back as the episode's GUID and use it as
	 * the key of its saved play position.
	 */
	private String ep1, ep2, ep3;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = new AppTestSupport.LocalServer();
		ep1 = server.url("/ep1.mp3");
		ep2 = server.url("/ep2.mp3");
		ep3 = server.url("/ep3.mp3");
		// The logo is the app's own PNG resource, so the feed image has real image bytes to decode
		// into the header ImageView.
		server.put("/logo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/play.png")));
		// Episodes are given newest first, so "Episode 3" is row 0 and "Episode 1" is row 2; the
		// entity in "Q &amp; A" must reach the list decoded as "Q & A".
		server.put("/feed.xml", AppTestSupport.feed("All about the show", server.url("/logo.png"),
				"Episode 3", null, ep3, "audio/mpeg", "Q &amp; A", null, ep2, "audio/mpeg",
				"Episode 1", null, ep1, "audio/mpeg"));
		// false takes the phone path: StartupTest shows it stores column mode "1" and a single
		// pane.
		main = AppTestSupport.startMain(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ListView episodes() {
		return (ListView) main.findViewById(R.id.list_podcast);
	}

	private int episodeCount() {
		ListView list = episodes();
		// -1 while the list or its adapter is absent, so a wait for any real count, even 0, stays
		// false until the list has loaded.
		return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	private PodcastPlaylistItem episode(int position) {
		return (PodcastPlaylistItem) episodes().getAdapter().getItem(position);
	}

	/** Taps the first podcast source, served by the local feed at path, and waits for its list. */
	private void openPodcast(String path, int expectedItems) {
		AppTestSupport.source(main, 0, 0).setXmlUrl(server.url(path));
		AppTestSupport.tapSource(main, 0, 0);
		// The count is exact: 3 for feed.xml, but 1 for video.xml and for odd.xml, whose second
		// item has no enclosure URL.
		AppTestSupport.waitFor("episodes", () -> episodeCount() == expectedItems);
	}

	private View row(int position, int buttonId) {
		ListAdapter adapter = episodes().getAdapter();
		// A null convertView makes the adapter build a fresh row, so a click on the returned child
		// reaches the listeners the adapter binds for that position, not an on-screen row.
		return adapter.getView(position, null, episodes()).findViewById(buttonId);
	}

	private String label(int id) {
		// Looked up on each call, so after navigation it reads the view now shown under that id,
		// such as the player view's title.
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void episodesAreListedWithTheFeedAndKeepTheirStars() {
		openPodcast("/feed.xml", 3);
		// The playlist title comes from the tapped source, while the feed's first argument is what
		// text_rss shows.
		assertEquals("Global News Podcast", label(R.id.textView_playlist_title));
		assertEquals("All about the show", label(R.id.text_rss));
		assertEquals("Episode 3", episode(0).getTitle());
		assertEquals("Episode 1", episode(2).getTitle());
		assertEquals(ep1, episode(2).getGUID());
		assertEquals("Mon, 01 Jun 2026 10:00:00 GMT", episode(2).getPubDate());
		assertEquals("12:34", ((TextView) row(2, R.id.item_duration)).getText().toString());
		AppTestSupport.waitFor("feed image",
				() -> ((ImageView) main.findViewById(R.id.image_rss)).getDrawable() != null);

		// Row 1 is "Q & A"; starring it and switching to Favourites must leave exactly that one
		// episode.
		row(1, R.id.imageView_star).performClick();
		main.findViewById(R.id.radioButton_show_playlist_favorite).performClick();
		AppTestSupport.waitFor("favourites", () -> episodeCount() == 1);
		assertEquals("Q & A", episode(0).getTitle());

		// A refresh refetches the feed, and the star must survive it: Favourites still holds 1,
		// and in All the same row 1 is still a favourite.
		main.findViewById(R.id.button_refresh).performClick();
		AppTestSupport.waitFor("refreshed favourites", () -> episodeCount() == 1);
		main.findViewById(R.id.radioButton_show_all).performClick();
		AppTestSupport.waitFor("all episodes", () -> episodeCount() == 3);
		assertTrue(episode(1).isFavorite());
	}

	private void playFirstEpisode() {
		// Position 0 is the newest episode, "Episode 3"; the wait ends once the now-playing label
		// reads "Now Playing".
		episodes().performItemClick(null, 0, 0);
		AppTestSupport.waitFor("Now Playing", () -> label(R.id.now_playing_label).equals("Now Playing"));
	}

	@Test
	public void playPausesAndResumesWhereItStopped() {
		openPodcast("/feed.xml", 3);
		playFirstEpisode();
		assertEquals(View.VISIBLE, main.findViewById(R.id.pod_now_play_tag).getVisibility());
		assertEquals("Episode 3", label(R.id.textView_play_title));

		// A played episode is read, so New no longer lists it.
		main.findViewById(R.id.radioButton_show_new).performClick();
		AppTestSupport.waitFor("new episodes", () -> episodeCount() == 2);
		assertEquals("Q & A", episode(0).getTitle());

		// Advancing the looper clock by 30 s moves the shadow player forward, so after the pause
		// the stored position must reach 30000 ms.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		main.findViewById(R.id.imageView_play).performClick();
		AppTestSupport.waitFor("Paused", () -> label(R.id.now_playing_label).equals("Paused"));
		AppTestSupport.waitFor("saved position",
				() -> PlaystateManager.INSTANCE.getStateFromDatabase(ep3, false) >= 30000);
		// Read once and used as the floor for both later resumes.
		int saved = PlaystateManager.INSTANCE.getStateFromDatabase(ep3, false);

		// The stream fails 10 s after the resume: the saved position stays for the next play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// A 600000 ms (10 minute) duration with a 100 ms preparation delay; the error fires 10
			// s past the resume point, about 40000 ms.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 100);
			info.scheduleErrorAtOffset(saved + 10000, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		main.findViewById(R.id.radioButton_show_all).performClick();
		AppTestSupport.waitFor("all episodes", () -> episodeCount() == 3);
		playFirstEpisode();
		assertTrue(msa.apps.podcastplayer.audio.AudioPlayer.getAudioPlayer().getCurrentPosition() >= saved);
		// 15 s of clock passes the error offset only 10 s away, so the episode must stop on error
		// without clearing the saved position.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		AppTestSupport.waitFor("error", () -> label(R.id.now_playing_label).equals("Stopped on error"));
		// No scheduled error this time, so the episode can be sought and played to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 100));
		playFirstEpisode();
		assertTrue(msa.apps.podcastplayer.audio.AudioPlayer.getAudioPlayer().getCurrentPosition() >= saved);
		android.widget.SeekBar seekBar = (android.widget.SeekBar) main.findViewById(R.id.seekBar_timing);
		// A user change of the bar to 50 must seek to half of 600000 ms, hence the wait for at
		// least 300000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
		AppTestSupport.waitFor("seek", () -> msa.apps.podcastplayer.audio.AudioPlayer.getAudioPlayer()
				.getCurrentPosition() >= 300000);

		// Playing to the end forgets the position.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		AppTestSupport.waitFor("forgotten position",
				() -> PlaystateManager.INSTANCE.getStateFromDatabase(ep3, false) == 0);
	}

	@Test
	public void aStalledStartTimesOutAndAPauseDoesNot() throws Exception {
		// A 2000 ms timeout, written before the activity is rebuilt so that the new main screen
		// reads it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString("nwTimeout", "2000").commit();
		main.finish();
		main = org.robolectric.Robolectric.buildActivity(MelvoTiaActivity.class).setup().get();
		openPodcast("/feed.xml", 3);
		playFirstEpisode();
		main.findViewById(R.id.imageView_play).performClick();
		AppTestSupport.waitFor("Paused", () -> label(R.id.now_playing_label).equals("Paused"));
		// A real 2500 ms sleep, past the 2000 ms timeout: a paused episode must not be reported as
		// timed out.
		Thread.sleep(2500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Paused", label(R.id.now_playing_label));

		// A negative preparation delay means the shadow player never finishes preparing on its
		// own, so every start from here stalls.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, -1));
		episodes().performItemClick(null, 1, 0);
		AppTestSupport.waitFor("second start", () -> label(R.id.textView_play_title).equals("Q & A"));
		// 1200 ms into the second start's 2000 ms, a third start begins.
		Thread.sleep(1200);
		// A later start gets its own time: the earlier start's watchdog leaves it alone.
		episodes().performItemClick(null, 2, 0);
		AppTestSupport.waitFor("third start", () -> label(R.id.textView_play_title).equals("Episode 1"));
		// Now 2500 ms after the second start but only 1300 ms after the third, so a timeout shown
		// here would come from the older start.
		Thread.sleep(1300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(label(R.id.now_playing_label).equals("Connection timed out"));
		// The third start's own 2000 ms then run out, and only then must the timeout appear.
		AppTestSupport.waitFor("timeout", () -> label(R.id.now_playing_label).equals("Connection timed out"));
	}

	@Test
	public void listeningOpensThePlayerViewOfTheCurrentEpisode() {
		// Menu item 3 opens the player view; with nothing playing it only shows a toast.
		shadowOf(main).clickMenuItem(3);
		assertEquals("There is no show playing now.", ShadowToast.getTextOfLatestToast());

		openPodcast("/feed.xml", 3);
		playFirstEpisode();
		shadowOf(main).clickMenuItem(3);
		AppTestSupport.waitFor("player view", () -> main.findViewById(R.id.text_podcast_item_title) != null);
		assertEquals("Global News Podcast", label(R.id.textView_playlist_title));
		assertEquals("Episode 3", label(R.id.text_podcast_item_title));
		assertEquals("Mon, 03 Jun 2026 10:00:00 GMT", label(R.id.text_podcast_date));
		assertEquals("About Episode 3", label(R.id.podcast_item_description));
		assertEquals("Now Playing", label(R.id.now_playing_label));
		AppTestSupport.waitFor("show image",
				() -> ((ImageView) main.findViewById(R.id.imageView_podcast_logo)).getDrawable() != null);

		// Back shows the episode list with the now-playing bar of the playing episode.
		main.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.pod_now_play_tag).getVisibility());

		shadowOf(main).clickMenuItem(3);
		AppTestSupport.waitFor("player view", () -> main.findViewById(R.id.text_podcast_item_title) != null);
		main.findViewById(R.id.imageView_play).performClick();
		AppTestSupport.waitFor("Paused", () -> label(R.id.now_playing_label).equals("Paused"));
		// The end button stops playback, after which the label must read "Stopped", not "Paused".
		main.findViewById(R.id.imageView_play_end).performClick();
		AppTestSupport.waitFor("Stopped", () -> label(R.id.now_playing_label).equals("Stopped"));
	}

	@Test
	public void shareSendsTheEpisodeByMail() {
		openPodcast("/feed.xml", 3);
		row(2, R.id.imageView_item_share).performClick();
		// The share button starts a chooser, and the mail intent rides inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Episode 1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Body layout: two newlines, the episode URL, a blank line, the description, then a
		// signature with the version and the store link.
		assertEquals("\n\n" + ep1 + "\n\nAbout Episode 1\n\n----\nSent from MelvoTia Version 1.0\n"
				+ "market://details?id=com.melvotia.app", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aVideoEpisodeOpensTheVideoPlayer() {
		// The video/mp4 enclosure type makes a tap open VideoPlayerActivity instead of the audio
		// player.
		server.put("/video.xml", AppTestSupport.feed("Videos", null,
				"Clip", null, server.url("/clip.mp4"), "video/mp4"));
		openPodcast("/video.xml", 1);
		episodes().performItemClick(null, 0, 0);
		AppTestSupport.waitFor("video started", () -> shadowOf(main).peekNextStartedActivity() != null);
		VideoPlayerActivity video = AppTestSupport.openNext(main, VideoPlayerActivity.class);
		assertEquals("Clip", ((TextView) video.findViewById(R.id.textView_playlist_title)).getText().toString());
		assertEquals(server.url("/clip.mp4"),
				shadowOf((android.widget.VideoView) video.findViewById(R.id.videoView_video)).getVideoURIString());
		// The stub AdView stands in the layout, so the ad slot must exist.
		assertNotNull(video.findViewById(R.id.adView));
		// Started without extras nothing plays, and a rotation and a stop pass.
		org.robolectric.Robolectric.buildActivity(VideoPlayerActivity.class).setup().recreate().pause().stop();

		// Sharing from the video player must build the same kind of mail, with the clip's title
		// and URL.
		video.onShareNewsClickHandler(null);
		Intent mail = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Clip", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(server.url("/clip.mp4")));
	}

	@Test
	public void failedEmptyAndGuidlessFeedsLeaveWhatIsStored() {
		// Only "Kept" has an enclosure URL, so only it is listed; the null-URL item is dropped.
		server.put("/odd.xml", AppTestSupport.feed("Odd", null, "Kept", null, ep1, "audio/mpeg",
				"No enclosure", null, null, "audio/mpeg"));
		openPodcast("/odd.xml", 1);
		assertEquals("Kept", episode(0).getTitle());

		// With the path gone from the server's bodies the refetch fails, and the stored episode
		// must stay listed.
		server.bodies.remove("/odd.xml");
		main.findViewById(R.id.button_refresh).performClick();
		AppTestSupport.waitFor("list after a failed fetch", () -> episodeCount() == 1);

		// A feed with no items keeps the stored episode, yet its channel text still replaces the
		// header.
		server.put("/odd.xml", AppTestSupport.feed("Nothing new", null));
		main.findViewById(R.id.button_refresh).performClick();
		AppTestSupport.waitFor("list after an empty feed", () -> episodeCount() == 1);
		assertEquals("Nothing new", label(R.id.text_rss));
	}
}

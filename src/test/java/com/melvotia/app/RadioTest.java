/*
 * Robolectric tests of the live-radio list, playlist parsing and the stream proxy, all served from
 * a local HTTP server. setUp installs a media-info provider that records every DataSource handed
 * to the shadow player in played, then switches the main screen to live streams. Tests therefore
 * check which URL was really played, either from played or from the AudioPlayer's path. The proxy
 * test reads private AudioPlayer fields by reflection to rebuild the proxied URL.
 */
package com.melvotia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.audio.AsxParser;
import msa.apps.podcastplayer.audio.AudioPlayer;
import msa.apps.podcastplayer.audio.M3uParser;
import msa.apps.podcastplayer.audio.PlsParser;
import msa.apps.podcastplayer.audio.StreamProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Live radio stations, their playlists and the stream proxy. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	private AppTestSupport.LocalServer server;
	private MelvoTiaActivity main;
	/**
	 * A copy-on-write list, so waitFor conditions can read it while the provider keeps adding
	 * sources as players are prepared.
	 */
	private final List<DataSource> played = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		// Every source gets a 10 minute duration with a 100 ms preparation delay, and is recorded
		// before the info is returned.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(600000, 100);
		});
		server = new AppTestSupport.LocalServer();
		main = AppTestSupport.startMain(false);
		// Each test starts in the live-stream list, so group and child indexes below address radio
		// stations.
		main.findViewById(R.id.radioButton_live_stream).performClick();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String label(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Points the station at the local path and taps it. */
	private void tapStation(int group, int child, String path) {
		AppTestSupport.source(main, group, child).setXmlUrl(server.url(path));
		AppTestSupport.tapSource(main, group, child);
	}

	private void waitForState(String state) {
		AppTestSupport.waitFor(state, () -> label(R.id.now_playing_label_radio).equals(state));
	}

	@Test
	public void aPlsStationPlaysItsFirstStreamAndCountsTime() {
		// Two entries, yet only File1 must be played; Title1 is ignored for the shown title, which
		// comes from the station's own data.
		server.put("/r4.pls", "[playlist]\nNumberOfEntries=2\nFile1=" + server.url("/r4.mp3")
				+ "\nTitle1=Radio 4\nFile2=" + server.url("/backup.mp3") + "\n");
		tapStation(0, 0, "/r4.pls");
		assertEquals("BBC Radio 4", label(R.id.live_stream_play_title));
		assertEquals("London", label(R.id.radio_location));
		assertEquals("92-95 FM", label(R.id.radio_fm));
		assertEquals("Speech, news and drama", label(R.id.radio_desc));
		assertEquals("Click star to add to favorite", label(R.id.radio_favorite_text));
		waitForState("Now Playing");
		assertEquals(server.url("/r4.mp3"), AudioPlayer.getAudioPlayer().getAudioFilePath());
		// Once playing, the elapsed counter must move off "0:00".
		AppTestSupport.waitFor("elapsed time", () -> !label(R.id.textView_live_stream_timing).equals("0:00"));

		// For a live station the play button toggles between Stopped and Now Playing, not Paused.
		main.findViewById(R.id.imageView_live_stream_play).performClick();
		waitForState("Stopped");
		main.findViewById(R.id.imageView_live_stream_play).performClick();
		waitForState("Now Playing");
	}

	@Test
	public void m3uAndAsxStationsPlayTheirFirstEntry() throws Exception {
		// The header, blank and #EXTINF lines are skipped, so the first URL, r2.mp3, is played.
		server.put("/r2.m3u", "#EXTM3U\n\n#EXTINF:-1,Radio 2\n" + server.url("/r2.mp3") + "\n"
				+ server.url("/r2b.mp3") + "\n");
		tapStation(0, 1, "/r2.m3u");
		waitForState("Now Playing");
		assertEquals(server.url("/r2.mp3"), AudioPlayer.getAudioPlayer().getAudioFilePath());

		// Back returns to the station list, and idling lets that screen settle before the next
		// tap.
		main.onBackPressed();
		shadowIdle();
		// Tags in mixed case, Entry/REF and entry/ref, must both parse; the first HREF, ws.wma, is
		// played.
		server.put("/ws.asx", "<ASX version=\"3.0\"><Entry><REF HREF=\"" + server.url("/ws.wma")
				+ "\"/></Entry><entry><ref href=\"" + server.url("/ws2.wma") + "\"/></entry></ASX>");
		tapStation(1, 1, "/ws.asx");
		waitForState("Now Playing");
		assertEquals(server.url("/ws.wma"), AudioPlayer.getAudioPlayer().getAudioFilePath());
		// ASX streams go to the Vitamio player.
		Field player = AudioPlayer.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		assertTrue(player.get(null) instanceof io.vov.vitamio.MediaPlayer);
		assertTrue(played.contains(DataSource.toDataSource(server.url("/ws.wma"))));
	}

	private static void shadowIdle() {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aPlaylistThatCannotBeDownloadedShowsConnectionError() {
		// The path has no body on the server, so the playlist fetch fails.
		tapStation(0, 0, "/missing.pls");
		waitForState("Connection error");
	}

	@Test
	public void aProxyStationStreamsThroughStreamProxy() throws Exception {
		byte[] stream = new byte[100000];
		for (int i = 0; i < stream.length; i++) {
			// Bytes cycle through 0 to 255, so any dropped or reordered byte fails
			// assertArrayEquals.
			stream[i] = (byte) i;
		}
		server.put("/live", stream);
		tapStation(1, 0, "/live");
		waitForState("Now Playing");

		Field proxyField = AudioPlayer.class.getDeclaredField("proxy");
		proxyField.setAccessible(true);
		// The proxy URL is the loopback address and the proxy's port, followed by the full
		// original URL as the path.
		String proxied = "http://127.0.0.1:" + ((StreamProxy) proxyField.get(AudioPlayer.getAudioPlayer())).getPort()
				+ "/" + server.url("/live");
		assertTrue(played.contains(DataSource.toDataSource(proxied)));
		// Reading through the proxy must return the served bytes exactly.
		try (InputStream in = new URL(proxied).openStream()) {
			assertArrayEquals(stream, in.readAllBytes());
		}

		// A pause, as for a phone call, stops the proxy; play streams on through a new one.
		AudioPlayer.getAudioPlayer().pausePodcastPlay();
		waitForState("Paused");
		main.findViewById(R.id.imageView_live_stream_play).performClick();
		waitForState("Now Playing");
		// The port is read again because resuming is expected to run through a new proxy.
		String resumed = "http://127.0.0.1:" + ((StreamProxy) proxyField.get(AudioPlayer.getAudioPlayer())).getPort()
				+ "/" + server.url("/live");
		assertTrue(played.contains(DataSource.toDataSource(resumed)));

		// An episode played afterwards streams its own URL, not through the proxy.
		String episode = server.url("/ep1.mp3");
		server.put("/feed.xml", AppTestSupport.feed("Show", null, "Episode 1", null, episode, "audio/mpeg"));
		main.onBackPressed();
		shadowIdle();
		// The same helpers address the podcast list once the podcast mode is chosen.
		main.findViewById(R.id.radioButton_podcast).performClick();
		tapStation(0, 0, "/feed.xml");
		android.widget.ListView episodes = (android.widget.ListView) main.findViewById(R.id.list_podcast);
		AppTestSupport.waitFor("episodes", () -> episodes.getAdapter() != null && episodes.getAdapter().getCount() == 1);
		episodes.performItemClick(null, 0, 0);
		AppTestSupport.waitFor("episode played", () -> played.contains(DataSource.toDataSource(episode)));
	}

	@Test
	public void parsersReadTheirEntriesInOrder() throws Exception {
		File file = File.createTempFile("playlist", ".txt");
		// CRLF line ends, a whitespace-only line and # lines must all be skipped.
		Files.writeString(file.toPath(), "#EXTM3U\r\n  \r\nhttp://a/1\r\n# comment\r\nhttp://a/2\r\n");
		assertEquals(List.of("http://a/1", "http://a/2"), new M3uParser(file).getUrls());
		// A lower-case file1 key counts; Title and Length lines add no URL.
		Files.writeString(file.toPath(), "[playlist]\nfile1=http://b/1\nTitle1=x\nFile2=http://b/2\nLength2=-1\n");
		assertEquals(List.of("http://b/1", "http://b/2"), new PlsParser(file).getUrls());
		// Single or double quotes and any case of Ref/Href count, and a Ref outside an entry is
		// read too.
		Files.writeString(file.toPath(), "<asx><entry><Ref href='http://c/1' /></entry><Ref Href=\"http://c/2\"/></asx>");
		assertEquals(List.of("http://c/1", "http://c/2"), new AsxParser(file).getUrls());
		file.delete();
	}
}

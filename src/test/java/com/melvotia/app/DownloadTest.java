/*
 * These tests follow an episode from the download tap to playback and deletion, using a local HTTP
 * server and Robolectric's DownloadManager shadow. Tapping download queues one DownloadManager
 * request and stores one row in DownloadlistDatabaseHandler; the Downloads screen, opened from the
 * menu, groups those rows by date or by show. Completion is simulated by writing the served bytes
 * to the request's destination, marking the shadow request successful with full sizes, and
 * broadcasting ACTION_DOWNLOAD_COMPLETE with the stored id. Other tests seed the database
 * directly, or seed a legacy playlist, to check grouping, a missing file and a one-time move. The
 * server starts in setUp and stops in tearDown.
 */
package com.melvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.audio.AudioPlayer;
import msa.apps.podcastplayer.database.DownloadlistDatabaseHandler;
import msa.apps.podcastplayer.database.PodcastPlaylistDatabaseHelper;
import msa.apps.podcastplayer.downloadlist.DownloadListSection;
import msa.apps.podcastplayer.downloadlist.DownloadlistItem;
import msa.apps.podcastplayer.downloadlist.ShowDownloadListType;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;
import msa.apps.podcastplayer.playlist.RSSItemType;
import msa.apps.podcastplayer.playlist.ShowPlaylist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloads through DownloadManager, the Downloads screen and the legacy list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The server is shared by every test; put registers a body and returns the URL that serves it.
	 */
	private AppTestSupport.LocalServer server;
	private MelvoTiaActivity main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = new AppTestSupport.LocalServer();
		// The inner put registers the episode bytes first and returns their URL, which the feed
		// then names as its audio enclosure, so the download points back at this server.
		server.put("/feed.xml", AppTestSupport.feed("Show", null, "Episode 1", null,
				server.put("/ep1.mp3", "ID3 episode one"), "audio/mpeg"));
		main = AppTestSupport.startMain(false);
	}

	@After
	public void tearDown() {
		// Stopping in @After runs even when a test fails, so no server is left running into the
		// next test.
		server.stop();
	}

	private ExpandableListView downloads() {
		return (ExpandableListView) main.findViewById(R.id.list_download);
	}

	private String groupTitle(int group) {
		return ((DownloadListSection) downloads().getExpandableListAdapter().getGroup(group)).getSectionTitle();
	}

	/**
	 * Menu item 2 opens Downloads, and the list fills in after the click, so the wait polls until
	 * the adapter exists and shows the expected number of groups.
	 */
	private void openDownloads(int expectedGroups) {
		shadowOf(main).clickMenuItem(2);
		AppTestSupport.waitFor("downloads", () -> downloads() != null && downloads().getExpandableListAdapter() != null
				&& downloads().getExpandableListAdapter().getGroupCount() == expectedGroups);
	}

	/**
	 * The row is inflated fresh from the adapter; clicking its button acts on that child without
	 * the row being attached to the list.
	 */
	private void clickRowButton(int group, int child, int buttonId) {
		ExpandableListAdapter adapter = downloads().getExpandableListAdapter();
		adapter.getChildView(group, child, false, null, downloads()).findViewById(buttonId).performClick();
	}

	/**
	 * After checking the message, the positive button is pressed and the main looper idled so the
	 * posted handler has finished before the caller asserts.
	 */
	private void confirm(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadCompletesPlaysFromItsFileAndIsDeleted() throws Exception {
		// The first source is pointed at the local feed before it is tapped, so the episode list
		// comes from the server.
		AppTestSupport.source(main, 0, 0).setXmlUrl(server.url("/feed.xml"));
		AppTestSupport.tapSource(main, 0, 0);
		ListView episodes = (ListView) main.findViewById(R.id.list_podcast);
		AppTestSupport.waitFor("episodes", () -> episodes.getAdapter() != null && episodes.getAdapter().getCount() == 1);
		View download = episodes.getAdapter().getView(0, null, episodes).findViewById(R.id.imageView_item_download);
		download.performClick();
		assertEquals("Episode 1 is added to download list.", ShadowToast.getTextOfLatestToast());

		AppTestSupport.waitFor("stored download", () -> DownloadlistDatabaseHandler.INSTANCE
				.getAllDownloadlistItems(ShowDownloadListType.DLIST_BY_DATE).size() == 1);
		// A second tap neither queues the episode again nor replaces the stored row.
		download.performClick();
		// The pause gives a duplicate insert or a second request time to appear, so the counts
		// read below would catch it instead of racing it.
		Thread.sleep(500);
		long id = DownloadlistDatabaseHandler.INSTANCE.getAllDownloadlistItems(ShowDownloadListType.DLIST_BY_DATE)
				.get(0).getDownloadId();
		DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		// Exactly one request was queued, and the id stored in the row finds it in the shadow
		// manager.
		assertEquals(1, shadowOf(manager).getRequestCount());
		DownloadManager.Request request = shadowOf(manager).getRequest(id);
		assertEquals(server.url("/ep1.mp3"), shadowOf(request).getUri().toString());

		openDownloads(1);
		Calendar today = Calendar.getInstance();
		// The title is year - month - day without zero padding; Calendar.MONTH counts from zero,
		// hence the +1, so the ninth day of the first month reads year - 1 - 9.
		assertEquals(today.get(Calendar.YEAR) + " - " + (today.get(Calendar.MONTH) + 1) + " - "
				+ today.get(Calendar.DATE), groupTitle(0));
		// Regrouping works while the download runs.
		main.findViewById(R.id.radioButton_download_show_by_show).performClick();
		AppTestSupport.waitFor("by show", () -> downloads().getExpandableListAdapter() != null
				&& groupTitle(0).equals("Global News Podcast"));

		// The system service fetches the file and reports it done.
		File file = new File(shadowOf(request).getDestination().getPath());
		Files.write(file.toPath(), server.bodies.get("/ep1.mp3"));
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		shadowOf(request).setTotalSize(file.length());
		shadowOf(request).setBytesSoFar(file.length());
		// The broadcast carries the stored id, which lets the receiver match the completed request
		// to its row.
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		AppTestSupport.waitFor("completion toast",
				() -> "Download completed for Episode 1".equals(ShadowToast.getTextOfLatestToast()));
		AppTestSupport.waitFor("stored completion", () -> DownloadlistDatabaseHandler.INSTANCE
				.getAllDownloadlistItems(ShowDownloadListType.DLIST_BY_DATE).get(0).isDownloadComplted());
		View row = downloads().getExpandableListAdapter().getChildView(0, 0, false, null, downloads());
		// With both bytes-so-far and total size equal to the file length, the row shows progress
		// as 100.0%.
		assertEquals("100.0%", ((TextView) row.findViewById(R.id.item_progress)).getText().toString());

		// Playing a completed download uses the local file's absolute path instead of the episode
		// URL.
		clickRowButton(0, 0, R.id.imageView_item_play);
		AppTestSupport.waitFor("playing the file",
				() -> file.getAbsolutePath().equals(AudioPlayer.getAudioPlayer().getAudioFilePath()));

		// Deleting after confirmation removes the group from the screen at once and the file on
		// disk, while the database row is only awaited.
		clickRowButton(0, 0, R.id.imageView_item_delete);
		confirm("Are you sure you want to delete this download?");
		assertEquals(0, downloads().getExpandableListAdapter().getGroupCount());
		assertFalse(file.exists());
		AppTestSupport.waitFor("deleted row", () -> DownloadlistDatabaseHandler.INSTANCE
				.getAllDownloadlistItems(ShowDownloadListType.DLIST_BY_DATE).isEmpty());
	}

	/**
	 * The GUID is built from the title so each seeded row is distinct; only the day varies, with
	 * year and month fixed by the callers.
	 */
	private static void storeDownload(String title, String show, int day) {
		DownloadlistItem item = new DownloadlistItem();
		item.setTitle(title);
		item.setGUID("http://127.0.0.1/" + title + ".mp3");
		item.setShowName(show);
		item.setDownloadDate(2026, 3, day);
		DownloadlistDatabaseHandler.INSTANCE.addDownloadlistItem(item);
	}

	@Test
	public void downloadsGroupByDateNewestFirstAndByShow() {
		// A falls on day 1, B and C on day 12, so there are two date groups with the newer,
		// two-row group first.
		storeDownload("A", "Zoo show", 1);
		storeDownload("B", "Arts show", 12);
		storeDownload("C", "Zoo show", 12);
		openDownloads(2);
		assertEquals("2026 - 3 - 12", groupTitle(0));
		assertEquals(2, downloads().getExpandableListAdapter().getChildrenCount(0));
		assertEquals("2026 - 3 - 1", groupTitle(1));

		// Grouped by show, the titles sort alphabetically, so Arts show comes first and Zoo show
		// holds A and C.
		main.findViewById(R.id.radioButton_download_show_by_show).performClick();
		AppTestSupport.waitFor("by show", () -> downloads().getExpandableListAdapter() != null
				&& groupTitle(0).equals("Arts show"));
		assertEquals("Zoo show", groupTitle(1));
		assertEquals(2, downloads().getExpandableListAdapter().getChildrenCount(1));
	}

	@Test
	public void aMissingFileOffersToStream() {
		// The row is marked complete with an id, but no file was ever written, so playing finds
		// nothing on disk and offers to stream.
		DownloadlistItem item = new DownloadlistItem();
		item.setTitle("Gone");
		item.setGUID(server.url("/gone.mp3"));
		item.setShowName("Show");
		item.setRSSItemType(RSSItemType.AUDIO);
		item.setDownloadId(7);
		item.setDownloadCompleted();
		item.setDownloadDate(2026, 1, 2);
		DownloadlistDatabaseHandler.INSTANCE.addDownloadlistItem(item);
		openDownloads(1);

		clickRowButton(0, 0, R.id.imageView_item_play);
		AppTestSupport.waitFor("not-found dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		confirm("Downloaded item Gone not found.\nContinue to stream online?");
		// Confirming streams the GUID URL and also removes the row whose file is missing.
		assertEquals(server.url("/gone.mp3"), AudioPlayer.getAudioPlayer().getAudioFilePath());
		assertTrue(DownloadlistDatabaseHandler.INSTANCE.getAllDownloadlistItems(ShowDownloadListType.DLIST_BY_DATE)
				.isEmpty());
	}

	@Test
	public void theLegacyDownloadListMovesOnce() {
		PodcastPlaylistItem legacy = new PodcastPlaylistItem();
		legacy.setTitle("Old episode");
		legacy.setGUID(server.url("/old.mp3"));
		ArrayList<PodcastPlaylistItem> list = new ArrayList<>();
		list.add(legacy);
		// An earlier version kept its downloads among the playlists, under "0.xml".
		PodcastPlaylistDatabaseHelper.INSTANCE.initPodcastPlaylistDatabaseHelper(main);
		PodcastPlaylistDatabaseHelper.INSTANCE.saveItems("0.xml", list);

		// Opening Downloads moves the legacy entry into one date group and empties the old
		// playlist.
		openDownloads(1);
		assertEquals("2012 - 10 - 1", groupTitle(0));
		assertEquals("Old episode", ((DownloadlistItem) downloads().getExpandableListAdapter().getChild(0, 0)).getTitle());
		assertTrue(PodcastPlaylistDatabaseHelper.INSTANCE.getItems("0.xml", ShowPlaylist.PLAYLIST_ALL).isEmpty());
		AppTestSupport.waitFor("moved row", () -> DownloadlistDatabaseHandler.INSTANCE
				.getAllDownloadlistItems(ShowDownloadListType.DLIST_BY_SHOW).size() == 1);
		// The moved row is stored under a fixed show name because the legacy item had none.
		assertEquals("Unarchived Downloads", DownloadlistDatabaseHandler.INSTANCE
				.getAllDownloadlistItems(ShowDownloadListType.DLIST_BY_SHOW).get(0).getShowName());
		// The true default means a missing key would fail; a false flag is what keeps the move
		// from running again.
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(main)
				.getBoolean("readLegacyDownloadList", true));
	}
}

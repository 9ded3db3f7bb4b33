/*
 * Test helpers built on Robolectric: LocalServer serves bytes a test registers under a path,
 * resetApp clears singleton state by reflection so each test starts as on a fresh install,
 * startMain, openNext and tapSource drive the activities, waitFor pumps the main looper until a
 * condition holds, and feed builds RSS text to serve. A test typically calls resetApp, puts feeds
 * and media into a LocalServer, starts the main screen and then waits for what it expects.
 */
package com.melvotia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.audio.AudioPlayer;
import msa.apps.podcastplayer.category.PodcastCategory;
import msa.apps.podcastplayer.category.PodcastCategoryManager;
import msa.apps.podcastplayer.category.PodcastSource;
import msa.apps.podcastplayer.database.DownloadlistDatabaseHandler;
import msa.apps.podcastplayer.database.FavoriteCategoryDatabaseHelper;
import msa.apps.podcastplayer.database.PlayStateDatabaseHelper;
import msa.apps.podcastplayer.database.PodcastPlaylistDatabaseHelper;
import msa.apps.podcastplayer.downloadlist.DownloadListManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives the app as its user does, and serves feeds and media from 127.0.0.1. */
final class AppTestSupport {

	private AppTestSupport() {
	}

	/** A local HTTP server whose paths answer with the bytes a test puts in. */
	static final class LocalServer {
		/**
		 * A concurrent map, since server threads read it while the test thread writes.
		 */
		final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
		final HttpServer server;

		LocalServer() throws IOException {
			// Port 0 lets the system pick a free port; a backlog of 0 means the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				byte[] body = bodies.get(exchange.getRequestURI().getPath());
				if (body == null) {
					// A length of -1 means no body is sent.
					exchange.sendResponseHeaders(404, -1);
				} else {
					// The length is known up front, so the response carries Content-Length, which
					// StreamProxy passes on to the player.
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				// Closing the exchange ends the response and frees the connection.
				exchange.close();
			});
			server.start();
		}

		String put(String path, String body) {
			// The text is sent as its UTF-8 bytes.
			return put(path, body.getBytes(StandardCharsets.UTF_8));
		}

		String put(String path, byte[] body) {
			bodies.put(path, body);
			// Returns the full url of the path, ready to go into a feed or an enclosure.
			return url(path);
		}

		String url(String path) {
			// The port is read from the bound address because the system chose it.
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		void stop() {
			// A delay of 0 stops the server at once without waiting for open exchanges.
			server.stop(0);
		}
	}

	/** Forgets what an earlier test left in the app's singletons; every test starts a fresh install. */
	static void resetApp() throws Exception {
		// With dbHelper null, the next init call of each store builds a new helper, since the init
		// methods only create one when the field is null.
		for (Object singleton : new Object[] { PlayStateDatabaseHelper.INSTANCE,
				FavoriteCategoryDatabaseHelper.INSTANCE, DownloadlistDatabaseHandler.INSTANCE,
				PodcastPlaylistDatabaseHelper.INSTANCE }) {
			setField(singleton, "dbHelper", null);
		}
		// Static fields take a null target and name their declaring class.
		setField(null, PodcastCategoryManager.class, "podcastFavoriteCategory", new PodcastCategory());
		setField(DownloadListManager.INSTANCE, "downloadList", null);
		setField(DownloadListManager.INSTANCE, "downloadCategory", null);
		setField(null, DownloadListManager.class, "extStorageDirectory", null);
		AudioPlayer player = AudioPlayer.getAudioPlayer();
		// mediaPlayer is static on AudioPlayer, while the other two fields belong to the single
		// player instance.
		setField(null, AudioPlayer.class, "mediaPlayer", null);
		setField(player, "currentPlayItem", null);
		setField(player, "useProxy", false);
		// Every media source reports a duration of 600000 ms and a preparation delay of 100 ms to
		// the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 100));
	}

	static void setField(Object target, String name, Object value) throws Exception {
		// Uses the runtime class of target, so target must not be null and the field must be
		// declared on that class itself, since getDeclaredField does not look at superclasses.
		setField(target, target.getClass(), name, value);
	}

	static void setField(Object target, Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Runs the main looper until the condition holds, while background tasks do their work. */
	static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is ten seconds of real time, not of the looper's clock.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idleFor advances the looper clock by 20 ms and runs the main-thread work that falls
			// due, such as AsyncTask results; the sleep below gives the real background threads
			// time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails the test once ten seconds have passed without the condition holding.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the launcher activity of the manifest, chooses the device type and opens the main screen. */
	static MelvoTiaActivity startMain(boolean tablet) throws Exception {
		// The launcher intent comes from the manifest, so the test starts whatever activity it
		// names.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<?> startup = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch)
				.setup();
		android.app.Activity page = startup.get();
		// The first screen asks for phone or tablet; clicking a choice and then OK starts the main
		// activity, which openNext builds.
		page.findViewById(tablet ? R.id.iam_tablet : R.id.iam_phone).performClick();
		page.findViewById(R.id.btn_ok_selection).performClick();
		return openNext(page, MelvoTiaActivity.class);
	}

	/** Builds the activity that the given one started last, as Android would. */
	static <T extends android.app.Activity> T openNext(android.app.Activity from, Class<T> type) {
		// Takes the intent of the activity started last, which also removes it from the shadow's
		// queue.
		Intent next = shadowOf(from).getNextStartedActivity();
		T activity = Robolectric.buildActivity(type, next).setup().get();
		// Runs the main-thread work the new activity posted while setting up.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** An RSS feed whose items are given as title, guid or null, enclosure url or null and type. */
	static String feed(String description, String imageUrl, String... items) {
		// description and imageUrl go into the XML as given, so they must already be valid XML
		// text.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\""
				+ " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
				+ "<link>http://127.0.0.1/</link><description>" + description + "</description>");
		if (imageUrl != null) {
			sb.append("<image><url>" + imageUrl + "</url><title>Feed</title></image>");
		}
		// Items come in groups of four, so the argument count must be a multiple of 4; for example
		// A, g1, u, audio/mpeg, B, null, null, null gives two items, the second with no guid and
		// no enclosure.
		for (int i = 0; i < items.length; i += 4) {
			sb.append("<item><title>" + items[i] + "</title><description>About " + items[i]
					+ "</description><pubDate>Mon, 0" + (items.length / 4 - i / 4) + " Jun 2026 10:00:00 GMT</pubDate><itunes:duration>12:34</itunes:duration>");
			// A null guid leaves the item without a guid element.
			if (items[i + 1] != null) {
				sb.append("<guid>" + items[i + 1] + "</guid>");
			}
			if (items[i + 2] != null) {
				sb.append("<enclosure url=\"" + items[i + 2] + "\" type=\"" + items[i + 3] + "\"/>");
			}
			sb.append("</item>");
		}
		return sb.append("</channel></rss>").toString();
	}

	static ExpandableListView categoryList(android.app.Activity activity) {
		return (ExpandableListView) activity.findViewById(R.id.categoryList);
	}

	/** The source at group and child of the category list as the screen shows it. */
	static PodcastSource source(android.app.Activity activity, int group, int child) {
		return (PodcastSource) categoryList(activity).getExpandableListAdapter().getChild(group, child);
	}

	/** Taps a source of the category list, as a finger on its row would. */
	static void tapSource(android.app.Activity activity, int group, int child) {
		ExpandableListView list = categoryList(activity);
		list.expandGroup(group);
		shadowOf(Looper.getMainLooper()).idle();
		// Flat positions count group headers as well as children of expanded groups, so the group
		// is expanded first; child 0 of expanded group 0 is flat position 1.
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// Passes no view and id 0; the list's item click listener is called with that position.
		list.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean isInside(android.view.View view, android.view.View ancestor) {
		// The walk starts at the view's parent, so a view is never inside itself and isInside(v,
		// v) is false.
		for (android.view.ViewParent p = view.getParent(); p != null; p = p.getParent()) {
			if (p == ancestor) {
				return true;
			}
		}
		return false;
	}
}

/*
 * These tests cover the news list and the reader activity that shows a story's full text. setUp
 * switches to the news category. openStory serves a one-item RSS feed whose link names the story
 * page, taps the first source, checks the story row, then taps the row's icon, which opens the
 * reader. The reader fetches the page, keeps only the story body, adds its own style rules and
 * loads the result into its WebView with loadDataWithBaseURL; a page that fails to load leaves the
 * WebView without data.
 */
package com.melvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** A news source's stories and the reader that shows a story's full text. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private AppTestSupport.LocalServer server;
	private MelvoTiaActivity main;
	/**
	 * Set by openStory and read again afterwards, for example to check that opening marked the
	 * story as read.
	 */
	private ListView stories;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = new AppTestSupport.LocalServer();
		main = AppTestSupport.startMain(false);
		main.findViewById(R.id.radioButton_news).performClick();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the first news source, whose feed lists one story with the given page url. */
	private BBCNewsReaderActivity openStory(String pageUrl) {
		// The feed's single item carries a title, a description, a date, a guid and a link, and
		// the link is the page the reader will fetch.
		server.put("/news.xml", "<rss version=\"2.0\"><channel><title>Top</title><description>Top stories</description>"
				+ "<item><title>Big story</title><description>What happened</description>"
				+ "<pubDate>Tue, 15 Dec 2026 08:00:00 GMT</pubDate><guid isPermaLink=\"false\">story-1</guid>"
				+ "<link>" + pageUrl + "</link></item></channel></rss>");
		AppTestSupport.source(main, 0, 0).setXmlUrl(server.url("/news.xml"));
		AppTestSupport.tapSource(main, 0, 0);
		stories = (ListView) main.findViewById(R.id.list_news);
		AppTestSupport.waitFor("stories", () -> stories.getAdapter() != null && stories.getAdapter().getCount() == 1);
		View row = stories.getAdapter().getView(0, null, stories);
		assertEquals("Big story", ((TextView) row.findViewById(R.id.podcast_title)).getText().toString());
		// The row shows the pubDate text exactly as the feed gives it, without reformatting.
		assertEquals("Tue, 15 Dec 2026 08:00:00 GMT", ((TextView) row.findViewById(R.id.item_date)).getText().toString());

		// In a news row this icon opens the reader for the story instead of downloading anything.
		row.findViewById(R.id.imageView_item_download).performClick();
		return AppTestSupport.openNext(main, BBCNewsReaderActivity.class);
	}

	@Test
	public void openFullTextShowsTheStoryBodyWithTheReadersStyle() {
		// The page puts a nav block before the story body and a footer after the end-marker
		// comment, so only the story body itself should reach the WebView.
		String page = server.put("/story-1.html", "<html><head><title>Site</title></head><body><div id=\"nav\">Menu</div>"
				+ "<div class=\"story-body\"><h1>Big story</h1><p>Body text</p></div><!-- / story-body -->"
				+ "<div>Footer</div></body></html>");
		BBCNewsReaderActivity reader = openStory(page);
		assertTrue(((PodcastPlaylistItem) stories.getAdapter().getItem(0)).getRead());
		assertEquals("Big story", ((TextView) reader.findViewById(R.id.textView_playlist_title)).getText().toString());

		WebView web = (WebView) reader.findViewById(R.id.webView_text);
		AppTestSupport.waitFor("page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
		assertTrue(loaded.data.contains("<div class=\"story-body\"><h1>Big story</h1><p>Body text</p></div>"));
		// The loaded data also contains the reader's own style rules, such as bold introductions
		// and a width of 99%.
		assertTrue(loaded.data.contains(".introduction {font-weight:bold;}"));
		assertTrue(loaded.data.contains("width: 99%;"));
		assertFalse(loaded.data.contains("Menu"));
		// The progress bar is hidden once the page has loaded.
		assertEquals(View.GONE, reader.findViewById(R.id.progressBar_loadnews).getVisibility());

		// Share sends a chooser wrapping a mail whose subject is the story title and whose text is
		// two newlines, the page URL, two newlines, then the feed description.
		reader.onShareNewsClickHandler(null);
		Intent mail = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Big story", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\n" + page + "\n\nWhat happened"));
	}

	@Test
	public void aStoryWithoutItsEndMarkerRunsToTheEndOfThePage() {
		// Without the end marker, extraction keeps everything from the story body to the end of
		// the page, while the nav block before it is still dropped.
		String page = server.put("/story-1.html", "<html><body><div id=\"nav\">Menu</div>"
				+ "<div class=\"story-body\"><p>Body text</p></div></body></html>");
		BBCNewsReaderActivity reader = openStory(page);
		WebView web = (WebView) reader.findViewById(R.id.webView_text);
		AppTestSupport.waitFor("page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String data = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(data.contains("<div class=\"story-body\"><p>Body text</p></div></body></html>"));
		assertFalse(data.contains("Menu"));
		// The older page layout without the spacer after its story text does the same.
		assertTrue(reader.replaceCSS("<div>Menu</div><div id=\"storytext\"><p>Old text</p></div>")
				.contains("<body><div id=\"storytext\"><p>Old text</p></div></body>"));
	}

	@Test
	public void aPageThatFailsToLoadLeavesTheReaderEmpty() throws Exception {
		// The server is stopped before the story opens, so its URL refuses connections; the reader
		// then hides its progress bar and never loads any data into the WebView.
		AppTestSupport.LocalServer gone = new AppTestSupport.LocalServer();
		String page = gone.url("/story.html");
		gone.stop();
		BBCNewsReaderActivity reader = openStory(page);
		AppTestSupport.waitFor("load ended",
				() -> reader.findViewById(R.id.progressBar_loadnews).getVisibility() == View.GONE);
		assertNull(shadowOf((WebView) reader.findViewById(R.id.webView_text)).getLastLoadDataWithBaseURL());
	}
}

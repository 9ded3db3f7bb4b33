/*
 * These Robolectric tests drive the main activity's category list by clicking its radio buttons,
 * search bar and star icons, then read the result back through the list's ExpandableListAdapter.
 * Each test starts from a reset app and a freshly started activity. Two tests finish that activity
 * and build a new one to check what survives a restart: the remembered category in default
 * SharedPreferences, and the favourites stored through FavoriteCategoryDatabaseHelper. Favourites
 * reach the database some time after the click, so those checks poll with waitFor instead of
 * asserting at once.
 */
package com.melvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.category.PodcastCategory;
import msa.apps.podcastplayer.category.PodcastCategoryManager;
import msa.apps.podcastplayer.category.PodcastCategorySAXParser;
import msa.apps.podcastplayer.category.PodcastSection;
import msa.apps.podcastplayer.category.PodcastSource;
import msa.apps.podcastplayer.database.FavoriteCategoryDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The category list, its search and the favourite sources. */
@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {

	/**
	 * The activity under test. The favourites test replaces it after a restart, so adapter() and
	 * starOf() then read the new instance.
	 */
	private MelvoTiaActivity main;

	@Before
	public void setUp() throws Exception {
		// The reset runs before the activity starts, so every test begins from the state resetApp
		// leaves rather than from what an earlier test stored.
		AppTestSupport.resetApp();
		main = AppTestSupport.startMain(false);
	}

	/**
	 * The adapter is looked up again on every call because clicking a category or searching can
	 * change what the list shows; a reference kept from an earlier step could report stale groups.
	 */
	private ExpandableListAdapter adapter() {
		return AppTestSupport.categoryList(main).getExpandableListAdapter();
	}

	/**
	 * The cast assumes every group in this list is a PodcastSection and throws ClassCastException
	 * otherwise.
	 */
	private String groupTitle(int group) {
		return ((PodcastSection) adapter().getGroup(group)).getSectionTitle();
	}

	@Test
	public void listsTheChosenCategoryAndRemembersIt() {
		// The default start shows two sections, with the first source of the first section checked
		// by title.
		assertEquals(2, adapter().getGroupCount());
		assertEquals("News & Current Affairs", groupTitle(0));
		assertEquals("Global News Podcast", AppTestSupport.source(main, 0, 0).getTitle());

		main.findViewById(R.id.radioButton_live_stream).performClick();
		assertEquals("National", groupTitle(0));
		assertEquals("London", AppTestSupport.source(main, 0, 0).getCity());
		main.findViewById(R.id.radioButton_news).performClick();
		assertEquals("Top Stories", groupTitle(0));
		// The -1 default means a missing key fails the assertion instead of matching by accident;
		// 3 is the value stored once the news button has been chosen.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(main).getInt("show_category", -1));

		// The next start opens on the remembered category.
		main.finish();
		// buildActivity(...).setup() creates, starts and resumes a new instance, which must open
		// on the category saved above rather than the default.
		MelvoTiaActivity again = Robolectric.buildActivity(MelvoTiaActivity.class).setup().get();
		assertEquals("Top Stories", ((PodcastSection) AppTestSupport.categoryList(again)
				.getExpandableListAdapter().getGroup(0)).getSectionTitle());
	}

	/**
	 * The visibility check fails early if the open button stops showing the search bar, before any
	 * text is typed or searched.
	 */
	private void search(String text) {
		main.findViewById(R.id.btn_search_open).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout_searchbar).getVisibility());
		((EditText) main.findViewById(R.id.searchText)).setText(text);
		main.findViewById(R.id.btn_search).performClick();
	}

	@Test
	public void searchHitsReplaceTheListAndCancelRestoresIt() {
		// "desert" matches exactly one source, so the list collapses to a single results group
		// with one child.
		search("desert");
		assertEquals(1, adapter().getGroupCount());
		assertEquals("Search results", groupTitle(0));
		assertEquals(1, adapter().getChildrenCount(0));
		assertEquals("Desert Island Discs", AppTestSupport.source(main, 0, 0).getTitle());

		// Cancelling hides the bar and brings back the same two sections that were shown before
		// the search.
		main.findViewById(R.id.btn_cancel_search).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.linearLayout_searchbar).getVisibility());
		assertEquals(2, adapter().getGroupCount());
		assertEquals("News & Current Affairs", groupTitle(0));
	}

	@Test
	public void emptySearchKeepsTheList() {
		// Empty text neither replaces the list nor raises the not-found dialog; assertNull holds
		// only because no dialog has been shown earlier in this test.
		search("");
		assertEquals(2, adapter().getGroupCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void searchMissOffersAnEmailRequest() {
		search("zzzz");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Search Not Found", shadowOf(dialog).getTitle().toString());
		assertEquals(2, adapter().getGroupCount());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted by the button's click handler run before the
		// started activity is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the mail intent in EXTRA_INTENT: one recipient, a fixed subject, and
		// a body that begins with two newlines followed by the missed search text.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Add new show", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\nzzzz is not found"));
	}

	@Test
	public void aMissingCategoryFileKeepsTheListAndACategoryReadsBackWhatItWrites() throws Exception {
		// A file name that does not exist still gives the two sections and a searchable list,
		// while a bare PodcastCategory has nothing to find.
		PodcastCategoryManager manager = new PodcastCategoryManager(main, "missing.xml");
		manager.loadPodcastCategory();
		assertEquals(2, manager.getSectionCount());
		assertEquals(1, manager.searchPodcastTitle("desert").size());
		assertTrue(new PodcastCategory().searchPodcastTitle("desert").isEmpty());

		// The values include &, <, >, quotes, an apostrophe and a URL query with &, so any
		// character that toXMLString left unescaped would make the SAX parse fail or change the
		// text read back.
		PodcastSection section = new PodcastSection();
		section.setSectionTitle("Q&A");
		section.AddItem(new PodcastSource("{news=x}", "R&D <FM>", "Tom & Jerry's \"Live\"", "tj",
				"http://127.0.0.1/feed?a=1&b=2"));
		PodcastCategory category = new PodcastCategory();
		category.AddSection(section);
		PodcastCategorySAXParser handler = new PodcastCategorySAXParser();
		SAXParserFactory.newInstance().newSAXParser()
				.parse(new ByteArrayInputStream(category.toXMLString().getBytes(StandardCharsets.UTF_8)), handler);
		assertEquals("Q&A", handler.getPodcastCategory().getSectionAtIndex(0).getSectionTitle());
		PodcastSource read = handler.getPodcastCategory().getPodcastSourceItem(0, 0);
		assertEquals("Tom & Jerry's \"Live\"", read.getTitle());
		assertEquals("R&D <FM>", read.getNetwork());
		assertEquals("http://127.0.0.1/feed?a=1&b=2", read.getXmlUrl());
	}

	private ImageView starOf(int group, int child) {
		// A null convertView makes the adapter inflate a fresh row; clicking that row's star acts
		// on the given child even though the row is never attached to the list.
		View row = adapter().getChildView(group, child, false, null, AppTestSupport.categoryList(main));
		return (ImageView) row.findViewById(R.id.imageView_category_star);
	}

	@Test
	public void starredSourcesAreGroupedByTypeAndSurviveARestart() {
		starOf(1, 0).performClick(); // In Our Time
		main.findViewById(R.id.radioButton_live_stream).performClick();
		starOf(0, 0).performClick(); // the first station
		// This polls until both starred sources, one from each category, are stored, because the
		// count is not yet 2 right after the clicks.
		AppTestSupport.waitFor("favourites stored",
				() -> FavoriteCategoryDatabaseHelper.INSTANCE.getAllPodsourceItems().size() == 2);

		main.finish();
		// The new activity reads favourites back from the database, so the groups below come from
		// storage and not from the old activity's memory.
		main = Robolectric.buildActivity(MelvoTiaActivity.class).setup().get();
		main.findViewById(R.id.radioButton_show_category_favorite).performClick();
		// The favourites view groups sources by type in the order Pod, Radio, News; News stays
		// empty here because nothing from the news category was starred.
		assertEquals("Pod", groupTitle(0));
		assertEquals("Radio", groupTitle(1));
		assertEquals("News", groupTitle(2));
		PodcastSource pod = AppTestSupport.source(main, 0, 0);
		assertEquals("In Our Time", pod.getTitle());
		assertEquals("http://podcasts.files.bbci.co.uk/b006qykl.rss", pod.getXmlUrl());
		assertEquals("BBC Radio 4", AppTestSupport.source(main, 1, 0).getTitle());
		assertEquals(0, adapter().getChildrenCount(2));

		// The star on a favourite takes it out again, and the database with it.
		starOf(0, 0).performClick();
		// The row leaves the list at once, while the database delete is only awaited afterwards.
		assertEquals(0, adapter().getChildrenCount(0));
		AppTestSupport.waitFor("favourite deleted",
				() -> FavoriteCategoryDatabaseHelper.INSTANCE.getAllPodsourceItems().size() == 1);
		// The single remaining row must be the station, which shows the delete removed the right
		// source.
		assertFalse(FavoriteCategoryDatabaseHelper.INSTANCE.getAllPodsourceItems().get(0).getTitle()
				.equals("In Our Time"));
	}
}

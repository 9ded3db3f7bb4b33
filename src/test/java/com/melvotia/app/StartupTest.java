/*
 * Robolectric tests of the first-launch device choice, run through AppTestSupport.startMain with
 * true for tablet or false for phone. The choice is stored in default preferences together with a
 * column mode, "2" for tablet and "1" for phone. The layout must follow it: on a tablet the
 * category list sits in view_list and an opened source in view_detail, while on a phone the list
 * sits in view_area. A second StartupPage launch must finish at once and forward to the main
 * screen.
 */
package com.melvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import msa.apps.podcastplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first launch asks phone or tablet, and later launches go straight to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
	}

	@Test
	public void tabletChoiceIsStoredAndSkipsThePickerNextTime() throws Exception {
		MelvoTiaActivity main = AppTestSupport.startMain(true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("tablet", prefs.getString("deviceType", ""));
		assertEquals("2", prefs.getString("uiColumnMode", ""));
		// Tablet: the category list stands in the list pane beside the detail pane.
		ExpandableListView list = AppTestSupport.categoryList(main);
		assertTrue(AppTestSupport.isInside(list, main.findViewById(R.id.view_list)));
		// A tapped source opens in the detail pane, beside the list.
		AppTestSupport.LocalServer server = new AppTestSupport.LocalServer();
		AppTestSupport.source(main, 0, 0).setXmlUrl(server.url("/feed.xml"));
		AppTestSupport.tapSource(main, 0, 0);
		// feed.xml is never put on the server, so this waits only for loading to end, not for
		// episodes.
		AppTestSupport.waitFor("feed fetched", () -> main.findViewById(R.id.progressBar_load_list).getVisibility() == android.view.View.GONE);
		server.stop();
		// The opened list must sit in the detail pane, with the category list still in its own
		// pane.
		assertTrue(AppTestSupport.isInside(main.findViewById(R.id.list_podcast), main.findViewById(R.id.view_detail)));
		assertTrue(AppTestSupport.isInside(list, main.findViewById(R.id.view_list)));

		// With deviceType already stored, StartupPage must finish at once and start
		// MelvoTiaActivity.
		StartupPage again = Robolectric.buildActivity(StartupPage.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(MelvoTiaActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void phoneChoiceGivesOnePane() throws Exception {
		MelvoTiaActivity main = AppTestSupport.startMain(false);
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("uiColumnMode", ""));
		assertTrue(AppTestSupport.isInside(AppTestSupport.categoryList(main), main.findViewById(R.id.view_area)));
	}
}

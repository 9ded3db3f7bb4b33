/*
 * Starts the app as a JUnit method in phone mode and prints the app name and version, then each
 * category section in brackets with its sources indented as "title - network". It asserts nothing;
 * it only fails when startup throws.
 */
package com.melvotia.app;

import android.widget.ExpandableListAdapter;

import msa.apps.podcastplayer.category.PodcastSection;
import msa.apps.podcastplayer.category.PodcastSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric: launches the manifest's launcher activity, picks
 * phone, lands on the main screen and prints what it shows. A run, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		AppTestSupport.resetApp();
		MelvoTiaActivity main = AppTestSupport.startMain(false);
		// Groups are PodcastSection and children are PodcastSource, as the casts below expect.
		ExpandableListAdapter adapter = AppTestSupport.categoryList(main).getExpandableListAdapter();
		System.out.println(main.getAppName() + " " + main.getAboutVersion());
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			System.out.println("[" + ((PodcastSection) adapter.getGroup(g)).getSectionTitle() + "]");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				PodcastSource source = (PodcastSource) adapter.getChild(g, c);
				System.out.println("  " + source.getTitle() + " - " + source.getNetwork());
			}
		}
	}
}

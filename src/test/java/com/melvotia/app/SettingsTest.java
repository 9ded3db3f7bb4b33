/*
 * Robolectric test of the settings screen: the main screen's settings button starts it, and
 * BBCAPPSettings is built from that very intent. The default summaries are checked, then two
 * values are changed and their summaries must follow. Pausing the screen must finish it, and a new
 * main screen must carry the values into AppSettingHelper when it resumes.
 */
package com.melvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.helper.AppSettingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen, its summaries and the app reading the settings on resume. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
	}

	@Test
	public void summariesFollowTheSettingsAndTheAppReadsThemOnResume() throws Exception {
		MelvoTiaActivity main = AppTestSupport.startMain(false);
		main.findViewById(R.id.button_settings_left).performClick();
		// Built from the intent the main screen started, so the settings activity gets the same
		// launch data.
		ActivityController<BBCAPPSettings> controller = Robolectric.buildActivity(BBCAPPSettings.class,
				shadowOf(main).getNextStartedActivity()).setup();
		BBCAPPSettings settings = controller.get();

		assertEquals("Show episode descriptions: Off", settings.findPreference("showdiscription").getSummary());
		assertEquals("Refresh lists online: On", settings.findPreference("refreshonline").getSummary());
		assertEquals("Keep playing in the background: On", settings.findPreference("backgroundplay").getSummary());
		assertEquals("Confirm exit while playing: On", settings.findPreference("confirmExit").getSummary());
		assertEquals("Column mode: Phone (one column)", settings.findPreference("uiColumnMode").getSummary());
		// The timeout is stored in milliseconds and shown in words: "30000" below must read "30
		// seconds" and come back from getTimeout as 30000.
		assertEquals("Network timeout: 5 minutes", settings.findPreference("nwTimeout").getSummary());
		assertEquals("Version 1.0", settings.findPreference("appversion").getSummary());
		Intent review = settings.findPreference("reviewme").getIntent();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals("market://details?id=com.melvotia.app", review.getDataString());

		((CheckBoxPreference) settings.findPreference("showdiscription")).setChecked(true);
		((ListPreference) settings.findPreference("nwTimeout")).setValue("30000");
		assertEquals("Show episode descriptions: On", settings.findPreference("showdiscription").getSummary());
		assertEquals("Network timeout: 30 seconds", settings.findPreference("nwTimeout").getSummary());

		// Leaving the screen closes it, and the main screen picks the settings up again.
		controller.pause();
		assertTrue(settings.isFinishing());
		// A new main screen taken through pause and resume re-reads the settings that
		// AppSettingHelper returns.
		Robolectric.buildActivity(MelvoTiaActivity.class).setup().pause().resume();
		assertTrue(AppSettingHelper.isShowDiscription());
		assertEquals(30000, AppSettingHelper.getTimeout());
	}
}

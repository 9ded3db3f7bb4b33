/*
 * These tests check the options menu, the ad and licence layouts, back navigation, playback pauses
 * for headset unplug and phone calls, and the review prompt. Each test starts its own activity
 * after a reset, and several finish it and build another to see what was stored. The local server
 * only supplies a live-stream URL. Dialog buttons are followed by idling the main looper so their
 * posted handlers run before the assertions.
 */
package com.melvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.ads.AdView;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.app.BackgroundService;
import msa.apps.podcastplayer.audio.AudioPlayer;
import msa.apps.podcastplayer.helper.AppSettingHelper;
import msa.apps.podcastplayer.helper.ViewType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Menu and navigation, ads and licence, interruptions and the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private AppTestSupport.LocalServer server;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = new AppTestSupport.LocalServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The menu is built as the framework would build it, with create followed by prepare, because
	 * prepare is where item visibility follows the licence state.
	 */
	private static RoboMenu menu(MelvoTiaActivity main) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void withoutALicenceTheAdShowsAndAPurchaseRequestStaysUnpaid() throws Exception {
		MelvoTiaActivity main = AppTestSupport.startMain(false);
		AdView ad = (AdView) main.findViewById(R.id.adView);
		assertEquals("Ad", ad.getText().toString());
		RoboMenu menu = menu(main);
		// Without a licence there are five items, in this order, the last of which is Remove Ad.
		String[] titles = { "Quit", "Listening", "Downloads", "Settings", "Remove Ad" };
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
		}

		// The purchase request leaves everything unpaid: no licence, no stored preference, and the
		// ad still visible.
		shadowOf(main).clickMenuItem(5);
		assertFalse(main.hasLicense());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("no_ad_license", false));
		assertEquals(View.VISIBLE, ad.getVisibility());

		// Menu item 0 finishes the activity.
		shadowOf(main).clickMenuItem(0);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aStoredLicenceSelectsTheNoAdLayout() throws Exception {
		MelvoTiaActivity main = AppTestSupport.startMain(false);
		// A purchase that the billing service reports is stored and hides the ad.
		main.onPurchaseStateChanged("no_ad_license", msa.apps.billing.model.Transaction.PurchaseState.PURCHASED);
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
		main.finish();

		MelvoTiaActivity again = Robolectric.buildActivity(MelvoTiaActivity.class).setup().get();
		assertNull(again.findViewById(R.id.adView));
		assertTrue(AppTestSupport.isInside(AppTestSupport.categoryList(again), again.findViewById(R.id.view_area)));
		MenuItem removeAd = menu(again).findItem(5);
		// With the licence stored, prepare hides the Remove Ad item.
		assertFalse(removeAd.isVisible());
	}

	@Test
	public void backPopsAViewAndTwiceAtTheTopExits() throws Exception {
		MelvoTiaActivity main = AppTestSupport.startMain(false);
		// Opening Downloads sets the view type, and back returns to the category list.
		shadowOf(main).clickMenuItem(2);
		AppTestSupport.waitFor("downloads", () -> main.findViewById(R.id.list_download) != null);
		assertEquals(ViewType.VIEW_DOWNLOADS, AppSettingHelper.getViewType());

		main.onBackPressed();
		AppTestSupport.waitFor("category list", () -> AppTestSupport.categoryList(main) != null);
		assertNull(main.findViewById(R.id.list_download));
		main.onBackPressed();
		// At the top level the first back only shows a toast, and the second finishes the
		// activity.
		assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void unplugAndCallsPausePlaybackAndExitWhilePlayingAsksFirst() throws Exception {
		MelvoTiaActivity main = AppTestSupport.startMain(false);
		// Starting the main activity asks for BackgroundService, but Robolectric only records that
		// request, so the test creates and starts the service itself from the recorded intent.
		Intent service = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);

		main.findViewById(R.id.radioButton_live_stream).performClick();
		AppTestSupport.source(main, 0, 0).setXmlUrl(server.put("/live", "stream"));
		AppTestSupport.tapSource(main, 0, 0);
		TextView state = (TextView) main.findViewById(R.id.now_playing_label_radio);
		AppTestSupport.waitFor("playing", () -> state.getText().toString().equals("Now Playing"));

		// A plug with state 1 followed by an unplug with state 0 is sent; only the unplug pauses
		// playback and shows the toast.
		main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		AppTestSupport.waitFor("unplug pause", () -> state.getText().toString().equals("Paused"));
		assertEquals("Headset disconnected!", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.imageView_live_stream_play).performClick();
		AppTestSupport.waitFor("resumed", () -> AudioPlayer.getAudioPlayer().isPlaying());
		TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses playback, and a return to idle resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		AppTestSupport.waitFor("call pause", () -> state.getText().toString().equals("Paused"));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		AppTestSupport.waitFor("call end", () -> AudioPlayer.getAudioPlayer().isPlaying());

		main.onBackPressed();
		AppTestSupport.waitFor("category list", () -> AppTestSupport.categoryList(main) != null);
		// While audio plays, the second back at the top opens an exit confirmation instead of
		// finishing, and only the positive button finishes.
		main.onBackPressed();
		main.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm Exit", shadowOf(confirm).getTitle().toString());
		assertFalse(main.isFinishing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void theReviewPromptComesOnTheTenthCountedRun() throws Exception {
		MelvoTiaActivity main = AppTestSupport.startMain(false);
		// With runCount stored as 9, the next start raises it to 10 without a prompt; the start
		// after that shows the review dialog.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("runCount", 9).commit();
		main.finish();
		main = Robolectric.buildActivity(MelvoTiaActivity.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(main).getInt("runCount", 0));
		main.finish();

		main = Robolectric.buildActivity(MelvoTiaActivity.class).setup().get();
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Write a review", shadowOf(review).getTitle().toString());
		review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Accepting opens a view intent for the app's store page, and runCount is then stored as
		// 100.
		assertEquals("market://details?id=com.melvotia.app", market.getDataString());
		assertEquals(100, PreferenceManager.getDefaultSharedPreferences(main).getInt("runCount", 0));
	}
}

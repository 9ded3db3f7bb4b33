/*
 * Counts app runs and, once the count reaches ten, asks the user to review the app, opening the
 * given market URL if they agree. The count lives in AppSettingHelper for the current process and
 * is also written to the "runCount" preference so the next retrieveSettings sees it. Each
 * constructor call makes one check, and any exception from it is only logged.
 */
package msa.apps.podcastplayer.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

public class ReviewMeHelper {
	private Context context;
	private String appName, marketUrl;

	public ReviewMeHelper(Context context, String appName, String marketUrl) {
		this.context = context;
		this.marketUrl = marketUrl;
		this.appName = appName;
		try {
			checkReviewState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nothing happens without a market URL. Counts below 10 are incremented, so 9 becomes 10 and
	 * the next call shows the dialog. At exactly 10 the dialog appears on every call until a
	 * button sets another value, and counts above 10 do nothing.
	 */
	private void checkReviewState() {
		if (marketUrl == null || marketUrl.length() == 0)
			return;
		int count = AppSettingHelper.getRunCount();
		Log.d("checkReviewState", "count: " + Integer.toString(count));
		if (count < 10) {
			// increase run count
			AppSettingHelper.setRunCount(count + 1);
			updateCount(count + 1);
		} else if (count == 10) {
			// display the dialog to ask for review
			popReviewMeDialog();
		}
	}

	private void popReviewMeDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Write a review");
		alertDialog.setMessage("Thanks for using " + appName
				+ "!\n" + "Do you want to write a review for this App?");
		alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// update count so dialog is no longer shown
					AppSettingHelper.setRunCount(100);
					updateCount(100);

					Intent reviewIntent = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse(marketUrl));
					reviewIntent
							.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
									| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					context.startActivity(reviewIntent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		alertDialog.setButton2("Later", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// update count to pop up the dialog again later
				AppSettingHelper.setRunCount(-100);
				updateCount(-30);
			}
		});

		alertDialog.show();
	}

	private void updateCount(int count) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("runCount", count);
		// commit writes synchronously, so the value is stored before the method returns.
		editor.commit();

	}
}

/*
 * Builds a plain-text email from a subject, an optional link, an optional description and an
 * optional store URL, then lets the user pick a mail app through a chooser; all of this runs
 * inside the constructor.
 */
package msa.apps.podcastplayer.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SharePlaylistItemHelper {
	private Context context;
	private String title, description, guid;
	private String appName, appVersion, marketUrl;
	private String emailaddress;

	public SharePlaylistItemHelper(Context context, String title,
			String description, String appName, String appVersion, String guid,
			String marketUrl, String _emailaddress) {
		this.context = context;
		this.title = title;
		this.appName = appName;
		this.appVersion = appVersion;
		this.guid = guid;
		this.marketUrl = marketUrl;
		this.description = description;
		emailaddress = _emailaddress;
		doShare();
	}

	private void doShare() {
		try {
			StringBuilder stringBuilder = new StringBuilder();
			// Body layout example, with guid "g", description "d", app "X" "1.0" and no URL:
			// "\n\ng\n\nd\n\n----\nSent from X 1.0". A null appName or appVersion is appended as
			// the text "null".
			if (guid != null) {
				stringBuilder.append("\n\n").append(guid);
			}
			if (description != null) {
				stringBuilder.append("\n\n").append(description);
			}

			stringBuilder.append("\n\n----\n");
			stringBuilder.append("Sent from ").append(appName).append(" ")
					.append(appVersion);
			if (marketUrl != null) {
				stringBuilder.append("\n").append(marketUrl);
			}

			Intent Email = new Intent(Intent.ACTION_SEND);
			Email.setType("text/plain");
			// With no address, the extra is an empty string rather than a one-element array.
			if (emailaddress == null)
				Email.putExtra(Intent.EXTRA_EMAIL, "");
			else
				Email.putExtra(Intent.EXTRA_EMAIL,
						new String[] { emailaddress });
			
			Email.putExtra(Intent.EXTRA_SUBJECT, title);
			Email.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
			try {
				// the user can choose the email client
				context.startActivity(Intent.createChooser(Email,
						"Send mail..."));

			} catch (ActivityNotFoundException ex) {
				// If no app can handle the send, only a debug log line is written and the user
				// sees no message.
				Log.d("SharePlaylistItemHelper",
						"There are no email clients installed.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}

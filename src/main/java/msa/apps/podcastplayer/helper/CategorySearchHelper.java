/*
 * Searches a podcast category for titles that match a text and shows the matches in an expandable
 * list adapter. The search runs as soon as an instance is constructed. On a hit, the adapter's
 * data is replaced by a new one-section category. On a miss or any exception, the user sees either
 * a dialog offering to email a request for the show, built through SharePlaylistItemHelper, or a
 * long toast, depending on IsRealSearch.
 */
package msa.apps.podcastplayer.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.adapter.CategoryExpandableListAdapter;
import msa.apps.podcastplayer.category.PodcastCategory;
import msa.apps.podcastplayer.category.PodcastSection;
import msa.apps.podcastplayer.category.PodcastSource;

public class CategorySearchHelper {
	private Context context;
	private String searchString;
	private String appName, appVersion;
	private static final String emailaddress = "requests@podcastapp.example";

	public CategorySearchHelper(Context context,
			CategoryExpandableListAdapter adapter, PodcastCategory Categories,
			String SearchText, String appName, String appVersion,
			boolean IsRealSearch) {
		this.context = context;
		this.searchString = SearchText;
		this.appName = appName;
		this.appVersion = appVersion;
		doSearch(adapter, SearchText, Categories, IsRealSearch);
	}

	/**
	 * Same as the other constructor with IsRealSearch set to true, so a miss always ends in the
	 * request dialog.
	 */
	public CategorySearchHelper(Context context,
			CategoryExpandableListAdapter adapter, PodcastCategory Categories,
			String SearchText, String appName, String appVersion) {
		this.context = context;
		this.searchString = SearchText;
		this.appName = appName;
		this.appVersion = appVersion;
		doSearch(adapter, SearchText, Categories, true);
	}

	private void doSearch(CategoryExpandableListAdapter adapter,
			String SearchText, PodcastCategory Categories,
			boolean IsRealSearch) {
		try {

			// A null or empty text returns without touching the adapter and without showing any
			// not-found message.
			if (SearchText == null || SearchText.length() == 0)
				return;
			ArrayList<PodcastSource> searchresult = Categories
					.searchPodcastTitle(SearchText);
			// A null result and an empty list are both treated as a miss.
			if (searchresult != null && searchresult.size() > 0) {
				// The matches are wrapped in a fresh category holding a single "Search results"
				// section, which replaces whatever the adapter showed; notifyDataSetChanged makes
				// the list redraw.
				PodcastCategory theCategory = new PodcastCategory();
				PodcastSection theSection = new PodcastSection();
				theSection.setSectionTitle("Search results");
				theSection.AddItem(searchresult);
				theCategory.AddSection(theSection);
				adapter.SetPodcastCategory(theCategory);
				adapter.notifyDataSetChanged();
			} else {
				if (IsRealSearch)
					displaySearchNotFoundDialog();
				else
					Toast.makeText(context, "Search Not Found",
							Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			// Any exception, including one from a null Categories or adapter, reaches the user the
			// same way as an empty result.
			ex.printStackTrace();
			if (IsRealSearch)
				displaySearchNotFoundDialog();
			else
				Toast.makeText(context, "Search Not Found", Toast.LENGTH_LONG)
						.show();
		}
	}

	private void displaySearchNotFoundDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Search Not Found");
		alertDialog
				.setMessage(searchString
						+ " is not found. Do you want to request developer to add this show?.");
		alertDialog.setIcon(R.drawable.search_blue_48_metro);
		alertDialog.setButton("Send Request To Developer",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String EmailTitle = "Add new show";
						String EmailBody = searchString + " is not found";
						// Passes a null guid and a null market URL, so the mail body holds only
						// the not-found text and the sent-from footer.
						new SharePlaylistItemHelper(
								context, EmailTitle, EmailBody, appName,
								appVersion, null, null, emailaddress);
					}
				});

		// Close adds no action of its own; the dialog dismisses itself when either button is
		// pressed.
		alertDialog.setButton2("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}
}

/*
 * Shows a list of news items and opens a chosen item in a reader screen. After the layout is
 * inflated, onActivityCreated sets up the host's playlist manager and a scrollable text view, then
 * loads the list through the inherited startLoadPlaylistTask. Row buttons are dispatched by view
 * id to the star, share or open-full-text handlers. Opening an item marks it read, saves it, and
 * starts the host activity's news reader class, passing the story and app details as intent
 * extras. The list (podcastlist) and the paused flag come from the base class.
 */
package msa.apps.podcastplayer.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.helper.AppSettingHelper;
import msa.apps.podcastplayer.helper.ViewType;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItemManager.LoadPlaylistMethod;

/**
 * A fragment representing a list of RSS feed news.
 */
public class NewsFragment extends RSSListBaseFragment {

	final public static String TAG = NewsFragment.class.getName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.news_list, container, false);

		// In dual pane the back and now-playing buttons are hidden, since the fragment shares the
		// screen with other content.
		if (AppSettingHelper.isDualPane()) {
			ImageButton btnNavBack = (ImageButton) v
					.findViewById(R.id.nav_back_button);
			btnNavBack.setVisibility(View.GONE);

			ImageButton btnNowPlay = (ImageButton) v
					.findViewById(R.id.button_now_playing);
			btnNowPlay.setVisibility(View.GONE);

		}

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				

		initNewsListActivity();

		// Returning after a pause reloads only from the database; clearing the flag makes the next
		// creation do a full load again.
		if (paused) {
			paused = false;
			onNewsCategoryItemClick(LoadPlaylistMethod.LOAD_DATABASE);

		} else {
			onNewsCategoryItemClick(LoadPlaylistMethod.LOAD_ALL);
		}

	}	
	
	@Override
	public void load() {
		// Uses the load method stored in the app settings rather than a fixed one.
		onNewsCategoryItemClick(AppSettingHelper.getLoadPlaylistMethod());
	}	

	/** set the title and load the news list */
	protected boolean onNewsCategoryItemClick(LoadPlaylistMethod loadMethod) {

		// Any exception from setting the title or loading is printed and swallowed, so the method
		// returns true even when loading fails.
		try {
			setTitle();

			loadPodcastList(loadMethod);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return true;

	}

	protected void initNewsListActivity() {
		getAbstractPodcastPlayerActivity().intiPlaylistItemManager();
		TextView tv = (TextView) findViewById(R.id.text_rss);

		// make the text scrollable
		tv.setMovementMethod(new ScrollingMovementMethod());
	}

	protected void loadPodcastList(LoadPlaylistMethod loadMethod) {

		startLoadPlaylistTask(loadMethod);

	}

	/** Handler for the open full text button */
	public void onOpenFullTextClickHandler(View view) {

		// The button's tag must hold the row's Integer position, or the cast and unboxing throw.
		int position = (Integer) view.getTag();

		if (podcastlist == null || podcastlist.isEmpty()) {
			return;
		}

		PodcastPlaylistItem item = podcastlist.get(position);

		// mark this news story as read
		item.setRead(true);
		// The read flag is saved before the launch, so it persists even if starting the reader
		// fails.
		getPodcastPlaylistItemManager().updateDatabase(item);
		// launch a new activity to display the news story
		try {
			AbstractPodcastPlayerActivity activity = getAbstractPodcastPlayerActivity();

			// create a new intent
			Intent intent = new Intent(getActivity()
					.getApplicationContext(), activity.getNewsReaderAcitivityClass());

			// pass the news story url to the new intent
			intent.putExtra("url", item.getGUID());

			// pass the news story title to the new intent
			intent.putExtra("title", item.getTitle());

			// pass the news story description to the new intent
			intent.putExtra("description", item.getDescription());

			// These keys must match the names NewsReaderActivity reads from its extras; it uses
			// hasNoAdLicense to pick the ad-free layout.
			intent.putExtra("hasNoAdLicense", activity.hasLicense());
			intent.putExtra("appName", activity.getAppName());
			intent.putExtra("appVersion", activity.getAboutVersion());
			intent.putExtra("appMarketUrl", activity.getMarketUrl());

			// view the news story
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void initRSSPlayListActivity() {
		// Does the same setup as initNewsListActivity: the playlist manager is prepared and the
		// text is made scrollable.
		getAbstractPodcastPlayerActivity().intiPlaylistItemManager();
		TextView tv = (TextView) findViewById(R.id.text_rss);

		// make the text scrollable
		tv.setMovementMethod(new ScrollingMovementMethod());
	}

	@Override
	protected View.OnClickListener getItemButtonClickListener() {
		View.OnClickListener onListViewItemButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The button with the download id opens the full story in this fragment rather
				// than downloading.
				int buttonId = view.getId();

				if (buttonId == R.id.imageView_star) {
					onItemStarClick(view);
				} else if (buttonId == R.id.imageView_item_share) {
					onShareClickHandler(view);
				} else if (buttonId == R.id.imageView_item_download) {
					onOpenFullTextClickHandler(view);
				}

			}
		};

		return onListViewItemButtonClickListener;
	}


	@Override
	protected ListView getListView() {
		return (ListView) findViewById(R.id.list_news);
	}

	@Override
	public void setViewType() {
		// Stores the news view as the current view type in the app settings.
		AppSettingHelper.setViewType(ViewType.VIEW_NEWS);
	}

	@Override
	public ViewType getViewType() {
		return ViewType.VIEW_NEWS;
	}
	


}

/*
 * Concrete podcast list screen on top of PodBaseFragment: it loads the playlist with the method
 * chosen in settings, plays a row on click when click-to-play is enabled, and routes each row's
 * buttons by view id. A download request copies the row into a DownloadlistItem, tags it with the
 * current podcast source and today's date, and registers it with DownloadListManager in memory and
 * in the database.
 */
package msa.apps.podcastplayer.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.adapter.PodcastListAdapter;
import msa.apps.podcastplayer.downloadlist.DownloadListManager;
import msa.apps.podcastplayer.downloadlist.DownloadlistItem;
import msa.apps.podcastplayer.helper.AppSettingHelper;
import msa.apps.podcastplayer.helper.ViewType;

public class PodFragment extends PodBaseFragment {

	public static final String TAG = PodFragment.class.getName();

	@Override
	public void onResume() {
		super.onResume();
		// Settings are reread on every resume, so a changed description toggle takes effect on
		// return; only a PodcastListAdapter is refreshed.
		AppSettingHelper.retrieveSettingsOnResume(R.xml.prefs, getContext());
		ListView podcastList = (ListView) findViewById(R.id.list_podcast);
		ListAdapter adapter = podcastList.getAdapter();
		if (adapter != null && adapter instanceof PodcastListAdapter) {
			PodcastListAdapter pla = (PodcastListAdapter) adapter;
			pla.setShowDiscription(AppSettingHelper.isShowDiscription());
			pla.notifyDataSetChanged();
		}
	}

	@Override
	public void load() {
		onPodcastCategoryItemClick(AppSettingHelper.getLoadPlaylistMethod());
	}

	@Override
	protected void initRSSPlayListActivity() {
		getAbstractPodcastPlayerActivity().intiPlaylistItemManager();
		initSeekBar();
		// Row clicks are ignored unless click-to-play is on; the row buttons still work either
		// way.
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (AppSettingHelper.isClicktoplay()) {
							playAudio(position);
						}
					}
				});
		TextView tv = (TextView) findViewById(R.id.text_rss);
		tv.setMovementMethod(new ScrollingMovementMethod());
	}

	public void onDownloadClickHandler(View view) {
		// The tag must hold an Integer row position; an empty or null list means nothing is
		// queued.
		int position = (Integer) view.getTag();
		if (podcastlist != null && !podcastlist.isEmpty()) {

			try {
				int apiVersion = getAbstractPodcastPlayerActivity()
						.getAPIVersion();
				// Below Gingerbread a warning is shown and nothing is queued; if the version check
				// itself throws, the download goes ahead.
				if (apiVersion < Build.VERSION_CODES.GINGERBREAD) {
					new AlertDialog.Builder(
							getActivity().getApplicationContext())
							.setTitle("Warning")
							.setMessage(
									"Download service is not supported by your Andorid OS version.\n"
											+ "Please upgrade your Android OS first.")
							.setPositiveButton("YES",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0,
												int arg1) {
										}
									}).show();
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			DownloadlistItem downloadItem = new DownloadlistItem(
					podcastlist.get(position));
			// The show name and the duration field carry the source title and RSS image URL, which
			// doPlayAudio reads back for the now-playing item.
			downloadItem.setShowName(AppSettingHelper.getPodSource().getTitle());
			downloadItem
					.setDuration(AppSettingHelper.getPodSource().getRSSImageUrl());

			DownloadListManager.INSTANCE.addDownloadItem(downloadItem);

			String text = downloadItem.getTitle()
					+ " is added to download list.";
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(getActivity()
					.getApplicationContext(), text, duration);
			toast.show();

			// The date is set before addToDatabase so the stored row carries it; the in-memory
			// entry added above receives it afterwards.
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;// Jan = 0, not 1
			int day = c.get(Calendar.DATE);
			downloadItem.setDownloadDate(year, month, day);
			DownloadListManager.INSTANCE.addToDatabase(downloadItem);
		}
	}

	@Override
	protected View.OnClickListener getItemButtonClickListener() {
		View.OnClickListener onListViewItemButtonClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Dispatches by the clicked button's id; clicks from any other view are ignored.
				int buttonId = view.getId();
				if (buttonId == R.id.imageView_item_play_podcast)
					onItemPlayClickHandler(view);
				else if (buttonId == R.id.imageView_star)
					onItemStarClick(view);
				else if (buttonId == R.id.imageView_item_share)
					onShareClickHandler(view);
				else if (buttonId == R.id.imageView_item_download)
					onDownloadClickHandler(view);
			}

		};
		return onListViewItemButtonClickListener;
	}

	@Override
	protected ListView getListView() {
		return (ListView) findViewById(R.id.list_podcast);
	}

	@Override
	public void setViewType() {
		AppSettingHelper.setViewType(ViewType.VIEW_PODCAST);
	}

	@Override
	public ViewType getViewType() {
		return ViewType.VIEW_PODCAST;
	}
}

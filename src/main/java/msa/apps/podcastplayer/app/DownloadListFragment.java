/*
 * Shows downloaded episodes in an expandable list, grouped by date or by show, with player
 * controls, deletion and a live download-progress display. It fills hooks of PodBaseFragment:
 * load() reads the list with the LOAD_DOWNLOAD method, getItemButtonClickListener routes each
 * item's play and delete buttons, and notifyDataSetChanged redraws the download adapter.
 * downloadProgressUpdater starts a background task that polls DownloadListManager about every 200
 * ms and asks the UI thread to redraw after each poll. The volatile updateDownloadProgress flag,
 * set when polling starts and cleared in onStop, tells that task when to wind down. The grouping
 * choice is saved under "show_download_list" and followed by a reload.
 */
package msa.apps.podcastplayer.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.adapter.DownloadExpandableListAdapter;
import msa.apps.podcastplayer.downloadlist.DownloadListManager;
import msa.apps.podcastplayer.downloadlist.DownloadlistItem;
import msa.apps.podcastplayer.downloadlist.ShowDownloadListType;
import msa.apps.podcastplayer.helper.AppSettingHelper;
import msa.apps.podcastplayer.helper.ViewType;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItemManager;

public class DownloadListFragment extends PodBaseFragment {
	public static final String TAG = DownloadListFragment.class.getName();
	/**
	 * Written on the UI thread and read by the background poll loop; volatile makes each write
	 * visible to that loop.
	 */
	private volatile boolean updateDownloadProgress = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_list, container, false);
		// now playing
		if (AppSettingHelper.isDualPane()) {
			ImageButton nowPlayingButton = (ImageButton) view.findViewById(R.id.button_now_playing);
			nowPlayingButton.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		updateDownloadProgress = false;
	}

	@Override
	public void load() {
		loadDownloadList();
	}

	@Override
	protected void initUIControlsListners() {
		// RadioButton choose type group
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_show);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int radioCheckedId) {
				if (radioCheckedId == R.id.radioButton_download_show_by_date) {
					onShowByDateClick();
				} else if (radioCheckedId == R.id.radioButton_download_show_by_show) {
					onShowByShowClick();
				}
			}
		});

		// Button refresh
		ImageButton btnRefresh = (ImageButton) findViewById(R.id.button_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefreshButtonClickHandler(v);
			}
		});

		ImageButton btnNowPlaying = (ImageButton) findViewById(R.id.button_now_playing);
		btnNowPlaying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAbstractPodcastPlayerActivity().onNowPlayingClick(v);
			}
		});

		ImageButton btnEnd = (ImageButton) findViewById(R.id.imageView_play_end);
		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPodcastPlayNowStopClick(v);
			}
		});

		ImageButton btnPlay = (ImageButton) findViewById(R.id.imageView_play);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPodcastPlayNowPlayClick(v);
			}
		});

		initSeekBar();
	}

	@Override
	protected void initRSSPlayListActivity() {
		// Audio Player controls
		displayPodcastNowPlaying(false);
		initSeekBar();

		// set list selection listener
		ExpandableListView categoryELV = (ExpandableListView) findViewById(R.id.list_download);
		// Removes the default expand and collapse arrow from each group.
		categoryELV.setGroupIndicator(null);
		categoryELV.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				DownloadlistItem playItem = null;
				try {
					playItem = (DownloadlistItem) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// With click-to-play off, a tap still returns true, so it counts as handled even
				// though nothing plays.
				if (AppSettingHelper.isClicktoplay()) {
					playAudio(playItem);
				}
				return true;
			}
		});
	}

	@Override
	protected void displayPlaylistRSSControls(boolean display) {
	}

	protected boolean loadDownloadList() {
		try {
			loadPodcastList(PodcastPlaylistItemManager.LoadPlaylistMethod.LOAD_DOWNLOAD);
			initAudioPlayerListner();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returns true even when loading threw, since the exception is only printed.
		return true;
	}

	// Delete download
	public void onDeleteClickHandler(View view) {
		// The item's tag must hold its download id as a Long, because the value is unboxed here.
		final long downloadId = (Long) view.getTag();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// setCancelable(false) means the back key cannot dismiss the dialog, so the user has to
		// choose Yes or No.
		builder.setMessage("Are you sure you want to delete this download?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// After removal, only the existing adapter is redrawn; the list is not loaded
				// again.
				DownloadListManager.INSTANCE.removeItem(downloadId);
				ExpandableListView categoryELV = (ExpandableListView) findViewById(R.id.list_download);
				ExpandableListAdapter adapter = categoryELV.getExpandableListAdapter();

				if (adapter != null && adapter instanceof DownloadExpandableListAdapter) {
					DownloadExpandableListAdapter downloadAdapter = (DownloadExpandableListAdapter) adapter;
					downloadAdapter.notifyDataSetChanged();
				}
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void updateShowDownloadListType(ShowDownloadListType showDownloadListType) {
		AppSettingHelper.setShowDownloadListType(showDownloadListType);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("show_download_list", showDownloadListType.getValue());
		// commit() writes before returning, so the reload that follows sees the new grouping.
		editor.commit();
	}

	// radio buttons handler
	public void onShowByDateClick() {
		updateShowDownloadListType(ShowDownloadListType.DLIST_BY_DATE);
		startLoadPlaylistTask(PodcastPlaylistItemManager.LoadPlaylistMethod.LOAD_DOWNLOAD);
	}

	public void onShowByShowClick() {
		updateShowDownloadListType(ShowDownloadListType.DLIST_BY_SHOW);
		startLoadPlaylistTask(PodcastPlaylistItemManager.LoadPlaylistMethod.LOAD_DOWNLOAD);
	}

	// View.OnClickListener
	@Override
	protected View.OnClickListener getItemButtonClickListener() {
		View.OnClickListener onListViewItemButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int buttonId = view.getId();

				if (buttonId == R.id.imageView_item_play) {
					onDownloadItemPlayClickHandler(view);
				} else if (buttonId == R.id.imageView_item_delete) {
					onDeleteClickHandler(view);
				}
			}
		};
		return onListViewItemButtonClickListener;
	}

	@Override
	protected ListView getListView() {
		// ExpandableListView extends ListView, so this cast succeeds for the download list.
		return (ListView) findViewById(R.id.list_download);
	}

	@Override
	protected void resetListView() {
		ExpandableListView categoryELV = (ExpandableListView) findViewById(R.id.list_download);
		if (categoryELV != null) {
			// The cast chooses setAdapter(ExpandableListAdapter), because a bare null would be
			// ambiguous between the two setAdapter overloads.
			categoryELV.setAdapter((ExpandableListAdapter) null);
		}
	}

	// view click handler
	public void onDownloadItemPlayClickHandler(View view) {
		long downloadId = (Long) view.getTag();
		// Looks up the playable item that matches the download id stored in the button's tag.
		final PodcastPlaylistItem item = DownloadListManager.INSTANCE.getDownloadItemFromDownloadId(downloadId);
		playAudio(item);
	}

	@Override
	protected void downloadProgressUpdater() {
		if (prepareDownloadProgressUpdater()) {
			// The flag is set before the task starts, so the loop's first check sees it as true.
			updateDownloadProgress = true;
			DownloadProgressUpdateAsyncTask downloadProgressUpdateTasker = new DownloadProgressUpdateAsyncTask();
			// Polls on its own thread, so loads and plays started meanwhile do not wait for it.
			downloadProgressUpdateTasker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	protected boolean prepareDownloadProgressUpdater() {
		// Refreshes the set of download ids before polling; it always returns true, so the task
		// always starts.
		DownloadListManager.INSTANCE.updateDownloadIds();
		return true;
	}

	@Override
	protected void notifyDataSetChanged() {
		try {
			ExpandableListView categoryELV = (ExpandableListView) findViewById(R.id.list_download);
			if (categoryELV != null) {
				ExpandableListAdapter adapter = categoryELV.getExpandableListAdapter();

				if (adapter != null && adapter instanceof DownloadExpandableListAdapter) {
					DownloadExpandableListAdapter downloadAdapter = (DownloadExpandableListAdapter) adapter;
					downloadAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setViewType() {
		AppSettingHelper.setViewType(ViewType.VIEW_DOWNLOADS);

	}

	@Override
	public ViewType getViewType() {
		return ViewType.VIEW_DOWNLOADS;
	}

	@Override
	public void onRefreshButtonClickHandler(View view) {
		startLoadPlaylistTask(PodcastPlaylistItemManager.LoadPlaylistMethod.LOAD_DOWNLOAD);
	}

	// Download Progress Updating
	private class DownloadProgressUpdateAsyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Extra polling rounds allowed after the stop condition first holds. Each task starts with
		 * 10, so after downloads end or the flag clears, the loop runs 10 more times, about 2
		 * seconds at 200 ms each, and the list shows the final state. The count is never reset
		 * within one task.
		 */
		private int count = 10;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean doMore = true;
			while (doMore) {
				try {
					DownloadListManager.INSTANCE.updateDownloadProgress();
					// Progress is read here on the background thread; publishProgress then makes
					// onProgressUpdate redraw the list on the UI thread.
					publishProgress();
					Thread.sleep(200);
					// Polling continues only while the fragment wants updates and a download is
					// running. For example, if onStop clears the flag while downloads continue,
					// the loop still ends once the 10 extra rounds are used.
					if (updateDownloadProgress && DownloadListManager.INSTANCE.isDownloading()) {
						doMore = true;
					} else {
						doMore = false;
					}
					if (!doMore && count > 0) {
						doMore = true;
						count--;
					}
				} catch (InterruptedException e) {
					// An interrupt ends the loop at once, without using the remaining extra
					// rounds.
					e.printStackTrace();
					break;
				}
			}

			// The result is not used; onPostExecute does nothing.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			// Runs on the UI thread, so it can touch the list view directly.
			notifyDataSetChanged();

		}
	}
}

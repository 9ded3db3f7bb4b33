/*
 * Serves as the base activity for the podcast and radio player. onCreate loads settings, picks a
 * layout by license and pane mode, sets up the headset and download-complete receivers and the
 * play-state manager, then restores the previous view or loads the category list and starts
 * BackgroundService. Navigation swaps BaseFragment subclasses into a container (view_area on
 * phones, view_list or view_detail in dual pane), adding a back-stack entry each time; the back
 * key and menu items drive that stack. Shared state such as the current view type and the
 * dual-pane flag lives in AppSettingHelper. Subclasses supply app name, version, market URL,
 * download directory, feed URL and the settings handler.
 */
package msa.apps.podcastplayer.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.audio.AudioPlayer;
import msa.apps.podcastplayer.audio.PlaystateManager;
import msa.apps.podcastplayer.category.PodcastSource;
import msa.apps.podcastplayer.downloadlist.DownloadListManager;
import msa.apps.podcastplayer.helper.AppSettingHelper;
import msa.apps.podcastplayer.helper.ReviewMeHelper;
import msa.apps.podcastplayer.helper.SharePlaylistItemHelper;
import msa.apps.podcastplayer.helper.ViewType;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItemManager;

public abstract class AbstractPodcastPlayerActivity extends
		AbstractInAppBillingActivity {
	private static final String TAG = AbstractPodcastPlayerActivity.class
			.getSimpleName();
	/**
	 * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected; MENU_NO_AD is only
	 * added when in-app billing is supported.
	 */
	private static final int MENU_CLOSE = 0;
	private static final int MENU_SETTINGS = 1;
	private static final int MENU_DOWNLOAD = 2;
	private static final int MENU_NO_PLAYING = 3;
	private static final int MENU_NO_AD = 5;
	/**
	 * Set once in onCreate; gates both the download-complete registration and its unregistration,
	 * so the two stay matched.
	 */
	private int apiVersion = 0;
	/**
	 * Two-press exit flag: set by the first back press at the top level, cleared when a back press
	 * navigates instead.
	 */
	private boolean backKeyPressed = false;

	/**
	 * Registered only on Gingerbread and later, in initDownloadManager.
	 */
	private BroadcastReceiver onComplete = new DownloadCompletedReceiver();
	private BroadcastReceiver onHeadsetConnection = new HeadsetConnectionReceiver();

	/**
	 * Created lazily by intiPlaylistItemManager.
	 */
	protected PodcastPlaylistItemManager playlistItemManager;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this precedes loadLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// SDK is a string, so it is parsed to compare against Build.VERSION_CODES.
		apiVersion = Integer.valueOf(Build.VERSION.SDK);

		// Settings are loaded before loadLayout, which reads the dual-pane flag from
		// AppSettingHelper.
		retrieveSettings(R.xml.prefs);

		boolean hasLicence = hasLicense();
		loadLayout();

		initAdView(hasLicence);
		//
		initDownloadManager();
		//
		registerReceiver(onHeadsetConnection, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG));
		//
		PlaystateManager.INSTANCE.initPlaystateManager(this
				.getApplicationContext());
		// True only when a retained marker exists and a non-category view was reloaded; otherwise
		// the category list is loaded below.
		boolean restored = restoreFromConfigurationChange();
		// on 1st run load category list
		if (!restored) {
			loadCategoryFragmentViews(AppSettingHelper.isDualPane());
		}

		// BackgroundService runs until confirmExit stops it, so call handling continues while the
		// activity is in the background.
		Intent intent = new Intent(getApplicationContext(),
				BackgroundService.class);
		startService(intent);

		// review me
		checkReviewState();
	}

	/**
	 * Picks one of four layouts from two flags, e.g. licensed and dual pane gives main_no_ad,
	 * unlicensed phone gives main_phone.
	 */
	public void loadLayout() {
		boolean isDual = AppSettingHelper.isDualPane();
		if (hasLicense()) {
			if (isDual) {
				setContentView(R.layout.main_no_ad);
			} else {
				setContentView(R.layout.main_phone_no_ad);
			}
		} else {
			if (isDual) {
				setContentView(R.layout.main);
			} else {
				setContentView(R.layout.main_phone);
			}
		}
	}

	public int getAppIconResId() {
		return R.drawable.npr_logo;
	}

	/**
	 * Ends the shared player; any exception is printed and swallowed so onStop and confirmExit
	 * always carry on.
	 */
	private void stopPodcastPlayer(boolean cleanupNotification) {
		// End podcast player
		try {
			AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
			podcastPlayer.endPlayer();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Playback survives onStop only when background play is enabled; otherwise the player ends
		// whenever the activity leaves the screen.
		boolean isplaying = AppSettingHelper.isBackgroundplay();
		if (isplaying == false) {
			this.stopPodcastPlayer(true);
		}
		return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Mirrors the version check in initDownloadManager, since onComplete is registered
			// only there.
			if (apiVersion >= Build.VERSION_CODES.GINGERBREAD) {
				unregisterReceiver(onComplete);
			}
			unregisterReceiver(onHeadsetConnection);
		} catch (Exception ex) {
			// Ignore all exception.
		}
	}

	/**
	 * Asks for confirmation only when the confirm-exit setting is on and something is playing;
	 * both the YES path and the direct path end the player, stop BackgroundService and finish,
	 * while No leaves everything running.
	 */
	private void confirmExit() {
		AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
		boolean isplaying = podcastPlayer.isPlaying();
		if (AppSettingHelper.isConfirmExit() && isplaying) {
			new AlertDialog.Builder(this)
					.setTitle("Confirm Exit")
					.setMessage(
							"Exit app will stop the pod/radio playing. You can keep the pod/radio playing in background by pressing \"Home\" button.\n\nContine to exit?")

					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									stopPodcastPlayer(true);
									stopService(new Intent(
											getApplicationContext(),
											BackgroundService.class));
									finish();
								}

							}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		} else {
			stopPodcastPlayer(true);
			stopService(new Intent(getApplicationContext(),
					BackgroundService.class));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (AppSettingHelper.isDualPane()) {
			// More than two back-stack entries means there is a view to return to; with two or
			// fewer the two-press exit applies, e.g. three entries pop to two and the next press
			// shows the toast.
			if (this.getSupportFragmentManager().getBackStackEntryCount() > 2) {
				this.getSupportFragmentManager().popBackStack();
				backKeyPressed = false;
			} else {
				if (backKeyPressed) {
					confirmExit();
				} else {
					Toast.makeText(this, "Press again to exit.",
							Toast.LENGTH_SHORT).show();
					backKeyPressed = true;
				}
			}
		} else {
			// On phones the stored view type decides: the category list is the top level, any
			// other view pops one back-stack entry.
			ViewType view = AppSettingHelper.getViewType();
			if (view == ViewType.VIEW_SOURCE_CATEGORY) {
				if (backKeyPressed) {
					confirmExit();
				} else {
					Toast.makeText(this, "Press again to exit.",
							Toast.LENGTH_SHORT).show();
					backKeyPressed = true;
				}
			} else {
				navBackButtonClickHandler(null);
				backKeyPressed = false;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so values changed while the activity was away are read afresh.
		AppSettingHelper.retrieveSettingsOnResume(R.xml.prefs,
				this.getApplicationContext());
	}

	/*
	 * (non-Javadoc) (method from Activity that can be overridden to save custom
	 * non-configuration instance data.)
	 */

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Any non-null String works as the marker: restoreFromConfigurationChange only tests it
		// for null after casting to String.
		return "change";
	}

	/**
	 * Returns false on a first start (no marker) and for the phone category view, letting onCreate
	 * load the category list; in dual pane the category list is reloaded first, then the stored
	 * view is rebuilt with the current playing state, and errors there are printed while true is
	 * still returned.
	 */
	protected boolean restoreFromConfigurationChange() {
		String savedData = (String) getLastCustomNonConfigurationInstance();
		if (savedData == null)
			return false;
		//
		boolean isDual = AppSettingHelper.isDualPane();
		ViewType viewType = AppSettingHelper.getViewType();
		// if dualpanel load category list first
		if (isDual) {
			loadCategoryFragmentViews(isDual);
		}
		//
		if (isDual == false && viewType == ViewType.VIEW_SOURCE_CATEGORY) {
			return false;
		}
		//
		boolean isplaying = false;
		AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
		if (podcastPlayer != null) {
			isplaying = podcastPlayer.isPlaying();
		}
		try {
			loadFragmentViews(viewType, isplaying);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Synchronized so concurrent callers share one manager instead of each creating their own.
	 */
	protected synchronized void intiPlaylistItemManager() {
		if (playlistItemManager == null) {
			playlistItemManager = new PodcastPlaylistItemManager(
					getApplicationContext());
		}
	}

	public PodcastPlaylistItemManager getPodcastPlaylistItemManager() {
		intiPlaylistItemManager();
		return playlistItemManager;
	}

	protected void retrieveSettings(int resid) {
		AppSettingHelper.retrieveSettings(resid, this.getApplicationContext());
	}

	/**
	 * Reuses the fragment already in the container when its view type matches, calling load() on
	 * it; otherwise, or when the container is empty, builds the fragment for the requested view
	 * and replaces the container contents.
	 */
	protected void loadFragmentViews(ViewType view, boolean isnowplaying) {
		boolean isDual = AppSettingHelper.isDualPane();
		//
		LinearLayout view_area;
		if (isDual) {
			view_area = (LinearLayout) findViewById(R.id.view_detail);
		} else {
			view_area = (LinearLayout) findViewById(R.id.view_area);
		}
		//
		boolean loadFrame = false;
		BaseFragment fragmentLoaded = (BaseFragment) getSupportFragmentManager()
				.findFragmentById(view_area.getId());
		// checking the fragment is load.
		if (fragmentLoaded != null && fragmentLoaded.getViewType() != view) {
			loadFrame = true;
		}
		//
		if (fragmentLoaded != null && loadFrame == false) {
			fragmentLoaded.load();
		} else {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			if (view == ViewType.VIEW_PODCAST) {
				fragmentLoaded = new PodFragment();
				// When something is playing, the podcast fragment loads its playlist from the
				// database instead of loading everything.
				if (isnowplaying) {
					AppSettingHelper
							.setLoadPlaylistMethod(PodcastPlaylistItemManager.LoadPlaylistMethod.LOAD_DATABASE);
				} else {
					AppSettingHelper
							.setLoadPlaylistMethod(PodcastPlaylistItemManager.LoadPlaylistMethod.LOAD_ALL);
				}
			} else if (view == ViewType.VIEW_RADIO) {
				fragmentLoaded = new RadioFragment();
				if (isnowplaying) {
					// The radio load flag is cleared when playing and set otherwise, read by the
					// radio fragment it configures.
					AppSettingHelper.setLoadRaido(false);
				} else {
					AppSettingHelper.setLoadRaido(true);
				}
			} else if (view == ViewType.VIEW_NEWS) {
				fragmentLoaded = new NewsFragment();
			} else if (view == ViewType.VIEW_DOWNLOADS) {
				fragmentLoaded = new DownloadListFragment();
			} else if (view == ViewType.VIEW_POD_PLAYING) {
				fragmentLoaded = new PodPlayerFragment();
			}
			fragmentTransaction.replace(view_area.getId(), fragmentLoaded);

			// Each replacement adds a back-stack entry, which onBackPressed counts.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}

	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Category list
	// ///////////////////////////////////////////////////////////////////////////////////////////

	protected void loadCategoryFragmentViews(boolean dualpanel) {
		LinearLayout view_area;
		if (dualpanel) {
			view_area = (LinearLayout) findViewById(R.id.view_list);
		} else {
			view_area = (LinearLayout) findViewById(R.id.view_area);
		}
		//
		boolean loadFrame = false;
		FragmentManager fm_catlist = this.getSupportFragmentManager();
		BaseFragment fragment = (BaseFragment) fm_catlist
				.findFragmentById(view_area.getId());
		if (fragment != null && !(fragment instanceof CategoryListFragment)) {
			loadFrame = true;
		}
		//
		if (fragment == null || loadFrame == true) {
			// / Load category
			FragmentTransaction fragTransaction = this
					.getSupportFragmentManager().beginTransaction();
			BaseFragment fragmentLoaded = new CategoryListFragment();
			fragTransaction.replace(view_area.getId(), fragmentLoaded);
			fragTransaction.addToBackStack(null);
			fragTransaction.commit();
		}
	}

	/**
	 * Empty hook for subclasses that show a title in dual pane.
	 */
	public void setDualPanelTitle(String title) {
	};

	/**
	 * Pops one back-stack entry; the View argument is not read, so callers pass null.
	 */
	public void navBackButtonClickHandler(View v) {
		this.getSupportFragmentManager().popBackStack();
	}

	public abstract void onSettingButtonClickHandler(View v);

	// ----------------------------------------------------------------------------
	// Menu handler
	// ----------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CLOSE, 0, "Quit").setIcon(
				R.drawable.ic_menu_close_clear_cancel);

		menu.add(0, MENU_NO_PLAYING, 0, "Listening").setIcon(
				R.drawable.ic_menu_listen);
		menu.add(0, MENU_DOWNLOAD, 0, "Downloads").setIcon(
				R.drawable.ic_menu_download);
		menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(
				R.drawable.ic_menu_setting);

		// Remove Ad exists only when in-app billing is supported; onPrepareOptionsMenu hides it
		// once licensed.
		if (isSupportInAppBill()) {
			menu.add(0, MENU_NO_AD, 0, "Remove Ad").setIcon(R.drawable.ic_menu_buy);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (hasLicense()) {
			MenuItem item = menu.findItem(MENU_NO_AD);
			// Null when billing is unsupported and the item was never added.
			if (item != null) {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Ends the player and finishes directly, without the confirmation dialog used by the back
		// key.
		case MENU_CLOSE:
			try {

				AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
				podcastPlayer.endPlayer();
				this.finish();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return true;
		case MENU_NO_AD:
			this.doInAppPurchase();
			return true;
		case MENU_SETTINGS:
			onSettingButtonClickHandler(null);
			return true;
		case MENU_NO_PLAYING:
			this.onNowPlayingClick(null);
			return true;
		case MENU_DOWNLOAD:
			try {
				loadFragmentViews(ViewType.VIEW_DOWNLOADS, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return true;
		}

		// Unknown ids return false so default menu handling applies.
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Download manager
	// /////////////////////////////////////////////////////////////////////////////////////////
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initDownloadManager() {
		// DownloadManager exists from API 9, so the download list manager and completion receiver
		// are set up only there.
		if (apiVersion >= Build.VERSION_CODES.GINGERBREAD) {
			DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadListManager.INSTANCE.initDownloadListManager(
					getApplicationContext(), downloadManager, apiVersion,
					getDirectoryPath());

			registerReceiver(onComplete, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	public void onNowPlayingClick(View view) {
		try {
			AudioPlayer podcastPlayer = AudioPlayer.getAudioPlayer();
			if (podcastPlayer.getCurrentPlayItem() == null) {
				Toast.makeText(this, "There is no show playing now.",
						Toast.LENGTH_SHORT).show();
			} else {
				ViewType viewtype = AppSettingHelper.getViewType();

				if (!(viewtype == ViewType.VIEW_RADIO || viewtype == ViewType.VIEW_POD_PLAYING)) {
					if (podcastPlayer.isPodcastPlaying()) {
						viewtype = ViewType.VIEW_POD_PLAYING;
					} else {
						viewtype = ViewType.VIEW_RADIO;
					}
					loadFragmentViews(viewtype, true);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public abstract String getAppName();

	public abstract String getAboutVersion();

	public abstract String getMarketUrl();

	public abstract String getDirectoryPath();

	/**
	 * The helper gets the item title, description and GUID plus app name, version and market URL;
	 * no method is called on it after construction.
	 */
	public void onShareClickHandler(PodcastPlaylistItem item) {
		try {
			new SharePlaylistItemHelper(this, item.getTitle(),
					item.getDescription(), this.getAppName(),
					this.getAboutVersion(), item.getGUID(), this.getMarketUrl(),
					null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int getAPIVersion() {
		return this.apiVersion;
	}

	//
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// class section
	// //////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Download complete receiver for APi 9
	 * 
	 */
	public class DownloadCompletedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// get complete download id
			try {
				// Defaults to 0 when the extra is absent; only downloads for which
				// onDownloadCompleted returns true are looked up, toasted and saved.
				Long complete_download_id = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);

				if (DownloadListManager.INSTANCE
						.onDownloadCompleted(complete_download_id)) {
					// if downloaded is managed by this manager
					PodcastPlaylistItem item = DownloadListManager.INSTANCE
							.getDownloadItemFromDownloadId(complete_download_id);
					Toast.makeText(context,
							"Download completed for " + item.getTitle(),
							Toast.LENGTH_LONG).show();
					// save item.
					DownloadListManager.INSTANCE.updateDatabase(item);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * detect headset connection and control audio player over headset
	 * 
	 */
	public class HeadsetConnectionReceiver extends BroadcastReceiver {
		/**
		 * Starts false, so a disconnect is acted on only after a connect event: state 1 sets it, a
		 * later state 0 pauses playback, and a state 0 seen while false, such as the sticky
		 * broadcast delivered at registration, is ignored.
		 */
		private boolean headsetConnected = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				if (headsetConnected && intent.getIntExtra("state", 0) == 0) {

					headsetConnected = false;
					Toast.makeText(context, "Headset disconnected!",
							Toast.LENGTH_LONG).show();
					try {

						AudioPlayer podcastPlayer = AudioPlayer
								.getAudioPlayer();
						if (podcastPlayer != null) {
							// Pauses only if playing, and swaps the play button icon to match the
							// paused state.
							if (podcastPlayer.isPlaying()) {
								podcastPlayer.pausePodcastPlay();
								ImageView playBtn = (ImageView) findViewById(R.id.imageView_play);
								playBtn.setImageResource(R.drawable.play);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				} else if (!headsetConnected
						&& intent.getIntExtra("state", 0) == 1) {

					headsetConnected = true;
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////
	protected Class getNewsReaderAcitivityClass() {
		return NewsReaderActivity.class;
	}

	public abstract String getXMLurl(PodcastSource podcast_list);

	/**
	 * Default hides the feed image; subclasses may show one for the category.
	 */
	protected void updateRSSImage(String mCategory_short, ImageView rssImageView) {
		rssImageView.setVisibility(View.GONE);
	};

	/**
	 * @param strName
	 * @return image decoded from the given asset file
	 */
	protected Bitmap getBitmapFromAsset(String strName) {
		AssetManager assetManager = getAssets();

		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			try {
				istr = assetManager.open(strName);
				bitmap = BitmapFactory.decodeStream(istr);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (istr != null) {
					istr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * check review me
	 */
	private void checkReviewState() {
		new ReviewMeHelper(this, getAppName(),
				getMarketUrl());
	}
}

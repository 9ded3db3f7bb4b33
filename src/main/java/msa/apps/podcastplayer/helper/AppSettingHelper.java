/*
 * Holds the app's user settings in static fields shared across the whole process. The fields start
 * from built-in defaults and are overwritten from the default SharedPreferences when
 * retrieveSettings or retrieveSettingsOnResume runs. retrieveSettings first applies the XML
 * preference defaults and then reads every stored key, including pane mode and the three list-view
 * choices. retrieveSettingsOnResume rereads only the boolean flags, run count, timeout and
 * legacy-list flag. Callers read values through the static getters, and every setter changes only
 * the in-memory copy, so whoever changes a value must write the preference themselves, as
 * ReviewMeHelper does for the run count.
 */
package msa.apps.podcastplayer.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import msa.apps.podcastplayer.category.PodcastSource;
import msa.apps.podcastplayer.category.ShowCategoryType;
import msa.apps.podcastplayer.downloadlist.ShowDownloadListType;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItemManager;
import msa.apps.podcastplayer.playlist.ShowPlaylist;

public class AppSettingHelper {
	/**
	 * The values below stay in effect until one of the retrieve methods runs. Preference keys do
	 * not always match the field names; for example, loadOnlineList is read from the
	 * "refreshonline" key.
	 */
	private static boolean showDiscription = false;
	private static boolean loadOnlineList = true;
	private static boolean clicktoplay = true;
	private static boolean backgroundplay = true;
	private static boolean isDualPane = true;
	private static boolean loadRaido = true;
	private static boolean showSearchBar = false;
	/**
	 * Starts false, but both retrieve methods use true as the preference fallback, so after a
	 * retrieve with the key absent this becomes true.
	 */
	private static boolean readLegacyDownloadList = false;
	/**
	 * Launch counter read from the "runCount" preference; ReviewMeHelper increments it and sets it
	 * to 100 or -100 after its review dialog.
	 */
	private static int runCount = 0;
	private static int nwTimeout = 300000;
	private static AppShortName appShortName = AppShortName.NPR;
	private static ViewType viewType = ViewType.VIEW_SOURCE_CATEGORY;
	private static ShowPlaylist showPlaylistType = ShowPlaylist.PLAYLIST_ALL;
	private static ShowCategoryType showCategoryType = ShowCategoryType.CATEGORY_POD;
	private static PodcastPlaylistItemManager.LoadPlaylistMethod loadPlaylistMethod = PodcastPlaylistItemManager.LoadPlaylistMethod.LOAD_ALL;
	/**
	 * Protected and has no initializer, so it is null until setPodSource is called.
	 */
	protected static PodcastSource podSource;
	private static ShowDownloadListType showDownloadListType = ShowDownloadListType.DLIST_BY_DATE;
	private static boolean confirmExit = true;

	/**
	 * Each constant carries a fixed int code, from 0 for BBC to 2 for NPR, returned by getValue;
	 * NPR is the starting value of appShortName.
	 */
	public enum AppShortName {
		BBC(0), CBC(1), NPR(2);

		AppShortName(int _value) {
			value = _value;
		}

		private int value;

		public int getValue() {
			return value;
		}
	};

	public static void retrieveSettingsOnResume(int _preferenceResouceID,
			Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		AppSettingHelper.setShowDiscription(settings.getBoolean(
				"showdiscription", false));
		AppSettingHelper.setLoadOnlineList(settings.getBoolean("refreshonline",
				true));
		AppSettingHelper.setClicktoplay(settings.getBoolean("clicktoplay",
				true));
		AppSettingHelper.setBackgroundplay(settings.getBoolean("backgroundplay",
				true));

		confirmExit = settings.getBoolean("confirmExit", true);
		runCount = settings.getInt("runCount", 0);
		// The timeout is stored as a string, so a stored value such as "abc" is only logged, and
		// nwTimeout keeps its previous value, 300000 on a first read.
		try {
			nwTimeout = Integer.parseInt(settings.getString("nwTimeout",
					"300000"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		setReadLegacyDownloadList(settings.getBoolean("readLegacyDownloadList",
				true));
	}

	/**
	 * Applies the defaults from the given preference XML resource before reading, so keys never
	 * saved yet come back with their XML values rather than the hard-coded fallbacks below. With
	 * readAgain false, Android applies them only the first time.
	 */
	public static void retrieveSettings(int _preferenceResouceID,
			Context context) {
		PreferenceManager.setDefaultValues(context, _preferenceResouceID, false);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		AppSettingHelper.setShowDiscription(settings.getBoolean(
				"showdiscription", false));
		AppSettingHelper.setLoadOnlineList(settings.getBoolean("refreshonline",
				true));
		AppSettingHelper.setClicktoplay(settings.getBoolean("clicktoplay",
				true));
		AppSettingHelper.setBackgroundplay(settings.getBoolean("backgroundplay",
				true));

		confirmExit = settings.getBoolean("confirmExit", true);
		runCount = settings.getInt("runCount", 0);
		try {
			nwTimeout = Integer.parseInt(settings.getString("nwTimeout",
					"300000"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		setReadLegacyDownloadList(settings.getBoolean("readLegacyDownloadList",
				true));

		// The column mode is stored as a string: "1" selects single pane and any other number,
		// such as "2" or "3", selects dual pane. This parse has no try block, so a non-numeric
		// value throws out of retrieveSettings before the list types below are read.
		String uiValue = settings.getString("uiColumnMode", "2");
		int mode = Integer.parseInt(uiValue);
		if (mode == 1)
			AppSettingHelper.setDualPane(false);
		else
			AppSettingHelper.setDualPane(true);

		// The three list views are stored as int codes and converted by each enum's lookup method;
		// 0 is the code used when a key is absent.
		int value = settings.getInt("show_playlist", 0);
		AppSettingHelper
				.setShowPlaylistType(ShowPlaylist.getShowPlaylistFromValue(value));
		value = settings.getInt("show_category", 0);
		AppSettingHelper
				.setShowCategoryType(ShowCategoryType.getShowCategoryTypeFromValue(value));
		value = settings.getInt("show_download_list", 0);
		setShowDownloadListType(ShowDownloadListType
				.getShowDownloadlistFromValue(value));
	}

	public static boolean isShowDiscription() {
		return showDiscription;
	}

	public static void setShowDiscription(boolean showDiscription) {
		AppSettingHelper.showDiscription = showDiscription;
	}

	public static boolean isLoadOnlineList() {
		return loadOnlineList;
	}

	public static void setLoadOnlineList(boolean loadOnlineList) {
		AppSettingHelper.loadOnlineList = loadOnlineList;
	}

	public static boolean isClicktoplay() {
		return clicktoplay;
	}

	public static void setClicktoplay(boolean clicktoplay) {
		AppSettingHelper.clicktoplay = clicktoplay;
	}

	public static boolean isBackgroundplay() {
		return backgroundplay;
	}

	public static void setBackgroundplay(boolean backgroundplay) {
		AppSettingHelper.backgroundplay = backgroundplay;
	}

	public static boolean isDualPane() {
		return isDualPane;
	}

	public static void setDualPane(boolean isDualPane) {
		AppSettingHelper.isDualPane = isDualPane;
	}

	public static ShowPlaylist getShowPlaylistType() {
		return showPlaylistType;
	}

	public static void setShowPlaylistType(ShowPlaylist showPlaylistType) {
		AppSettingHelper.showPlaylistType = showPlaylistType;
	}

	public static ShowCategoryType getShowCategoryType() {
		return showCategoryType;
	}

	public static void setShowCategoryType(ShowCategoryType showCategoryType) {
		AppSettingHelper.showCategoryType = showCategoryType;
	}

	public static boolean isLoadRaido() {
		return loadRaido;
	}

	public static void setLoadRaido(boolean loadRaido) {
		AppSettingHelper.loadRaido = loadRaido;
	}

	public static PodcastPlaylistItemManager.LoadPlaylistMethod getLoadPlaylistMethod() {
		return loadPlaylistMethod;
	}

	public static void setLoadPlaylistMethod(
			PodcastPlaylistItemManager.LoadPlaylistMethod loadPlaylistMethod) {
		AppSettingHelper.loadPlaylistMethod = loadPlaylistMethod;
	}

	public static boolean isShowSearchBar() {
		return showSearchBar;
	}

	public static void setShowSearchBar(boolean showSearchBar) {
		AppSettingHelper.showSearchBar = showSearchBar;
	}

	public static PodcastSource getPodSource() {
		return podSource;
	}

	public static void setPodSource(PodcastSource podSource) {
		AppSettingHelper.podSource = podSource;
	}

	public static ShowDownloadListType getShowDownloadListType() {
		return showDownloadListType;
	}

	public static void setShowDownloadListType(
			ShowDownloadListType showDownloadListType) {
		AppSettingHelper.showDownloadListType = showDownloadListType;
	}

	public static boolean isReadLegacyDownloadList() {
		return readLegacyDownloadList;
	}

	public static void setReadLegacyDownloadList(boolean readLegacyDownloadList) {
		AppSettingHelper.readLegacyDownloadList = readLegacyDownloadList;
	}

	public static ViewType getViewType() {
		return viewType;
	}

	public static void setViewType(ViewType viewType) {
		AppSettingHelper.viewType = viewType;
	}

	public static AppShortName getAppShortName() {
		return appShortName;
	}

	public static void setAppShortName(AppShortName appShortName) {
		AppSettingHelper.appShortName = appShortName;
	}

	/**
	 * Reflects the last retrieve plus any setRunCount calls, since setRunCount does not write the
	 * preference.
	 */
	public static int getRunCount() {
		return runCount;
	}

	public static void setRunCount(int count) {
		runCount = count;
	}

	/**
	 * Returns the value parsed from the "nwTimeout" preference, 300000 by default; there is no
	 * setter, so only the retrieve methods change it.
	 */
	public static int getTimeout() {
		return nwTimeout;
	}

	public static boolean isConfirmExit() {
		return confirmExit;
	}

	public static void setConfirmExit(boolean confirmExit) {
		AppSettingHelper.confirmExit = confirmExit;
	}
}

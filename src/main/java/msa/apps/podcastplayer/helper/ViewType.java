/*
 * Names the app's main views, each with a fixed int code from 0 to 5 that getViewTypeFromValue
 * maps back to a constant.
 */
package msa.apps.podcastplayer.helper;

public enum ViewType {
	VIEW_SOURCE_CATEGORY(0), VIEW_PODCAST(1), VIEW_RADIO(2), VIEW_NEWS(3), VIEW_DOWNLOADS(
			4), VIEW_POD_PLAYING(5);

	ViewType(int _value) {
		value = _value;
	}

	private int value;

	public int getValue() {
		return value;
	}

	/**
	 * Any code outside 1 to 5, such as 0, -1 or 9, falls back to VIEW_SOURCE_CATEGORY.
	 */
	public static ViewType getViewTypeFromValue(int _value) {
		if (_value == 1)
			return VIEW_PODCAST;
		else if (_value == 2)
			return VIEW_RADIO;
		else if (_value == 3)
			return VIEW_NEWS;
		else if (_value == 4)
			return VIEW_DOWNLOADS;
		else if (_value == 5)
			return VIEW_POD_PLAYING;
		else
			return VIEW_SOURCE_CATEGORY;

	}
}

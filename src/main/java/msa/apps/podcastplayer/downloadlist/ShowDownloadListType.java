/*
 * Chooses whether the download list is grouped by download date or by show, each with an int code.
 */
package msa.apps.podcastplayer.downloadlist;

public enum ShowDownloadListType {
	DLIST_BY_DATE(0),
	DLIST_BY_SHOW(1);
	
	private int value;
	private ShowDownloadListType(int val){
		this.value = val;
	}
	
	public int getValue() {
		return value; }
	
	public static ShowDownloadListType getShowDownloadlistFromValue(int val){
		ShowDownloadListType type ;
		// Only 1 maps to DLIST_BY_SHOW; every other value falls back to DLIST_BY_DATE.
		if (val == 1)
			type = DLIST_BY_SHOW;
		else
			type = DLIST_BY_DATE;
		return type;
	}
	
}

/*
 * Media kind of a feed item, each with an int code, looked up from a code or from an enclosure's
 * MIME type string.
 */
package msa.apps.podcastplayer.playlist;

public enum RSSItemType {
	AUDIO (0),
	VIDEO (1),
	TEXT  (2),
	UNKNOW(3);
	
	private int value;

	private RSSItemType(int value) {
		this.value=value;
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Any code other than 0, 1 or 2 maps to UNKNOW.
	 */
	public static RSSItemType getRSSItemTypeFromValue (int value) {
		return	(value == 0) ? AUDIO :
				(value == 1) ? VIDEO :
				(value == 2) ? TEXT : UNKNOW;
	}

	/**
	 * Matching is a case-insensitive substring test, so "Video/MP4" gives VIDEO, and "text/html"
	 * gives UNKNOW because TEXT is never produced here.
	 */
	public static RSSItemType getRSSItemTypeFromString (String typeString) {

		RSSItemType type;
		if (typeString == null) {
	   		type = RSSItemType.UNKNOW;
	   		
		} else {
			String s = typeString.toLowerCase();
			if (s.contains("audio")) {
				type = RSSItemType.AUDIO; 
				
			} else if (s.contains("video")) {
				type = RSSItemType.VIDEO; 
				
			} else {
				type = RSSItemType.UNKNOW;
			}
		}
		return type;
	}
}

/*
 * Playlist views (all, new, favorites, downloads), each with an int code for storing the choice.
 */
package msa.apps.podcastplayer.playlist;

public enum ShowPlaylist {
	PLAYLIST_ALL (0),
	PLAYLIST_NEW  (1),
	PLAYLIST_FAVORITE (2),
	PLAYLIST_DOWNLOADS (3);
	
	private int value;

	private ShowPlaylist(int value) {
		this.value=value;
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Codes other than 1, 2 or 3 fall back to PLAYLIST_ALL, so 0, 7 and -1 all give it.
	 */
	public static ShowPlaylist getShowPlaylistFromValue (int value) {
		return 	// use a ternary expression to determine the actual value
			(value == 1) ? PLAYLIST_NEW : 					
				(value == 2 ? PLAYLIST_FAVORITE : 
					(value == 3 ? PLAYLIST_DOWNLOADS : PLAYLIST_ALL));
	}
		
}

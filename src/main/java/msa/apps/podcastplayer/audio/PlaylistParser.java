package msa.apps.podcastplayer.audio;

import java.util.List;

/**
 * The interface Playlist Parser.
 * 
 * Common interface for retrieving the URLs from a playlist supported by MSA
 * 
 */
public interface PlaylistParser {
    /**
     * Retrieves the URLs from a playlist supported by MSA
     * 
     * @return The list of URLs in the playlist
     */
    List<String> getUrls();
}

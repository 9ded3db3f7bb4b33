/*
 * Puts either a podcast playlist episode or a radio PodcastSource behind one set of getters, and
 * isPod chooses which wrapped object each getter reads.
 */
package msa.apps.podcastplayer.audio;

import msa.apps.podcastplayer.category.PodcastCategoryManager;
import msa.apps.podcastplayer.category.PodcastSource;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;

/**
 * An abstract for both PodcastSource and PodcastPlaylistItem
 * 
 */
public class NowPlayingItem {

    /**
     * Exactly one of these two fields is set, by the constructor that was used; the other stays
     * null.
     */
    private PodcastSource radioSource;
    private PodcastPlaylistItem playlistItem;
    private boolean isPod;
    private String showName;
    private String rssImage;

    public NowPlayingItem(PodcastPlaylistItem playlistItem) {
        this.playlistItem = playlistItem;
        setPod(true);
    }

    public NowPlayingItem(PodcastSource radioSource) {
        this.radioSource = radioSource;
        setPod(false);
    }

    public boolean isFavorite() {
        return isPod ? playlistItem.isFavorite() : PodcastCategoryManager.isFavorite(radioSource);
    }
    
    public void setShowName(String showName) {
        this.showName = showName;
    }
    
    public String getShowname() {
        return showName;
    }
    
    public String getTitle() {
        return isPod ? playlistItem.getTitle() : radioSource.getTitle();
    }

    public String getDescription() {
        return isPod ? playlistItem.getDescription() : radioSource.getDesc();
    }

    public String getPubDate() {
        return isPod ? playlistItem.getPubDate() : null;
    }

    /**
     * This value keys the saved playback positions: the episode GUID for podcasts, and the
     * source's XML URL for radio.
     */
    public String getGUID() {
        return isPod ? playlistItem.getGUID() : radioSource.getXmlUrl();
    }

    public boolean isPod() {
        return isPod;
    }

    /**
     * Flipping the flag after construction points every getter at the field that the constructor
     * left null.
     */
    public void setPod(boolean isPod) {
        this.isPod = isPod;
    }

    /**
     * Radio items use the source's logo; podcast items return whatever setRssImage stored, which
     * is null until it is called.
     */
    public String getRssImage() {
        return !isPod ? radioSource.getLogo() : rssImage;
    }

    public void setRssImage(String rssImage) {
        this.rssImage = rssImage;
    }

    /**
     * Reads radioSource whatever isPod says, so on a podcast item it throws NullPointerException,
     * and getFm does the same.
     */
    public String getCity() {
        return radioSource.getCity();
    }

    public String getFm() {
        return radioSource.getUrlId();
    }

    public PodcastSource getRadioSource() {
        return radioSource;
    }

    public PodcastPlaylistItem getPodcastPlaylistItem() {
        return playlistItem;
    }
}

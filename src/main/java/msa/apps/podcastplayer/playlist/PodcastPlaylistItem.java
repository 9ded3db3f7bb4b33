/*
 * A plain mutable holder of the feed fields, the user's read and favourite flags and the download
 * state; the database helpers fill and read it through its getters and setters. Download progress
 * is an int compared against a completion mark, and a download id of -1 marks an item that is no
 * download.
 */
package msa.apps.podcastplayer.playlist;

/**
 * One feed item: a podcast episode or a news story. Natural order is by title, as for
 * PodcastSource.
 */
public class PodcastPlaylistItem implements Comparable<PodcastPlaylistItem> {
	/** Download progress in tenths of a percent, so 1000 is complete. */
	private static final int DOWNLOAD_COMPLETED = 1000;

	private String title;
	private String description;
	private String pubDate;
	private String guid;
	private String link;
	private String duration;
	/**
	 * UNKNOW until a parser or readItem sets the real type.
	 */
	private RSSItemType rssItemType = RSSItemType.UNKNOW;
	private boolean read = false;
	private boolean favorite = false;
	private String showName;
	/** -1 means the item is no download. */
	private long downloadId = -1;
	/**
	 * In the same tenths of a percent as DOWNLOAD_COMPLETED, so 500 is half done.
	 */
	private int downloadProgress = 0;

	public PodcastPlaylistItem() {
	}

	/**
	 * Copies every field one by one, including the download id and progress.
	 */
	public PodcastPlaylistItem(PodcastPlaylistItem item) {
		title = item.title;
		description = item.description;
		pubDate = item.pubDate;
		guid = item.guid;
		link = item.link;
		duration = item.duration;
		rssItemType = item.rssItemType;
		read = item.read;
		favorite = item.favorite;
		showName = item.showName;
		downloadId = item.downloadId;
		downloadProgress = item.downloadProgress;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getGUID() {
		return guid;
	}

	public void setGUID(String guid) {
		this.guid = guid;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public RSSItemType getRSSItemType() {
		return rssItemType;
	}

	public void setRSSItemType(RSSItemType rssItemType) {
		this.rssItemType = rssItemType;
	}

	public boolean getRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public void setDownloadCompleted() {
		downloadProgress = DOWNLOAD_COMPLETED;
	}

	public boolean isDownloadComplted() {
		// Uses >=, so a value above 1000 also counts as complete; setDownloadCompleted sets
		// exactly 1000.
		return downloadProgress >= DOWNLOAD_COMPLETED;
	}

	@Override
	public int compareTo(PodcastPlaylistItem item) {
		// A null title on either side counts as equal, as in PodcastSource.
		if (title == null || item.getTitle() == null) {
			return 0;
		}
		// String.compareTo compares char codes and so is case-sensitive: B sorts before a.
		return title.compareTo(item.getTitle());
	}
}

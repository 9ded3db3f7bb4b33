/*
 * Holds one playable source: title, id, network, genres and feed URL, plus an RSS description,
 * image URL and database id that are set separately. The genres string also carries tagged values
 * in braces, such as {city=…}, {desc=…}, {logo=…}, {news=…} and {proxy}. getPlaySourceType and
 * getViewType classify the item from these tags, and the getters pull their values out. Items sort
 * by title, and toXMLString writes the podcastItem form that the SAX handler reads.
 */
package msa.apps.podcastplayer.category;

import android.text.TextUtils;

import msa.apps.podcastplayer.helper.ViewType;

public class PodcastSource implements Comparable<PodcastSource>{
	private String genres;
	private String network;
	private String title;
	private String short_id;
	private String xmlUrl;
	// RSS description
	private String rssDescription;
	private String rssImgUrl;
	// id in the database
	private int id;

	public PodcastSource(){
		
	}
	public PodcastSource(String genres, String network,
			String title, String short_id, String xmlUrl) {
		this.genres = genres;
		this.network = network;
		this.title = title;
		this.short_id = short_id;
		this.xmlUrl = xmlUrl;
	}
	
	/**
	 * Copies only the five text fields. The RSS description, image URL and database id keep their
	 * defaults.
	 */
	public PodcastSource(PodcastSource item) {
		genres = item.getGenres();
		network = item.getNetwork();
		title = item.getTitle();
		short_id = item.getUrlId();
		xmlUrl = item.getXmlUrl();
	}

	public void setPodcastSourceItem(String genres, String network,
			String title, String short_id, String xmlUrl) {
		this.genres = genres;
		this.network = network;
		this.title = title;
		this.short_id = short_id;
		this.xmlUrl = xmlUrl;
	}

	/**
	 * Values are XML-escaped, and a null field is written as the text null.
	 */
	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<podcastItem title=\"");
		sb.append(TextUtils.htmlEncode(String.valueOf(title)));
		sb.append("\" short_id=\"");
		sb.append(TextUtils.htmlEncode(String.valueOf(short_id)));
		sb.append("\" network=\"");
		sb.append(TextUtils.htmlEncode(String.valueOf(network)));
		sb.append("\" genres=\"");
		sb.append(TextUtils.htmlEncode(String.valueOf(genres)));
		sb.append("\" xmlUrl=\"");
		sb.append(TextUtils.htmlEncode(String.valueOf(xmlUrl)));
		sb.append("\"/>");
		return sb.toString();
	}

	public String getRSSDescription() {
		return this.rssDescription;
	}
	public void setRSSDescription(String rssDescription) {
		this.rssDescription = rssDescription;
	}
	
	public String getRSSImageUrl() {
		return this.rssImgUrl;
	}
	public void setRSSImageUrl(String rssImgUrl) {
		this.rssImgUrl = rssImgUrl;
	}
	
	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getGenres() {
		return genres;
	}

	public void setGenres(String genres) {
		this.genres = genres;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrlId() {
		return short_id;
	}

	public void setShort_id(String short_id) {
		this.short_id = short_id;
	}

	public String getXmlUrl() {
		return xmlUrl;
	}

	public void setXmlUrl(String xmlUrl) {
		this.xmlUrl = xmlUrl;
	}
	
	public String getDesc(){
		try{
			// pos1 moves from the opening brace to the equals sign, and the +1 in substring skips
			// it. A null genres or a missing closing brace throws, and the catch makes the result
			// null.
			int pos1 = genres.indexOf("{desc=");
			if( pos1 != -1){
				pos1 += 5;
				int pos2 = genres.indexOf("}", pos1);
				return genres.substring(pos1 + 1, pos2);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	public String getCity(){
		try{
			// For "Rock{city=Paris}" the tag starts at 4, pos1 becomes 9, the closing brace is at
			// 15, and substring(10, 15) gives "Paris".
			int pos1 = genres.indexOf("{city=");
			if( pos1 != -1){
				pos1 += 5;
				int pos2 = genres.indexOf("}", pos1);
				return genres.substring(pos1 + 1, pos2);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	public String getLogo(){
		try{
			// Same extraction as getCity, for the logo tag.
			int pos1 = genres.indexOf("{logo=");
			if( pos1 != -1){
				pos1 += 5;
				int pos2 = genres.indexOf("}", pos1);
				return genres.substring(pos1 + 1, pos2);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Check if two items are the same
	 * @param item item to compare
	 * @param idOpt if true compare url_id only
	 */
	public boolean isEqual(PodcastSource item, boolean idOpt) {
		boolean ret = false;
		if (idOpt) {
			// Compares only the ids, case-sensitively. This differs from the manager's favorite
			// check, which ignores case and also compares network.
			return (short_id.equals(item.getUrlId()));
		} else if (xmlUrl.equals(item.getXmlUrl())
				&& short_id.equals(item.getUrlId())
				&& title.equals(item.getTitle())
				&& network.equals(item.getNetwork()) && genres.equals(item.getGenres())
				&& id == item.getID()) {
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Figure out the playsourceType of the item
	 */
	public PlaySourceType getPlaySourceType(){
		PlaySourceType playSourceType = PlaySourceType.PODCAST;
		if( genres != null) {
			// The city tag is checked first, so a genres string holding both city and news tags
			// counts as RADIO. UNKNOW is never returned.
			if( genres.contains("{city=")){
				playSourceType = PlaySourceType.RADIO;			
			}
			else if( genres.contains("{news=")){
				playSourceType = PlaySourceType.NEWS;			
			}
		}
		return playSourceType;
	}
	
	/**
	 * Figure out the view type of the item
	 */
	public ViewType getViewType(){
		ViewType viewType = ViewType.VIEW_PODCAST;
		if( genres != null) {
			// Uses the same tag rules as getPlaySourceType, mapped onto ViewType.
			if( genres.contains("{city=")){
				viewType = ViewType.VIEW_RADIO;			
			}
			else if( genres.contains("{news=")){
				viewType = ViewType.VIEW_NEWS;			
			}
		}		
		return viewType;
	}

	@Override
	public int compareTo(PodcastSource item) {
		int rc = 0;
		try {
			// A null title on either side throws and is caught, giving 0, so such items compare
			// equal to everything.
			rc = title.compareTo(item.getTitle());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rc;
	}
	
	public boolean useProxy() {
		// True only when the genres string holds the exact tag {proxy}.
		return (genres != null) && genres.contains("{proxy}");
	}
}

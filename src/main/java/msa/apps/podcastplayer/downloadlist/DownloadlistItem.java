/*
 * Adds a download date to a playlist item, stored as one int packed as year*10000 + month*100 +
 * day, with 0 meaning unset.
 */
package msa.apps.podcastplayer.downloadlist;

import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;

public class DownloadlistItem extends PodcastPlaylistItem{
	
	private int downloadDate;
	
	public DownloadlistItem(){
		super();
		downloadDate = 0;
	}

	public DownloadlistItem(PodcastPlaylistItem playItem) {
		super(playItem);
		downloadDate = 0;
	}
	
	public DownloadlistItem(DownloadlistItem item)
	{
		super(item);
		downloadDate = item.downloadDate;
	}
	
	public int getDownloadDate(){
		return downloadDate;
	}
	
	public String getDownloadDateString()
	{
		// Unpacks by integer division: 10203 gives year 1, month 2, day 3, shown as "1 - 2 - 3"
		// without zero padding; zero or a negative value gives the all-zero placeholder.
		int ddate = downloadDate;
		String date = "0000 - 00 - 00";
		if (ddate > 0) {
			int year = ddate/10000;
			ddate = ddate - (year*10000);
			int month= ddate/100;
			ddate = ddate - (month*100);
			int day = ddate;
			
			date = year + " - " + month + " - " + day;
		}
		return date;
	}
	
	public void setDownloadDate(int download){
		downloadDate = download;
	}
	
	public void setDownloadDate(int year, int month, int day){
		downloadDate = year*10000 + month*100 + day;
	}
}

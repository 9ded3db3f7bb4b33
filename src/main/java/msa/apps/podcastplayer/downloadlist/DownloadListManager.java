/*
 * Keeps one process-wide list of downloads, starts them through the system DownloadManager, tracks
 * their progress and completion, and groups the list into sections for display.
 * initDownloadListManager must run first: it supplies the DownloadManager, API level and folder
 * name, and sets up the database handler that loading reads from. Changes are written back to the
 * database on short-lived threads. A local file is found by taking the text after the last '/' of
 * an item's GUID and looking for that name in one folder under external storage, which is resolved
 * once and cached. Progress polling needs updateDownloadIds to take a snapshot of the ids before
 * each updateDownloadProgress.
 */
package msa.apps.podcastplayer.downloadlist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import msa.apps.podcastplayer.database.DownloadlistDatabaseHandler;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;

public enum DownloadListManager {
	INSTANCE;
	/**
	 * Folder name relative to the external storage root; createDirIfNotExists resolves and creates
	 * it there.
	 */
	private String directoryPath;
	/**
	 * Sections built by listToCategory from downloadList; null until the first non-empty load, and
	 * set to null again after a failed rebuild.
	 */
	private DownloadListCategory downloadCategory;
	/**
	 * API level passed in at init; startDownload hides the system notification only when it is at
	 * least HONEYCOMB.
	 */
	private int apiVersion = 0;
	private DownloadManager downloadManager = null;
	/**
	 * In-memory list, in load or add order; the positions from findItemInDownloadList index into
	 * it. Null until a load or add creates it.
	 */
	private ArrayList<PodcastPlaylistItem> downloadList = null;
	/**
	 * Grouping from the last loadDownloadList call, reused whenever the sections are rebuilt.
	 */
	private ShowDownloadListType showType;
	/**
	 * Snapshot of each item's download id taken by updateDownloadIds, in list order;
	 * updateDownloadProgress queries only these ids, so items added after the snapshot are not
	 * polled.
	 */
	private long[] downloadIds;
	/**
	 * Absolute path of the download folder, shared by all instances and fixed by the first
	 * successful createDirIfNotExists; after that the folder argument to checkFileExist is not
	 * used.
	 */
	private static String extStorageDirectory = null;
	
	
	/*
	 * constructor
	 */
	private DownloadListManager(){
	}
	
	/* init download list */
	public void initDownloadListManager(Context context, DownloadManager downloadmanager, int apiversion, String filepath)
	{
		downloadManager = downloadmanager;
		apiVersion = apiversion;
		directoryPath = filepath;	
		// This call must come before any load or database write, because those go through the
		// handler set up here.
		DownloadlistDatabaseHandler.INSTANCE.initDownloadlistDatabaseHandler(context);
	}
	
	/* load download list*/
	public void loadDownloadList(ShowDownloadListType showtype){
		showType = showtype;
		
		// A failed database read leaves downloadList null and keeps the old sections, because the
		// rebuild is skipped for a null or empty list.
		downloadList = loadFromDatabase(showType);
		if(downloadList != null && downloadList.size() != 0){
			listToCategory(showType);
		}
	}
	
	//load legacy download list
	public void loadLegacyDownloadList(ArrayList<PodcastPlaylistItem> PodcastPlaylistItemlist){
		ArrayList<PodcastPlaylistItem> tempList = new ArrayList<PodcastPlaylistItem>();
		for(PodcastPlaylistItem it : PodcastPlaylistItemlist)
		{
			DownloadlistItem d = new DownloadlistItem(it);
			// Each legacy item is wrapped under one shared show name and one fixed download date,
			// so it falls into a single section in either grouping.
			d.setShowName("Unarchived Downloads");
			d.setDownloadDate(2012,10,1);
			tempList.add(d);
		}
		
		if(tempList != null && tempList.size() != 0){
			// Despite the indentation, only the next statement belongs to the else; the database
			// thread below starts in both cases.
			if(downloadList == null)
				downloadList = tempList;
			else
				downloadList.addAll(tempList);
					//save to database
				new Thread() {
				    public void run() {
				    	try {
				    		// Writes only the legacy items, not the whole merged list.
				    		DownloadlistDatabaseHandler.INSTANCE.addDownloadlistItem(tempList);
				    	} catch (Exception e) {
				        e.printStackTrace();
						}
				    }
				  }.start();
			// Uses the grouping from the last loadDownloadList call, which is null if that method
			// was never called.
			listToCategory(showType);
		}
	}
			
	/**
	 * Rebuilds downloadCategory from downloadList, grouping by download date or by show name in
	 * first-seen order. Each key maps to its section index, which is the map size at insertion and
	 * so matches the order sections are added. With any other type, including null, every item
	 * gets its own untitled section. If any exception occurs, including a failed cast,
	 * downloadCategory ends up null. The new category replaces the shown one only when it is
	 * complete, since a list on screen reads it while this runs in the background.
	 */
	private void listToCategory(ShowDownloadListType showType){
			
		DownloadListCategory category = new DownloadListCategory();
		
		// Maps a date int or a show name to its section index.
		HashMap<Object,Integer> categoryItem_index = new HashMap<Object,Integer>();
		try{
			for(PodcastPlaylistItem it : downloadList)
			{
				DownloadlistItem d = (DownloadlistItem) it;
				int sectionindex = -1;
				String title = null;
				if(showType == ShowDownloadListType.DLIST_BY_DATE)
				{
					int date = d.getDownloadDate();
					try
					{
						// Map.get returns null for an unseen key, and unboxing that null throws;
						// the empty catch swallows this, so sectionindex stays -1 and a new
						// section is started.
						sectionindex = categoryItem_index.get(date);
					}catch(Exception e){}
					
					title = d.getDownloadDateString();
					
					// A new key gets the current map size as its index: keys A, B, A in order map
					// to 0 and 1, and the third item joins section 0.
					if(sectionindex == -1)
						categoryItem_index.put(date, categoryItem_index.size() );
				
				}else if(showType == ShowDownloadListType.DLIST_BY_SHOW) {
					title = d.getShowName();
					try
					{
						sectionindex = categoryItem_index.get(title);
					}catch(Exception e){}
					
					if(sectionindex == -1)
						categoryItem_index.put(title, categoryItem_index.size() );
				}
				
				if( sectionindex == -1){
					DownloadListSection section = new DownloadListSection();
					section.setSectionTitle( title );
					section.AddItem( d);
					category.AddSection(section);
				}else{
					category.addDownloadlistItem(sectionindex, d);
				}
			}
		}
		catch( Exception e ){
			e.printStackTrace();
			downloadCategory = null;
			return;
		}
		downloadCategory = category;
	}
	
	/*
	 * Loads the download list items from the database
	 */
	synchronized public ArrayList<PodcastPlaylistItem> loadFromDatabase(ShowDownloadListType showType)
	{	
		ArrayList<PodcastPlaylistItem> list = null;
		try
		{
			// The raw cast returns the handler's item list as a playlist-item list; any exception
			// is logged and null is returned.
			list = (ArrayList) DownloadlistDatabaseHandler.INSTANCE.getAllDownloadlistItems(showType);
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
	
	
	public DownloadListCategory getDownloadListCategory(){
		return downloadCategory;
	}
	
	/**
	 * True as soon as one item is not marked complete; false for a null or empty list.
	 */
	public boolean isDownloading()
	{
		boolean isdownloading = false;
		if(downloadList != null)
		{
			for(PodcastPlaylistItem it : downloadList)
				if(it.isDownloadComplted() == false)
				{
					isdownloading = true;
					break;
				}
		}
		return isdownloading;
	}
	
	/**
	 * Drops items whose file is not found in the download folder and returns the same list object.
	 * Only the in-memory list changes; the database and downloadCategory stay as they were.
	 */
	public ArrayList<PodcastPlaylistItem> validateDownloadList()
	{
		if(downloadList != null)
		{
			Iterator<PodcastPlaylistItem> iterator = downloadList.iterator();
			while(iterator.hasNext())
			{
				PodcastPlaylistItem it = iterator.next();
				File f = checkFileExist(it.getGUID(), directoryPath);
				if( f == null)
				{
					Log.d("validateDownloadList", "item removed:" + it.getTitle());
					iterator.remove();
				}
			}
		}
		
		return downloadList;
	}
	
	//addDownloadItem
	public void addDownloadItem(PodcastPlaylistItem item)
	{
		// Duplicates are found by GUID with TextUtils.equals, which counts two nulls as equal; a
		// duplicate is ignored and not downloaded again.
		if(item != null)
		{
			if(downloadList != null)
			{
				for(PodcastPlaylistItem it : downloadList)
					if(TextUtils.equals(it.getGUID(), item.getGUID()))
						return;
			}
			else
				downloadList = new ArrayList<PodcastPlaylistItem>();
			
			// The item is listed before enqueueing, so it stays in the list even if the download
			// fails to start; it is not written to the database or placed in a section here.
			downloadList.add(item);
			startDownload(item);
		}
	}
	
	//remove download
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public PodcastPlaylistItem removeItem(long donwloadId) {
		if(downloadList == null) 
			return null;
		
		try
		{
			// An unknown id gives -1, and downloadList.get(-1) in the private overload throws, so
			// the result is null.
			int position = findItemInDownloadList(donwloadId); 
			return removeItem(position);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	private PodcastPlaylistItem removeItem(int position) {
		if(downloadList == null) 
			return null;
		
		PodcastPlaylistItem item = null;
		try
		{		
			item = downloadList.get(position);
			downloadList.remove(position);
			
			// The list entry is removed first so that the rebuilt sections no longer hold it. The
			// database delete runs asynchronously.
			removeFromDatabase(item);
			
			listToCategory(showType);
			
			// DownloadManager.remove stops the download if it is running and deletes any file it
			// wrote.
			if(downloadManager != null )
				downloadManager.remove(item.getDownloadId());
			
			
			File f = checkFileExist(item.getGUID(), directoryPath);
			if(f!= null)
				f.delete();
			
			// If any step throws, null is returned, even though the earlier steps have already
			// taken effect.
			item.setDownloadProgress(0);
			
		}catch(Exception e)
		{
			item = null;
			e.printStackTrace();
		}
		
		return item;
	}
	
	public PodcastPlaylistItem getDownloadItemFromDownloadId(long id){
		
		// -1 is treated as having no download id.
		if(downloadList == null || id == -1)
			return null;
		
		for(PodcastPlaylistItem it : downloadList)
		{
			if(it.getDownloadId() == id){
				return it;
			}
		}
		return null;
	}
		
	public PodcastPlaylistItem getDownloadItemFromGUID(String GUID){
		if(downloadList == null || GUID == null)
			return null;
		
		for(PodcastPlaylistItem it : downloadList)
		{
			if(it.getGUID().equals(GUID)){
				return it;
			}
		}
		return null;
	}
	
	/**
	 * Call this after the list changes and before updateDownloadProgress. Without a
	 * DownloadManager or a list, the snapshot is cleared and progress polling does nothing.
	 */
	public void updateDownloadIds() {
		if (downloadManager != null && downloadList != null) {
			int i = 0;
			downloadIds = new long[downloadList.size()];
			for (PodcastPlaylistItem it : downloadList) {
				downloadIds[i++] = it.getDownloadId();
			}
		} else {
			downloadIds = null;
		}
	}
	
	@SuppressLint("NewApi")
	public void updateDownloadProgress() {
		if (downloadManager != null && downloadIds != null && downloadIds.length != 0) {
			// query download status
			try {
				DownloadManager.Query query = new DownloadManager.Query();
				// One query covers every id in the snapshot; rows come back only for downloads the
				// system still knows about.
				query.setFilterById(downloadIds);
				Cursor c = downloadManager.query(query);
				if (c == null) {
					Log.d("DownloadListManager", "getItemDownloadStatus not found");
				} else {
					if (c.moveToFirst()) {
						do {
							int progress = 0;
							long downloadId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
							PodcastPlaylistItem item = getDownloadItemFromDownloadId(downloadId);
							long bytes_downloaded = c.getLong(c
									.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
							long bytes_total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
							// Progress is in tenths of a percent, from 0 to 1000: 3,000,000 of
							// 12,000,000 bytes gives 0.25 * 1000 = 250. A total that is not
							// positive, as when the size is not yet known, leaves progress at 0.
							if (bytes_total > 0)
								progress = (int) ((float) bytes_downloaded / bytes_total * 1000);
							item.setDownloadProgress(progress);
						} while (c.moveToNext());
					}
					c.close();
				}
			} catch (Exception e) {
				// Any exception ends the pass and is logged; rows after it are not updated.
				e.printStackTrace();
			}
		}
	}
		
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public boolean onDownloadCompleted(long downloadId)
	{
		// Returns true only when the system reports this id as successful and a list item carries
		// it, and that item is then marked complete. A failed or still-running download returns
		// false and leaves the item unchanged.
		if(downloadManager == null  || downloadId == -1)
			return false;
		// query download status
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		boolean isCompleted = false;
		
		PodcastPlaylistItem item = null;
		if(c == null)
		{
			Log.d("DownloadListManager", "getItemDownloadStatus not found");
		}else{	
			// Filtering by a single id gives at most one row, so only the first row is read.
			if (c.moveToFirst()) 
			{
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if(status == DownloadManager.STATUS_SUCCESSFUL)
				{
					for(PodcastPlaylistItem it : downloadList)
					{
						if(it.getDownloadId() == downloadId)
						{
							item = it;
							isCompleted = true;
							//set progress to complete
							item.setDownloadCompleted();
							break;
						}
					}
				}
			}
			c.close();
		}
		return isCompleted;
	}
	
	
	/**
	 * Returns the text after the last '/': "a/b/ep.mp3" gives "ep.mp3". A string without '/' gives
	 * null, and a null argument throws.
	 */
	private static String getFilename(String filename) {
		String file = null;
        int idx = filename.lastIndexOf("/");
        if(idx != -1)
        {
        	file = filename.substring(idx + 1);
        }
        return file;
	}
		
	/**
	 * Resolves the folder under the external storage root and creates any missing parents. Returns
	 * its path, or null when creating fails or an exception occurs.
	 */
	private static String createDirIfNotExists(String directoryName) {
		String directoryPath = null;
		try
		{
			File file = new File(Environment.getExternalStorageDirectory(), directoryName);
	        if (!file.exists() && !file.mkdirs()) {
	            Log.e("PodcastPlayer:", "Problem creating folder");
	        }else{
	            directoryPath = file.toString();
	        }
        }catch(Exception e)
		{
			e.printStackTrace();
		}
        
        return directoryPath;
	}
	
	/**
	 * Position of the first item whose GUID equals urlString, or -1 when none does.
	 */
	private int findItemInDownloadList(String urlString)
	{
		int position = 0;
		if(downloadList != null)
		{
			for(PodcastPlaylistItem it : downloadList )
			{
				if(TextUtils.equals(it.getGUID(), urlString))
					return position;
				position++;
			}
		}
		return -1;
	}

	/**
	 * Lookup by download id; -1 or a null list gives -1.
	 */
	public int findItemInDownloadList(long downloadId)
	{
		int position = 0;
		if(downloadList != null && downloadId != -1)
		{
			for(PodcastPlaylistItem it : downloadList )
			{
				if(it.getDownloadId() == downloadId)
					return position;
				position++;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the absolute local path when the file exists. Otherwise it returns the GUID itself
	 * and, as a side effect, removes the matching item from the list, the database and
	 * DownloadManager.
	 */
	public String getFileUrl(PodcastPlaylistItem item)
	{
		String fileUrl = item.getGUID();
		String path = getDownloadFilePath(fileUrl, directoryPath);
	
		//not exist. so remove item from download list
		if(path == null){
			try
			{
				int pos = findItemInDownloadList(fileUrl);
				if(pos != -1)
				removeItem(pos);
			}catch(Exception e){
				e.printStackTrace();
				}
			}else{
				fileUrl = path;
			}
		return fileUrl; 
	}
	
	private static String getDownloadFilePath(String fileUrl, String filepath )
	{
		 String retPath = null;
		 File f = checkFileExist(fileUrl, filepath);
		 if(f != null)
			 retPath = f.getAbsolutePath();
		return retPath;
	}
	
	/**
	 * Returns the file in the cached folder named after the GUID's last segment. Returns null when
	 * that file does not exist, when the folder cannot be made, or when the name is null, because
	 * new File with a null child throws and the exception is caught.
	 */
	private static File checkFileExist(String fileUrl, String filepath)
	{
		 File retfile = null; 
		 if(extStorageDirectory == null)
		 {
			 // Only the first successful call fixes the folder; later calls use the cached path
			 // whatever filepath they pass.
			 extStorageDirectory = DownloadListManager.createDirIfNotExists(filepath);
			 if(extStorageDirectory == null) 
				 return null;
		 }
			 
		 try
		 {
			String fileName = getFilename(fileUrl);
			File f = new File(extStorageDirectory, fileName);
			if (f != null && f.exists()) {
				retfile = f;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retfile;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startDownload(PodcastPlaylistItem item){
		if(downloadManager == null)
			return;
		
		if(extStorageDirectory == null) 
			extStorageDirectory = DownloadListManager.createDirIfNotExists(directoryPath);
		
		try
		{
		Uri Download_Uri = Uri.parse(item.getGUID());
		// The destination file has the same name that checkFileExist later looks for, so a
		// finished download is found by its GUID.
		String destPath = "file://" + extStorageDirectory +"/" + getFilename(item.getGUID());
		Uri DestinationPath = Uri.parse(destPath);
		DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

		// Downloads may use Wi-Fi or mobile data, but not while roaming.
		request.setAllowedOverRoaming(false);
		request.setAllowedNetworkTypes(
				DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		if( apiVersion >= Build.VERSION_CODES.HONEYCOMB)
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		request.setDestinationUri(DestinationPath);
		
		// enqueue returns the id that the progress and completion queries match against; progress
		// restarts at 0.
		item.setDownloadId(downloadManager.enqueue(request));
		item.setDownloadProgress(0);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * synchronized covers only starting the thread. The write runs later on its own thread, so
	 * writes from separate calls have no fixed order, and failures are only logged.
	 */
	synchronized public void addToDatabase(final DownloadlistItem item){
		if(item == null)
			return;

		//save to database
		new Thread() {
		    public void run() {
		    	try {
		    		DownloadlistDatabaseHandler.INSTANCE.addDownloadlistItem(item);
		    	} catch (Exception e) {
		        e.printStackTrace();
				}
		    }
		}.start();
	}
	
	synchronized public void updateDatabase(final PodcastPlaylistItem item){
		// An item that is not a DownloadlistItem fails the cast inside run(), where it is caught
		// and logged.
		if(item == null)
			return;
		//save to database
		new Thread() {
		    public void run() {
		    	try {
		    		DownloadlistDatabaseHandler.INSTANCE.updateDownloadlistItem((DownloadlistItem) item);
		    	} catch (Exception e) {
		        e.printStackTrace();
				}
		    }
		}.start();
	}
	
	
	synchronized private void removeFromDatabase(final PodcastPlaylistItem playlistItem)
	{
		if(playlistItem == null)
			return;
		
		//delete from database
		new Thread() {
		    public void run() {
		    	try {
		    		// Like the other writes this runs asynchronously; an item that is not a
		    		// DownloadlistItem fails the cast here and nothing is deleted.
		    		DownloadlistDatabaseHandler.INSTANCE.deleteDownloadlistItem((DownloadlistItem) playlistItem);
		    	} catch (Exception e) {
		        e.printStackTrace();
				}
		    }
		}.start();

	}
	
}

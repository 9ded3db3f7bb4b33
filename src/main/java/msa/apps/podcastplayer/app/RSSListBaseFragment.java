/*
 * Loads a feed playlist or the download list on a background task and binds the result to this
 * fragment's list views. The radio buttons, the refresh button and onActivityCreated all lead to a
 * load; startLoadPlaylistTask shows the progress bar, empties the list, cancels any running task
 * and starts a new LoadPlaylistAsyncTask. That task copies the current settings when it is built,
 * does the loading in doInBackground, then on the UI thread fills podcastlist and a list adapter,
 * or an expandable download list adapter. The podcastlist field is shared with the share and star
 * handlers, which index it by the clicked view's tag. Subclasses supply the list view, the item
 * button listener and their own setup step.
 */
package msa.apps.podcastplayer.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.adapter.DownloadExpandableListAdapter;
import msa.apps.podcastplayer.adapter.PodcastListAdapter;
import msa.apps.podcastplayer.adapter.TextNewsListAdapter;
import msa.apps.podcastplayer.category.PlaySourceType;
import msa.apps.podcastplayer.category.PodcastSource;
import msa.apps.podcastplayer.downloadlist.DownloadListManager;
import msa.apps.podcastplayer.downloadlist.ShowDownloadListType;
import msa.apps.podcastplayer.helper.AppSettingHelper;
import msa.apps.podcastplayer.playlist.ImageDownloader;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItemManager;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItemManager.LoadPlaylistMethod;
import msa.apps.podcastplayer.playlist.ShowPlaylist;

public abstract class RSSListBaseFragment extends BaseFragment {

	/**
	 * Replaced as a whole by onPlayListPostExecute with the task's result, and the same reference
	 * goes to the adapter, so view-tag positions index the rows shown.
	 */
	protected ArrayList<PodcastPlaylistItem> podcastlist = new ArrayList<PodcastPlaylistItem>();
	
	public static final String TAG = RSSListBaseFragment.class.getName();
	/**
	 * Passed as the size argument to imageDownloader.download for the feed image in the header.
	 */
	private final static int RSS_IMAGE_SIZE = 88;
 	
    private final ImageDownloader imageDownloader = new ImageDownloader();

    /**
     * Holds at most one running task; cancelLoadPlaylistAsyncTask clears it, but a task that
     * finishes normally stays referenced until the next start.
     */
    private LoadPlaylistAsyncTask loadPlaylistAsyncTasker;

	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// The inherited paused flag is reset here so only the first creation after a pause takes
		// the database-only path.
		if(paused){
			
			paused = false;
			
			// After a pause, reload from the database once and restore the configured load method
			LoadPlaylistMethod loadMethod = AppSettingHelper.getLoadPlaylistMethod();
			// The global load method is overridden only for the duration of the load() call and is
			// put back right after, so later refreshes use the user's setting again.
			AppSettingHelper.setLoadPlaylistMethod(LoadPlaylistMethod.LOAD_DATABASE);
			load();
			AppSettingHelper.setLoadPlaylistMethod(loadMethod);
		} else {
			load();
		}
		
		
		initRSSPlayListActivity();
		initUIControlsListners();

	}
	
	
	@Override
	public void onStop() {
		
		super.onStop();
		// Cancelling here means AppSettingHelper-driven results are not bound to views after the
		// fragment stops; a cancelled AsyncTask runs onCancelled instead of onPostExecute.
		cancelLoadPlaylistAsyncTask();

	}
	
	protected void initUIControlsListners(){
		
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_show);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Any other checked id, including -1 when the group is cleared, starts no load.
			public void onCheckedChanged(RadioGroup group, int radioCheckedId) {
				if (radioCheckedId == R.id.radioButton_show_all)
					onShowAllPlaylistClick();
				else if (radioCheckedId == R.id.radioButton_show_new)
					onShowNewPlaylistClick();
				else if (radioCheckedId == R.id.radioButton_show_playlist_favorite)
					onShowFavoritePlaylistClick();
			}
		});
		
		ImageButton btnRefresh = (ImageButton) findViewById(R.id.button_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefreshButtonClickHandler(v);
			}
		});
		
		ImageButton btnNowPlaying = (ImageButton) findViewById(R.id.button_now_playing);
		btnNowPlaying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAbstractPodcastPlayerActivity().onNowPlayingClick(v);
			}
		});
	}
	
	/**
	 * If the layout has no progress bar, nothing changes, not even the feed header.
	 */
	protected void DisplayProgressDialog(){
		
		ProgressBar progbar = (ProgressBar) findViewById(R.id.progressBar_load_list);
		if(progbar != null){
			if(progbar.getVisibility() != View.VISIBLE){
				progbar.setVisibility(View.VISIBLE);
			}
		
			displayPlaylistRSSControls(false);
		}
	}
	
	/**
	 * The layout's current visibility gates both changes, so when layoutRss is already GONE a hide
	 * call leaves the refresh button as it is. When hidden, the button uses INVISIBLE and keeps
	 * its space, while the header collapses with GONE.
	 */
	protected void displayPlaylistRSSControls(boolean display){
		
    	LinearLayout layoutRss = (LinearLayout) findViewById(R.id.linearLayout_rss);
		ImageButton button_refresh = (ImageButton) findViewById(R.id.button_refresh);
		
    	if(display){
	    	if(layoutRss.getVisibility() != View.VISIBLE){
	    		layoutRss.setVisibility(View.VISIBLE);
	    		button_refresh.setVisibility(View.VISIBLE);
	    	}


    	} else {
	    	if(layoutRss.getVisibility() != View.GONE){
	    		layoutRss.setVisibility(View.GONE);
	    		button_refresh.setVisibility(View.INVISIBLE);	    		
	    	}
    	}
	}
	
	/**
	 * Only the bar is hidden; the feed header and refresh button are restored by the post-execute
	 * paths.
	 */
	protected void dismissProgressDialog(){
		
		ProgressBar progbar = (ProgressBar) findViewById(R.id.progressBar_load_list);
		if(progbar != null){
			progbar.setVisibility(View.GONE);
		}
	}
	
	public PodcastPlaylistItemManager getPodcastPlaylistItemManager(){
		return getAbstractPodcastPlayerActivity().getPodcastPlaylistItemManager();
	}
	

    /**
     * The view's tag must be an Integer position into podcastlist; errors from the lookup or the
     * share call are printed and dropped.
     */
    public void onShareClickHandler(View view) {
    	
		int position = (Integer) view.getTag();
		if ((podcastlist != null) && (!podcastlist.isEmpty())){
			try{
				PodcastPlaylistItem item = podcastlist.get(position);
				getAbstractPodcastPlayerActivity().onShareClickHandler(item);
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}

    }
    
	/**
	 * Toggles the item's favorite flag, swaps the star icon to match and writes the item back
	 * through the playlist manager. The tag position must lie inside podcastlist, as no exception
	 * is caught here.
	 */
	public void onItemStarClick(View view) {
		
		int position = (Integer) view.getTag();
		if ((podcastlist != null) && (!podcastlist.isEmpty())) {
			PodcastPlaylistItem item = podcastlist.get(position);
			boolean hasStar = item.isFavorite();
			if (hasStar) {
				item.setFavorite(false);
				((ImageView) view).setImageResource(R.drawable.favs2_gray_metro_48);
			} else {
				item.setFavorite(true);
				((ImageView) view).setImageResource(R.drawable.favs2_blue_metro_48);
			}
			getPodcastPlaylistItemManager().updateDatabase(item);
		}
	}
	
	/**
	 * cancel(true) may interrupt doInBackground; clearing the field lets the next call skip a task
	 * that is already stopped.
	 */
	protected void cancelLoadPlaylistAsyncTask(){
		
		if(loadPlaylistAsyncTasker != null){
			loadPlaylistAsyncTasker.cancel(true);
			loadPlaylistAsyncTasker = null;
		}
	}
	
	/**
	 * The order matters: the list is emptied and the old task cancelled before the new one starts,
	 * so a slower earlier task cannot bind its stale result over the new one.
	 */
	protected void startLoadPlaylistTask(LoadPlaylistMethod loadMethod){
		
		DisplayProgressDialog();
		resetListView();
		cancelLoadPlaylistAsyncTask();
		loadPlaylistAsyncTasker = new LoadPlaylistAsyncTask(loadMethod);
		loadPlaylistAsyncTasker.execute();
	}
	
	/**
	 * Empty hook, called once the download list adapter is set.
	 */
	protected void downloadProgressUpdater(){};
	
    public void onRefreshButtonClickHandler(View view) {
    	// Refresh always goes to the web, unlike the filter buttons.
    	startLoadPlaylistTask(LoadPlaylistMethod.LOAD_WEB);
    	
    }
	
	/**
	 * The type must be stored before startLoadPlaylistTask, because the task's constructor reads
	 * AppSettingHelper.getShowPlaylistType; it is also saved under "show_playlist" so it outlasts
	 * the process.
	 */
	private void updateShowPlayType(ShowPlaylist showPlaylistType){
		
		AppSettingHelper.setShowPlaylistType(showPlaylistType);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("show_playlist", showPlaylistType.getValue());
		editor.commit();
	}
	
    /**
     * Each filter button only re-reads stored items with the new filter; no web fetch is made.
     */
    public void onShowNewPlaylistClick() {
    	
    	updateShowPlayType(ShowPlaylist.PLAYLIST_NEW);
    	startLoadPlaylistTask(LoadPlaylistMethod.LOAD_DATABASE);

    }
    
	public void onShowFavoritePlaylistClick() {
		
		updateShowPlayType(ShowPlaylist.PLAYLIST_FAVORITE);
		startLoadPlaylistTask(LoadPlaylistMethod.LOAD_DATABASE);

	}
	
    public void onShowAllPlaylistClick() {
    	
    	updateShowPlayType(ShowPlaylist.PLAYLIST_ALL);
    	startLoadPlaylistTask(LoadPlaylistMethod.LOAD_DATABASE);

    }
    
    /**
     * Empty here.
     */
    public void onShowDownloadsPlaylistClick(){}
    
    
	/**
	 * Uses the current pod source's title; a layout without the title view is left untouched.
	 */
	public void setTitle(){
		
        final PodcastSource podSource = AppSettingHelper.getPodSource();
        String title = podSource.getTitle();
        TextView tv = (TextView) findViewById(R.id.textView_playlist_title);
    	if(tv != null){
    		tv.setText(title);
    	}
	}
	
	/**
	 * A null adapter clears the rows shown while the new load runs.
	 */
	protected void resetListView() {
		ListView listView = getListView();
		if(listView != null) {
			listView.setAdapter(null);
		}
	}
	
	abstract protected View.OnClickListener getItemButtonClickListener();
	
	abstract protected void initRSSPlayListActivity();
	
	abstract protected ListView getListView();

    private class LoadPlaylistAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final LoadPlaylistMethod loadMethod;
        private ShowPlaylist showPlaylistType;
        private ShowDownloadListType showDownloadListType;
        
        private PodcastSource podSource;
        private String loading_short_id;
    	private ArrayList<PodcastPlaylistItem> playlist = null;

        /**
         * Settings are copied when the task is built on the caller's thread, so changing them
         * later does not affect a run already started.
         */
        public LoadPlaylistAsyncTask(LoadPlaylistMethod loadMethod) {
            this.loadMethod = loadMethod;
            playlist = null;
            podSource = AppSettingHelper.getPodSource();
            showPlaylistType = AppSettingHelper.getShowPlaylistType();
            showDownloadListType = AppSettingHelper.getShowDownloadListType();
        }
        
		@Override
		protected Boolean doInBackground(Void... params) {

        	boolean isLoaded = true;
        	try{
        		
        		if(this.loadMethod != LoadPlaylistMethod.LOAD_DOWNLOAD){
        			
					// A news source gets a "news" prefix, so id "42" becomes "news42" and differs
					// from a podcast source with the same id.
					loading_short_id = podSource.getUrlId();
					if(podSource.getPlaySourceType() == PlaySourceType.NEWS){
						loading_short_id = "news" + loading_short_id;
					}
					
					String podcast_xmlurl = getAbstractPodcastPlayerActivity().getXMLurl(podSource);
				
					PlaySourceType sourceType = podSource.getPlaySourceType();
					PodcastPlaylistItemManager playlistItemManager = getPodcastPlaylistItemManager();
					playlist = playlistItemManager.loadPodcastPlaylist(loading_short_id, 
        				podcast_xmlurl, loadMethod ,AppSettingHelper.isLoadOnlineList(), 
        				showPlaylistType, sourceType);
        			
	        		// Only loads that reach the web refresh the feed description and image URL;
	        		// database loads keep whatever podSource already holds.
	        		if(loadMethod == LoadPlaylistMethod.LOAD_ALL || loadMethod == LoadPlaylistMethod.LOAD_WEB){
	        			
	        			String rssDescription = playlistItemManager.getRssDescrition();
						String rssImgUrl = playlistItemManager.getRssImgUrl();
						podSource.setRSSDescription(rssDescription);
						podSource.setRSSImageUrl(rssImgUrl);
						
	        		}
        			
        		} else {
        			// This branch reads the download list type again rather than using the copied
        			// field, and leaves playlist null unless the migration below runs.
        			DownloadListManager.INSTANCE.loadDownloadList(AppSettingHelper.getShowDownloadListType());
                    // One-time migration of the legacy download list stored in the database
                    if(AppSettingHelper.isReadLegacyDownloadList()) {
                    	PodcastPlaylistItemManager playlistItemManager = getPodcastPlaylistItemManager();
                    	// All stored items under this key are read, removed from the database and
                    	// the flag cleared in both the helper and preferences before they are
                    	// handed to DownloadListManager, so the migration runs once.
                    	playlist = playlistItemManager.loadFromDatabase(ShowPlaylist.PLAYLIST_ALL, "0.xml");
                    	playlistItemManager.removeFromDatabase(playlist);
						AppSettingHelper.setReadLegacyDownloadList(false);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("readLegacyDownloadList", false);
						editor.commit();
            			DownloadListManager.INSTANCE.loadLegacyDownloadList(playlist);
                    }

        		}
        	} catch (Exception ex){
        		ex.printStackTrace();
        		// Any exception from either branch turns into a false result, which onPostExecute
        		// treats as a failed load.
        		isLoaded = false;
        	}
    		return isLoaded;			
		}

		@Override
		protected void onCancelled() {
			// Only the progress bar is hidden; the list stays empty after resetListView.
			dismissProgressDialog();
		}
        
        @Override
        protected void onPostExecute(Boolean result) {

        	dismissProgressDialog();
        	// On failure no adapter is set, so the list stays empty.
        	if(!result){
        		Log.d(TAG, "LoadPlaylistAsyncTask Error");
        		// The refresh button, hidden while loading, comes back so the load can be retried.
        		findViewById(R.id.button_refresh).setVisibility(View.VISIBLE);
        	} else {
	        	if(loadMethod == LoadPlaylistMethod.LOAD_DOWNLOAD){
	        		onDownloadListPostExecute();
	        	} else {
	        		onPlayListPostExecute();
	        	}
	        }

            
        }
        

        protected void onDownloadListPostExecute(){
        	
    		RadioButton rbtn_by_date = (RadioButton) findViewById(R.id.radioButton_download_show_by_date);
    		RadioButton rbtn_by_show = (RadioButton) findViewById(R.id.radioButton_download_show_by_show);
    		
    		try{
	    		// The radio buttons follow the type copied when the task was built; exceptions
	    		// while binding are only logged.
	    		rbtn_by_date.setChecked(showDownloadListType == ShowDownloadListType.DLIST_BY_DATE);
	    		rbtn_by_show.setChecked(showDownloadListType == ShowDownloadListType.DLIST_BY_SHOW);
	    		DownloadExpandableListAdapter categoryListAdapter = new DownloadExpandableListAdapter(getContext());
	    		categoryListAdapter.setItemButtonListeners(getItemButtonClickListener());
	    		ExpandableListView categoryELV = (ExpandableListView) findViewById(R.id.list_download);
	    		categoryELV.setAdapter(categoryListAdapter);
	    		downloadProgressUpdater();
	    		
        	} catch(Exception ex){
        		Log.w(TAG,"handle podcastlist load Message Exception");
        	}	        		
        }
        
        protected void onPlayListPostExecute(){
        	
        	// podcastlist now points at this run's list, which may be null if the manager returned
        	// none.
        	podcastlist = playlist;
        	RadioButton rbtn_all= (RadioButton) findViewById(R.id.radioButton_show_all);
    		RadioButton rbtn_new = (RadioButton) findViewById(R.id.radioButton_show_new);
    		RadioButton rbtn_fav = (RadioButton) findViewById(R.id.radioButton_show_playlist_favorite);

    		try{
    			rbtn_all.setChecked(showPlaylistType == ShowPlaylist.PLAYLIST_ALL);
    			rbtn_new.setChecked(showPlaylistType == ShowPlaylist.PLAYLIST_NEW);
    			rbtn_fav.setChecked(showPlaylistType == ShowPlaylist.PLAYLIST_FAVORITE);
    			
    			// With neither description nor image, the header stays hidden but refresh is made
    			// visible again, since DisplayProgressDialog set it INVISIBLE.
    			if(podSource.getRSSImageUrl() == null && podSource.getRSSDescription() == null){
    		    	LinearLayout layoutRss = (LinearLayout) findViewById(R.id.linearLayout_rss);
    		    	ImageButton button_refresh = (ImageButton) findViewById(R.id.button_refresh);

    		    	if(layoutRss.getVisibility() != View.GONE){
    		    		layoutRss.setVisibility(View.GONE);
    		    	}
    		    	
		    		button_refresh.setVisibility(View.VISIBLE);
    			} else {
    				displayPlaylistRSSControls(true);
    			}
    			
    			// News sources use the text adapter, which gets no description setting.
    			if(podSource.getPlaySourceType() == PlaySourceType.NEWS){
    				TextNewsListAdapter listAdapter = new TextNewsListAdapter(getContext());
    				listAdapter.setPodcastList(podcastlist);
    				listAdapter.setItemButtonListeners(getItemButtonClickListener());
    				getListView().setAdapter(listAdapter);
    			}else {
    				PodcastListAdapter listAdapter = new PodcastListAdapter(getContext());
    				listAdapter.setPodcastList(podcastlist);
    				listAdapter.setItemButtonListeners(getItemButtonClickListener());
    				listAdapter.setShowDiscription(AppSettingHelper.isShowDiscription());
    				getListView().setAdapter(listAdapter);
    			}
    				
    			TextView tv = (TextView) findViewById(R.id.text_rss);
    			String rssDescription =  podSource.getRSSDescription();
    			// For this one app short name, news sources show their title in place of the feed
    			// description.
    			if(AppSettingHelper.getAppShortName() == AppSettingHelper.AppShortName.CBC && podSource.getPlaySourceType() == PlaySourceType.NEWS){
    				rssDescription = podSource.getTitle();	
	        	}
    			
    			// If HTML parsing throws, the raw string is shown instead.
    			try {
    				tv.setText(Html.fromHtml(rssDescription));
    			} catch (Exception ex) {
    				tv.setText(rssDescription);
    			}			
    			
    			ImageView rssImageView = (ImageView) findViewById(R.id.image_rss);
    			String image = podSource.getRSSImageUrl();
        		// Without an image URL, the activity supplies an image by url id only when there
        		// is text to show; with neither, the image is hidden.
        		if(image == null){
        			if(rssDescription != null){
        				getAbstractPodcastPlayerActivity().updateRSSImage(podSource.getUrlId(), rssImageView);
        			} else {
        				rssImageView.setVisibility(View.GONE);
        			}
        		} else {
       	    		rssImageView.setVisibility(View.VISIBLE);
        			imageDownloader.download(image, rssImageView, RSS_IMAGE_SIZE);
        		} 		
        	} catch(Exception ex){
        		Log.w(TAG,"handle podcastlist load Message Exception");
        	}	
        }
    }
	
}

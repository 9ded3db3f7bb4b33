/*
 * Binds a list of PodcastPlaylistItem to rows showing a title, a date, a duration, an optional
 * HTML description, and play, star, share and download controls. The list, the description toggle
 * and the click listener are set through setters. The listener is attached only when a row is
 * first inflated, while the description toggle is applied on every bind. Each control's tag holds
 * the row position as an Integer, so the one shared listener can find the item with getItem.
 */
package msa.apps.podcastplayer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;

/**
 * @className PodcastListAdapter
 * @decription This is a podcast list adapter.
 * 
 */
public class PodcastListAdapter extends BaseAdapter {

    private static final String TAG = "PodcastListAdapter";
    /**
     * Holds the caller's list reference; later changes to that list appear only after the adapter
     * is told to redraw.
     */
    private ArrayList<PodcastPlaylistItem> podcastlists;
    private Context mContext;
    /**
     * Scratch field for the item currently being bound; each getView call overwrites it.
     */
    private PodcastPlaylistItem podcastitem;
    /**
     * Read on every bind, so a change takes effect for each row as it is next drawn.
     */
    private boolean showDiscription;
    /**
     * Attached only at inflation, so it must be set before the list builds its first rows.
     */
    private OnClickListener onItemButtonClickListener;

    public PodcastListAdapter(Context _context) {
	this.mContext = _context;
    }

    public void setPodcastList(ArrayList<PodcastPlaylistItem> _podcastlists) {
	this.podcastlists = _podcastlists;
    }

    public void setItemButtonListeners(OnClickListener playListener) {
	this.onItemButtonClickListener = playListener;
    }

    public void setShowDiscription(boolean show) {
	this.showDiscription = show;
    }

    @Override
    public int getCount() {
	// A null list throws inside the try and is counted as zero rows.
	int ret = 0;
	try {
	    ret = podcastlists.size();
	} catch (Exception e) {
	}
	return ret;
    }

    @Override
    public Object getItem(int position) {

	// No guard here: a null list or an out-of-range position throws to the caller.
	return podcastlists.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	LinearLayout v = null;
	ViewHolder holder = null;
	if (convertView == null) {
	    v = (LinearLayout) LayoutInflater.from(mContext).inflate(
		    R.layout.podcast_item, parent, false);
	    holder = new ViewHolder();

	    holder.titleView = (TextView) v.findViewById(R.id.podcast_title);
	    holder.dateView = (TextView) v.findViewById(R.id.item_date);
	    holder.durationView = (TextView) v.findViewById(R.id.item_duration);
	    holder.imgView_play = (ImageButton) v
		    .findViewById(R.id.imageView_item_play_podcast);
	    holder.imgView_star = (ImageView) v
		    .findViewById(R.id.imageView_star);
	    holder.imgView_share = (ImageButton) v
		    .findViewById(R.id.imageView_item_share);
	    holder.descriptionView = (TextView) v
		    .findViewById(R.id.item_description);
	    holder.imgView_download = (ImageButton) v
		    .findViewById(R.id.imageView_item_download);

	    holder.imgView_play.setOnClickListener(onItemButtonClickListener);
	    holder.imgView_star.setOnClickListener(onItemButtonClickListener);
	    holder.imgView_share.setOnClickListener(onItemButtonClickListener);
	    holder.imgView_download.setOnClickListener(onItemButtonClickListener);

	    v.setTag(holder);
	} else {
	    v = (LinearLayout) convertView;
	    holder = (ViewHolder) v.getTag();
	}

	// Visibility is reset on every bind because recycled rows keep the state from their previous
	// item.
	if (showDiscription)
	    holder.descriptionView.setVisibility(View.VISIBLE);
	else
	    holder.descriptionView.setVisibility(View.GONE);

	// If the lookup fails (null list or bad position), the error is logged and the row is returned
	// unchanged, possibly still showing an earlier item.
	try {
	    podcastitem = podcastlists.get(position);
	} catch (Exception ex) {
	    Log.i(TAG, "getView Exception:" + ex.toString());
	    return v;
	}

	// Positions are tagged on each bind, because a recycled row's controls belong to a new
	// position.
	holder.imgView_star.setTag(new Integer(position));
	holder.imgView_share.setTag(new Integer(position));
	holder.imgView_play.setTag(new Integer(position));
	holder.imgView_download.setTag(new Integer(position));

	// Unread items get a bold title and read items a normal one; both branches are set so that
	// recycled rows are reset.
	if (podcastitem.getRead()) {
	    holder.titleView.setTypeface(null, Typeface.NORMAL);
	} else {
	    holder.titleView.setTypeface(null, Typeface.BOLD);
	}

	holder.titleView.setText(podcastitem.getTitle());

	// The description is parsed as HTML; if parsing throws, the raw string is shown instead.
	try {
	    holder.descriptionView.setText(Html.fromHtml(podcastitem
		    .getDescription()));
	} catch (Exception ex) {
	    holder.descriptionView.setText(podcastitem.getDescription());
	}

	holder.durationView.setText(podcastitem.getDuration());

	holder.dateView.setText(podcastitem.getPubDate());

	if (podcastitem.isFavorite())
	    holder.imgView_star.setImageResource(R.drawable.favs2_blue_metro_48);
	else
	    holder.imgView_star.setImageResource(R.drawable.favs2_gray_metro_48);

	return v;
    }

    /**
     * Caches the row's child views so that rebinding a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {

	public TextView titleView;
	public TextView dateView;
	public TextView durationView;
	public TextView descriptionView;
	public ImageButton imgView_play;
	public ImageButton imgView_download;
	public ImageButton imgView_share;
	public ImageView imgView_star;

    }
}

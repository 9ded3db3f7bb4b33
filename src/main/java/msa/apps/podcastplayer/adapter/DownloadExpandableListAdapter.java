/*
 * Shows the app's download list as expandable sections of download items. Every method fetches the
 * current DownloadListCategory from the DownloadListManager singleton instead of caching it, so
 * each redraw reflects the manager's state at that moment. Group rows show a section title and
 * expand themselves as they are drawn. Child rows show a title, a date, a progress bar, a
 * percentage, and play and delete buttons tagged with the download id. The button listener is
 * attached only when a child row is inflated, so setItemButtonListeners has to run before the list
 * builds its rows.
 */
package msa.apps.podcastplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.downloadlist.DownloadListCategory;
import msa.apps.podcastplayer.downloadlist.DownloadListManager;
import msa.apps.podcastplayer.downloadlist.DownloadListSection;
import msa.apps.podcastplayer.downloadlist.DownloadlistItem;

/**
 * @class DownloadExpandableListAdapter
 * @description This is a download list adapter.
 */
public class DownloadExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Attached only when a child row is first inflated; rows created before setItemButtonListeners
     * is called keep whatever listener was set then, possibly none.
     */
    private OnClickListener onItemButtonClickListener;

    public DownloadExpandableListAdapter(Context _context) {
	this.mContext = _context;
    }

    public void setItemButtonListeners(OnClickListener playListener) {
	this.onItemButtonClickListener = playListener;
    }

    @Override
    public DownloadlistItem getChild(int groupPosition, int childPosition) {
	// The category is looked up fresh on each call; a null category yields null rather than an
	// exception.
	DownloadListCategory downloadListCategory = DownloadListManager.INSTANCE
		.getDownloadListCategory();
	return downloadListCategory == null ? null : downloadListCategory
		.getSectionAtIndex(groupPosition).getItemAtIndex(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
	return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
	    boolean isLastChild, View convertView, ViewGroup parent) {
	LinearLayout v = null;
	ChildViewHolder holder = null;
	if (convertView == null) {
	    v = (LinearLayout) LayoutInflater.from(mContext).inflate(
		    R.layout.download_list_item, parent, false);
	    holder = new ChildViewHolder();

	    holder.titleView = (TextView) v.findViewById(R.id.podcast_title);
	    holder.dateView = (TextView) v.findViewById(R.id.item_date);
	    holder.progressView = (TextView) v.findViewById(R.id.item_progress);
	    holder.imgView_play = (ImageButton) v
		    .findViewById(R.id.imageView_item_play);
	    holder.imageView_item_delete = (ImageButton) v
		    .findViewById(R.id.imageView_item_delete);
	    holder.progBar = (ProgressBar) v
		    .findViewById(R.id.progressBar_download);

	    // The listener is wired once here rather than on every bind; recycled rows keep the
	    // listener they were inflated with.
	    holder.imgView_play.setOnClickListener(onItemButtonClickListener);
	    holder.imageView_item_delete
		    .setOnClickListener(onItemButtonClickListener);

	    // The bar's range is 0 to 999, while progress values are in tenths of a percent: 456 fills
	    // 456 of 999 and reads "45.6%". A value of 1000 or more is capped by the bar at its
	    // maximum.
	    holder.progBar.setMax(999);

	    v.setTag(holder);
	} else {
	    v = (LinearLayout) convertView;
	    holder = (ChildViewHolder) v.getTag();
	}

	// Fetched again here rather than passed in, so the row shows the manager's current sections.
	DownloadListCategory downloadListCategory = DownloadListManager.INSTANCE
		.getDownloadListCategory();
	DownloadListSection section = downloadListCategory
		.getSectionAtIndex(groupPosition);

	// Any error while binding, such as an index past the end of the section, is printed, and the
	// row is returned with whatever it already showed, possibly a previous item's values.
	try {
	    DownloadlistItem item = section.getItemAtIndex(childPosition);

	    // Both buttons carry the same download id as a Long; the shared listener tells play from
	    // delete by the clicked view and finds the download by the tag.
	    holder.imgView_play.setTag(new Long(item.getDownloadId()));
	    holder.imageView_item_delete.setTag(new Long(item.getDownloadId()));

	    holder.titleView.setText(item.getTitle());
	    holder.dateView.setText(item.getPubDate());

	    int progress = item.getDownloadProgress();
	    // The bar gets the raw value before the clamp below; only the text is capped.
	    holder.progBar.setProgress(progress);

	    // Caps the text at 100.0%: 1234 becomes 1000, which reads "100.0%".
	    if (progress > 1000)
		progress = 1000;

	    // Converts tenths to a percent with one decimal, e.g. 456 / 10.0 = 45.6 gives "45.6%".
	    // String.format uses the default locale, so the decimal mark may be a comma.
	    String tmp = String.format("%.1f%%", progress / 10.0);
	    holder.progressView.setText(tmp);

	} catch (Exception e) {
	    e.printStackTrace();
	}

	return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
	DownloadListCategory downloadListCategory = DownloadListManager.INSTANCE
		.getDownloadListCategory();
	// A null category reports zero children for every group.
	return downloadListCategory == null ? 0 : downloadListCategory
		.getSectionAtIndex(groupPosition).getCount();
    }

    @Override
    public DownloadListSection getGroup(int groupPosition) {
	DownloadListCategory downloadListCategory = DownloadListManager.INSTANCE
		.getDownloadListCategory();
	return downloadListCategory == null ? null : downloadListCategory
		.getSectionAtIndex(groupPosition);
    }

    @Override
    public int getGroupCount() {
	DownloadListCategory downloadListCategory = DownloadListManager.INSTANCE
		.getDownloadListCategory();
	// Zero groups while the manager has no category, so no rows are requested then.
	return downloadListCategory == null ? 0 : downloadListCategory
		.getSectionCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
	return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
	    View convertView, ViewGroup parent) {
	LinearLayout v = null;
	GroupViewHolder holder = null;
	if (convertView == null) {
	    v = (LinearLayout) LayoutInflater.from(mContext).inflate(
		    R.layout.download_list_group, parent, false);
	    holder = new GroupViewHolder();

	    holder.titleView = (TextView) v.findViewById(R.id.group_title);

	    v.setTag(holder);
	} else {
	    v = (LinearLayout) convertView;
	    holder = (GroupViewHolder) v.getTag();
	}

	DownloadListCategory downloadListCategory = DownloadListManager.INSTANCE
		.getDownloadListCategory();
	try {

	    // Errors here are printed, and the row keeps its recycled title.
	    holder.titleView.setText(downloadListCategory.getSectionAtIndex(
		    groupPosition).getSectionTitle());
	} catch (Exception e) {
	    e.printStackTrace();
	}

	// Every group is expanded as it is drawn, so sections always appear open. The cast throws if
	// the parent is not an ExpandableListView; that exception is printed and the row is still
	// returned.
	try {
	    ExpandableListView eLV = (ExpandableListView) parent;
	    eLV.expandGroup(groupPosition);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return v;
    }

    @Override
    public boolean hasStableIds() {
	// Stable ids are not reported because group and child ids are plain positions.
	return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
	return true;
    }

    private class ChildViewHolder {

	public TextView titleView;
	public TextView progressView;
	public TextView dateView;
	public ImageButton imgView_play;
	public ImageButton imageView_item_delete;
	public ProgressBar progBar;
    }

    private class GroupViewHolder {

	public TextView titleView;
    }
}

/*
 * Adapts a PodcastCategory into a two-level list: each section becomes a group row showing its
 * title, and each PodcastSource in a section becomes a child row with a title, a network name and
 * a star icon. The category is kept in a field that SetPodcastCategory can replace. The count and
 * lookup methods treat a null category as an empty list, while the two view builders read it
 * directly. Rows are recycled through holder objects kept in each view's tag, and every star icon
 * is wired to the one listener given to setItemButtonListeners.
 */
package msa.apps.podcastplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.category.PodcastCategory;
import msa.apps.podcastplayer.category.PodcastCategoryManager;
import msa.apps.podcastplayer.category.PodcastSection;
import msa.apps.podcastplayer.category.PodcastSource;

public class CategoryExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Source of all groups and children; while it is null, the counts are zero and the lookups
     * return null.
     */
    private PodcastCategory podCategory = null;
    /**
     * Attached to the star on every child bind, so a later setItemButtonListeners call also
     * reaches rows that are already inflated and recycled.
     */
    private OnClickListener onItemButtonClickListener;

    public CategoryExpandableListAdapter(Context context,
	    PodcastCategory _podCategory) {
	this.mContext = context;
	podCategory = _podCategory;
    }

    /**
     * Only swaps the reference; it does not call notifyDataSetChanged, so the list keeps its old
     * rows until that is called.
     */
    public void SetPodcastCategory(PodcastCategory _podCategory) {
	podCategory = _podCategory;
    }

    public void setItemButtonListeners(OnClickListener playListener) {
	this.onItemButtonClickListener = playListener;
    }

    @Override
    public PodcastSource getChild(int groupPosition, int childPosition) {
	return podCategory == null ? null : podCategory.getSectionAtIndex(
		groupPosition).getItemAtIndex(childPosition);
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
	// Inflation and view lookups happen only for a fresh row; a recycled row gets its holder back
	// from the tag instead.
	if (convertView == null) {
	    v = (LinearLayout) LayoutInflater.from(mContext).inflate(
		    R.layout.category_child, parent, false);
	    holder = new ChildViewHolder();

	    holder.titleView = (TextView) v.findViewById(R.id.radio_title);
	    holder.networkView = (TextView) v.findViewById(R.id.radio_network);
	    holder.imgView_star = (ImageView) v
		    .findViewById(R.id.imageView_category_star);

	    v.setTag(holder);
	} else {
	    v = (LinearLayout) convertView;
	    holder = (ChildViewHolder) v.getTag();
	}

	// Binding assumes a category is set, which holds when rows are requested only while
	// getGroupCount is above zero.
	PodcastSection section = podCategory.getSectionAtIndex(groupPosition);
	PodcastSource item = section.getItemAtIndex(childPosition);

	holder.titleView.setText(item.getTitle());
	holder.networkView.setText(item.getNetwork());
	// The star's tag carries a PodcastSource built from this item, so the shared click listener
	// can tell from the clicked view which source was tapped.
	holder.imgView_star.setTag(new PodcastSource(item));
	// The icon is set on both branches because a recycled row still shows the previous item's star
	// state.
	if (PodcastCategoryManager.isFavorite(item)) {
	    holder.imgView_star.setImageResource(R.drawable.favs2_blue_metro_48);
	} else {
	    holder.imgView_star.setImageResource(R.drawable.favs2_gray_metro_48);
	}

	holder.imgView_star.setOnClickListener(onItemButtonClickListener);

	return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
	// Each group's child count is the size of the matching section, so group and child indexes map
	// straight onto the category's indexes.
	return podCategory == null ? 0 : podCategory.getSectionAtIndex(
		groupPosition).getCount();
    }

    @Override
    public PodcastSection getGroup(int groupPosition) {
	return podCategory == null ? null : podCategory
		.getSectionAtIndex(groupPosition);
    }

    @Override
    public int getGroupCount() {
	return podCategory == null ? 0 : podCategory.getSectionCount();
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
		    R.layout.category_group, parent, false);
	    holder = new GroupViewHolder();

	    holder.titleView = (TextView) v.findViewById(R.id.group_title);

	    v.setTag(holder);
	} else {
	    v = (LinearLayout) convertView;
	    holder = (GroupViewHolder) v.getTag();
	}
	holder.titleView.setText(podCategory.getSectionAtIndex(groupPosition)
		.getSectionTitle());

	return v;
    }

    @Override
    public boolean hasStableIds() {
	// Stable ids are reported even though the ids are plain positions.
	return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
	return true;
    }

    /**
     * Caches the child row's views so that rebinding a recycled row skips the findViewById
     * lookups.
     */
    private class ChildViewHolder {

	public TextView titleView;
	public TextView networkView;
	public ImageView imgView_star;
    }

    private class GroupViewHolder {

	public TextView titleView;

    }
}

/*
 * Feeds an expandable list with group headings taken from a list of titles and, under each
 * heading, the PromoteItem rows stored in the map under that title. Each group position first
 * indexes the groups list, and the title found there is the key into the children map. Every title
 * therefore needs a map entry, or the child lookups throw a NullPointerException. Group rows show
 * the title in bold, and child rows show an icon and a title. Row views are reused when the list
 * hands one back and inflated otherwise.
 */
package com.calletor.gpsmapcamera.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calletor.gpsmapcamera.R;

import java.util.HashMap;
import java.util.List;

public class GroupListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> groups;
    /**
     * Keyed by the exact strings held in groups; a title with no key here makes getChild and
     * getChildrenCount fail.
     */
    private HashMap<String, List<PromoteItem>> children;

    /*
     * Constructor
     */
    public GroupListAdapter(Context context, List<String> groups,
                            HashMap<String, List<PromoteItem>> children) {

        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.ExpandableListAdapter#getChild(int, int)
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Two-step lookup: groupPosition 1 picks groups.get(1) as the key, the map yields that
        // group's list, then childPosition picks the item; positions out of range throw
        // IndexOutOfBoundsException.
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.ExpandableListAdapter#getChildId(int, int)
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // The id is only the position inside the group, so children of different groups share ids
        // and an id moves with its position, which the false from hasStableIds declares.
        return childPosition;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.ExpandableListAdapter#getChildView(int, int, boolean,
     * android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final PromoteItem promoteItem = (PromoteItem) getChild(groupPosition, childPosition);

        if (convertView == null) {

            final LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout parameters on the root of the item layout are
            // not resolved against the list.
            convertView = inflater.inflate(R.layout.explv_promote_list_item, null);
        }

        // Bind view
        final ImageView iconImage = (ImageView) convertView.findViewById(R.id.iv_list_item);
        final TextView titleTv = (TextView) convertView.findViewById(R.id.tv_list_item);

        // getIconRes must be a valid drawable id; an item whose setIconRes was never called holds
        // 0 and getDrawable throws Resources.NotFoundException.
        iconImage.setImageDrawable(context.getResources().getDrawable(promoteItem.getIconRes()));
        titleTv.setText(promoteItem.getTitle());

        return convertView;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groups.get(groupPosition)).size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     */
    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.ExpandableListAdapter#getGroupId(int)
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.ExpandableListAdapter#getGroupView(int, boolean,
     * android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        final String groupTitle = (String) getGroup(groupPosition);

        if (convertView == null) {

            // Make view
            final LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.explv_promote_list_group, null);
        }

        // Bind view
        final TextView groupTv = (TextView) convertView.findViewById(R.id.tv_list_group);
        // A null typeface with BOLD gives the default family in bold; it is set on every bind, so
        // recycled views always match.
        groupTv.setTypeface(null, Typeface.BOLD);
        groupTv.setText(groupTitle);

        return convertView;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.ExpandableListAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on child rows reach the list's child click listener.
        return true;
    }

}

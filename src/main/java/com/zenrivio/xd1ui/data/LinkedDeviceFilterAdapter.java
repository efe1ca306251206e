/*
 * Backs an expandable filter list of linked devices: each group is a title string, and its
 * children are the LinkedDeviceInfo entries stored under that exact title in the map. Group and
 * child rows are RadioButtons inflated from two layouts and reused through convertView, with their
 * text colour picked from the isTablet boolean resource.
 */
package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RadioButton;

import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.xd1ui.ResourceIds;

import java.util.HashMap;
import java.util.List;

public class LinkedDeviceFilterAdapter extends BaseExpandableListAdapter
{

    /**
     * list of group titles
     */
    private List<String> groupTitles;

    /**
     * map of group title to the linked device items of that group
     */
    private HashMap<String, List<LinkedDeviceInfo>> childrenByGroup;

    private Context context;

    /**
     * Every title in groupTitles needs a non-null list in the map, because getChild and
     * getChildrenCount call methods on the looked-up list directly and would throw on a missing
     * entry.
     */
    public LinkedDeviceFilterAdapter(Context context, List<String> groupTitles,
                                     HashMap<String, List<LinkedDeviceInfo>> childrenByGroup) {
        this.groupTitles = groupTitles;
        this.childrenByGroup = childrenByGroup;
        this.context = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenByGroup.get(groupTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        final LinkedDeviceInfo child = (LinkedDeviceInfo) getChild(groupPosition, childPosition);
        String childText = null;
        // Cloud-type devices join name and type, so a device named Office with cloud type T reads
        // "Office's T"; other devices show the name alone.
        if (XD1SourceUtils.isCloudType(child.getDeviceType())) {
            childText = child.getDeviceName() + "\'s " + child.getDeviceType();
        } else {
            childText = child.getDeviceName();
        }
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(ResourceIds.LayoutRes.filter_expand_child, parent, false);
        }

        RadioButton txtListChild = (RadioButton) convertView.findViewById(ResourceIds.IdRes.child);
        // The colour is set on every bind, not only on inflation, so a reused row always gets the
        // colour for the current configuration.
        if (context.getResources().getBoolean(ResourceIds.BoolRes.isTablet)) {
            txtListChild.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.white_white));
        } else {
            txtListChild.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.black));
        }

        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenByGroup.get(groupTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Group rows show the title string itself.
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(ResourceIds.LayoutRes.filter_expand_header, parent, false);
        }
        RadioButton lblListHeader = (RadioButton) convertView.findViewById(ResourceIds.IdRes.header);
        if (context.getResources().getBoolean(ResourceIds.BoolRes.isTablet)) {
            lblListHeader.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.white_white));
        } else {
            lblListHeader.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.black));
        }
        lblListHeader.setText(headerTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report selectable so the list delivers child click events for them.
        return true;
    }
}

/*
 * Adapts a list of FaqItem to an expandable list. Each item is a group whose header shows its
 * title. Expanding a group reveals exactly one child row with the same item's content. Group ids
 * are positions, ids are reported as unstable, and child rows are not selectable.
 */
package com.w38s.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.paketkuotadata.apk.R;
import com.app.model.FaqItem;

import java.util.ArrayList;

/**
 * One group per FAQ entry showing its title; the single child shows its content.
 */
public class FaqAdapter extends BaseExpandableListAdapter {
    /**
     * Rows read from this list on every bind, so entries changed by the owner show once the list
     * view redraws.
     */
    private ArrayList<FaqItem> items;

    public FaqAdapter(ArrayList<FaqItem> items) {
        this.items = items;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every entry has a single answer row, so childPosition is always 0.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).getContent();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent without attaching, so the layout params of
            // faq_list_group apply. Recycled views are reused as given.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(items.get(groupPosition).getTitle());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.content)).setText(items.get(groupPosition).getContent());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}

/*
 * Adapter that fills an expandable list from HelpModel objects: each model is a group showing its
 * title, and its items are children showing their content. Both row kinds use Android's built-in
 * single-text layouts and set text1, reusing a recycled view when one is given. Positions serve as
 * ids, and children are not selectable.
 */
package com.dorrevik.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 帮助适配器: 问题为组, 回答为子项
 */
public final class HelpAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private final List<HelpModel> helpModels;

    public HelpAdapter(Context context, List<HelpModel> helpModels) {
        inflater = LayoutInflater.from(context);
        this.helpModels = helpModels;
    }

    @Override
    public int getGroupCount() {
        return helpModels.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count follows each model's own list; HelpData always puts one item in it.
        return helpModels.get(groupPosition).items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return helpModels.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return helpModels.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return textView(convertView, parent, android.R.layout.simple_expandable_list_item_1,
                helpModels.get(groupPosition).title);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        return textView(convertView, parent, android.R.layout.simple_list_item_1,
                helpModels.get(groupPosition).items.get(childPosition).content);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Recycled views are reused without checking which layout made them; both built-in layouts
     * contain android.R.id.text1, so the lookup and setText work for groups and children alike.
     */
    private View textView(View convertView, ViewGroup parent, int layout, String text) {
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }
}

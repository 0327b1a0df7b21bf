/*
 * Fills the platform simple_list_item_1 row with each DepartmentItem. That row's root is a
 * TextView, so getView reuses the recycled view and replaces its default text with the decoded
 * department name.
 */
package com.zoho.livechat.android.ui.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.DepartmentItem;

import java.util.ArrayList;

/**
 * The departments a new chat can go to, one name a row.
 */
public class DepartmentListAdapter extends ArrayAdapter<DepartmentItem> {

    public DepartmentListAdapter(Context context, ArrayList<DepartmentItem> departments) {
        super(context, android.R.layout.simple_list_item_1, departments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds only because simple_list_item_1 is a single TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(ChatUtils.decodeText(getItem(position).getName()));
        return view;
    }

}

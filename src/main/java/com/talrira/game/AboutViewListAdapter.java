/*
 * Binds each item's colour resource, title and description onto one row layout, which must contain
 * the three ids looked up here.
 */
package com.talrira.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrira.hillclimb.R;

import java.util.List;

/**
 * Shows each AboutListViewItem of the More dialog in the given row layout.
 */
public class AboutViewListAdapter extends ArrayAdapter<AboutListViewItem> {

    private final int mLayoutRes;

    public AboutViewListAdapter(Context context, int layoutRes, List<AboutListViewItem> items) {
        super(context, layoutRes, items);
        mLayoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; a new one is inflated against the parent for its layout
        // params but not attached, since the list adds it itself.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mLayoutRes, parent, false);
        AboutListViewItem item = getItem(position);

        row.findViewById(R.id.about_item_colour).setBackgroundResource(item.colourRes);
        ((TextView) row.findViewById(R.id.about_item_title)).setText(item.title);
        ((TextView) row.findViewById(R.id.about_item_description)).setText(item.description);
        return row;
    }
}

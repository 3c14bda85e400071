/*
 * Adapts an array of titles to list rows. ArrayAdapter fills in the title, then the icon at the
 * same position is set and, in night mode, the title is made white.
 */
package com.Talnelor.deepsleep;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List rows with an icon and a title; light text in night mode.
 */
public class SoundsListAdapter extends ArrayAdapter<String> {

    private final Integer[] icons;
    private final boolean nightMode;

    public SoundsListAdapter(Context context, String[] titles, Integer[] icons, boolean nightMode) {
        // titles and icons must have the same length and order, because getView indexes icons by
        // the title's position.
        super(context, R.layout.list_icon_item, R.id.list_title, titles);
        this.icons = icons;
        this.nightMode = nightMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // the super class sets the title
        View row = super.getView(position, convertView, parent);

        ((ImageView) row.findViewById(R.id.list_icon)).setImageResource(icons[position]);

        // The colour is set only in night mode; since the flag is fixed per adapter, recycled rows
        // always come back with the same colour.
        if (nightMode)
            ((TextView) row.findViewById(R.id.list_title)).setTextColor(Color.WHITE);

        return row;
    }
}

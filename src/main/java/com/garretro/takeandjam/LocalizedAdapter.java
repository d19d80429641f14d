/*
 * Array adapter that shows each string item through L10n.t, both in the closed view and in the
 * drop-down list, while the items it holds stay as given; both view methods let the superclass
 * build the row and then relabel it.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Translate fixed control labels at render time. */
final class LocalizedAdapter extends ArrayAdapter<String> {
    LocalizedAdapter(Context context, int layout, String[] values) {
        super(context, layout, values);
    }

    LocalizedAdapter(Context context, int layout, List<String> values) {
        super(context, layout, values);
    }

    private View translated(View view, int position) {
        // Only TextView rows are relabeled, and any other row view is returned as built. Setting
        // the text after super has filled the view replaces the raw item text it wrote.
        if (view instanceof TextView) ((TextView) view).setText(L10n.t(getItem(position)));
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return translated(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return translated(super.getDropDownView(position, convertView, parent), position);
    }
}

/*
 * A ListPreference whose dialog shows each entry with a colour swatch beside it.
 * onPrepareDialogBuilder finds the index of the stored "key_color" value and builds a ColorAdapter
 * from the entries, a drawable-name array resource and that index. It installs the adapter, with
 * this preference as click listener, before the superclass prepares the builder. The adapter
 * resolves each swatch drawable by name when a row is drawn.
 */
package com.dorvinex.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.dorvinex.common.R;

public class ColorPreference extends ListPreference {
    private final LayoutInflater inflater;
    private ListAdapter adapter;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
    }

    private class ColorAdapter extends ArrayAdapter<CharSequence> {

        private final String[] drawableNames;
        private final int selectedIndex;

        public ColorAdapter(Context context, int resource, CharSequence[] objects, String[] drawableNames,
                            int selectedIndex) {
            super(context, resource, objects);
            this.drawableNames = drawableNames;
            this.selectedIndex = selectedIndex;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = inflater.inflate(R.layout.color_row, parent, false);
            ImageView color = (ImageView) row.findViewById(R.id.colorImage);
            // getIdentifier returns 0 when no drawable has that name, and a background resource of
            // 0 leaves the row with no swatch.
            int drawableId = getContext().getResources().getIdentifier(
                    drawableNames[position],
                    "drawable", getContext().getPackageName());
            color.setBackgroundResource(drawableId);

            CheckedTextView textView = (CheckedTextView) row
                    .findViewById(R.id.tvColor);
            // The row text comes from the colors_old array by position, not from the adapter's
            // items. That array and drawable_colors_old must line up with the entries and be at
            // least as long.
            textView.setText(getContext().getResources()
                    .getStringArray(R.array.colors_old)[position]);
            if (position == selectedIndex) {
                textView.setChecked(true);
            }

            return row;
        }


    }

    @Override
    protected void onPrepareDialogBuilder(android.app.AlertDialog.Builder builder) {
        // Falls back to "0" when nothing is stored. findIndexOfValue returns -1 for a value not
        // among the entry values, and then no row is checked.
        int selected = findIndexOfValue(this.getSharedPreferences().getString("key_color", "0"));
        adapter = new ColorAdapter(this.getContext(), R.layout.color_row, getEntries(), getContext()
                .getResources().getStringArray(R.array.drawable_colors_old), selected);

        builder.setAdapter(adapter, this);
        super.onPrepareDialogBuilder(builder);
    }
}

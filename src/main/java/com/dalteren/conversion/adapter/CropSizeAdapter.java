/*
 * Shows each crop ratio string as one TextView row, reusing the recycled view when given, and
 * colours it from the selection index that SelectableAdapter keeps.
 */
package com.dalteren.conversion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalteren.conversion.R;

import java.util.List;

/**
 * The crop ratio labels; the selected one is shown white on the app colour.
 */
public class CropSizeAdapter extends SelectableAdapter<String> {
    public CropSizeAdapter(Context context, List<String> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout's root must itself be a TextView, because both recycled and new views are
        // cast to one.
        TextView label = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.crop_size_item, parent, false));
        label.setText(data.get(position));
        boolean isSelected = position == selected;
        label.setSelected(isSelected);
        // Both colours are set on every call, since a recycled view still carries the colours of
        // its last row.
        label.setBackgroundColor(context.getResources().getColor(isSelected ? R.color.colorPrimary : R.color.white));
        label.setTextColor(context.getResources().getColor(isSelected ? R.color.white : R.color.text_dark));
        return label;
    }
}

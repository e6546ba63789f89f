package com.dalteren.conversion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalteren.conversion.R;

import java.util.List;

/**
 * The crop ratio labels; the selected one is shown white on the app colour.
 */
public class CropSizeAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> data;
    private int selected = -1;

    public CropSizeAdapter(Context context, List<String> data) {
        this.context = context;
        this.data = data;
    }

    public void setDefSelect(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.crop_size_item, parent, false));
        label.setText(data.get(position));
        boolean isSelected = position == selected;
        label.setSelected(isSelected);
        label.setBackgroundColor(context.getResources().getColor(isSelected ? R.color.colorPrimary : R.color.white));
        label.setTextColor(context.getResources().getColor(isSelected ? R.color.white : R.color.text_dark));
        return label;
    }
}

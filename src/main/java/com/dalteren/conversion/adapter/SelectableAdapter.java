/*
 * Base for list adapters that keep one selected position. Subclasses read data and selected in
 * getView, and setDefSelect redraws all rows after it changes the index.
 */
package com.dalteren.conversion.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list of items of which one is marked as selected.
 */
public abstract class SelectableAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final List<T> data;
    /**
     * -1 means no row is selected, and any index that matches no row also highlights nothing.
     */
    protected int selected = -1;

    protected SelectableAdapter(Context context, List<T> data) {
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
}

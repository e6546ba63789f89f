/*
 * Fills the membership price rows from the tier beans with each tier's name and its price after a
 * yuan sign, and marks the row at the shared selected index.
 */
package com.dalteren.conversion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalteren.conversion.R;
import com.dalteren.conversion.bean.MemberPriceBean;

import java.util.List;

/**
 * The membership tiers with their prices; the selected tier is marked.
 */
public class VipPriceListAdapter extends SelectableAdapter<MemberPriceBean.DataBean> {
    public VipPriceListAdapter(Context context, List<MemberPriceBean.DataBean> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is used as it stands; all its texts and its background are set again
        // below, so nothing from its last row remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.vip_price_item, parent, false);
        ((TextView) view.findViewById(R.id.vip_item_name)).setText(data.get(position).getName());
        ((TextView) view.findViewById(R.id.vip_item_price)).setText("¥" + data.get(position).getPrice());
        boolean isSelected = position == selected;
        view.setSelected(isSelected);
        // Only the background follows the selection here; unlike CropSizeAdapter, the text colours
        // are left untouched.
        view.setBackgroundColor(context.getResources().getColor(isSelected ? R.color.selected_bg : R.color.white));
        return view;
    }
}

/*
 * Inflates tips_dialog2 and exposes two separate confirm hooks, one for the bt_confirm button and
 * one for the tv_confirm text view; there is no cancel hook, and nothing here dismisses the
 * dialog.
 */
package com.dalteren.conversion.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalteren.conversion.R;

public class TipsDialog2 extends Dialog {
    private Button btConfirm;
    private TextView tvConfirm;

    public TipsDialog2(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.tips_dialog2, null);
        btConfirm = view.findViewById(R.id.bt_confirm);
        tvConfirm = view.findViewById(R.id.tv_confirm);
        setContentView(view);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        btConfirm.setOnClickListener(listener);
    }

    /**
     * Attaches to tv_confirm only; to react the same way to both views, pass the same listener to
     * both setters.
     */
    public void setOnConfirmListener2(View.OnClickListener listener) {
        tvConfirm.setOnClickListener(listener);
    }
}

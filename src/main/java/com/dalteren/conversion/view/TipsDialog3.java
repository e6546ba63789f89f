/*
 * Inflates tips_dialog3 and hands its confirm and cancel text views to caller-supplied listeners;
 * each setter replaces any earlier listener on its view, and the dialog stays open unless a
 * listener closes it.
 */
package com.dalteren.conversion.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalteren.conversion.R;

public class TipsDialog3 extends Dialog {
    private TextView tvConfirm;
    private TextView tvCancel;

    public TipsDialog3(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.tips_dialog3, null);
        tvConfirm = view.findViewById(R.id.tv_confirm);
        tvCancel = view.findViewById(R.id.tv_cancel);
        setContentView(view);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        tvConfirm.setOnClickListener(listener);
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        tvCancel.setOnClickListener(listener);
    }
}

/*
 * Inflates open_vip_dialog and exposes its confirm and cancel text views through two setters; each
 * setter only attaches the caller's listener, so closing the dialog on either click is up to that
 * listener.
 */
package com.dalteren.conversion.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalteren.conversion.R;

public class OpenVipDialog extends Dialog {
    private TextView tvConfirm;
    private TextView tvCancel;

    public OpenVipDialog(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A null parent means the root layout parameters from the layout are not applied.
        View view = inflater.inflate(R.layout.open_vip_dialog, null);
        tvConfirm = view.findViewById(R.id.open_vip_confirm);
        tvCancel = view.findViewById(R.id.open_vip_cancel);
        setContentView(view);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        tvConfirm.setOnClickListener(listener);
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        tvCancel.setOnClickListener(listener);
    }
}

/*
 * Asks for exit confirmation: inflates quit_dialog, keeps its confirm and cancel buttons and lets
 * the caller attach a click listener to each; the dialog does not close itself on either click.
 */
package com.dalteren.conversion.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dalteren.conversion.R;

public class QuitDialog extends Dialog {
    private Button tvConfirm;
    private Button tvCancel;

    public QuitDialog(Context context) {
        super(context);
        //退出确认
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.quit_dialog, null);

        tvConfirm = view.findViewById(R.id.quit_confirm);
        tvCancel = view.findViewById(R.id.quit_cancel);

        setContentView(view);
    }

    /**
     * The buttons are found only in the constructor, and a later call replaces the earlier
     * listener.
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        tvConfirm.setOnClickListener(listener);
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        tvCancel.setOnClickListener(listener);
    }
}

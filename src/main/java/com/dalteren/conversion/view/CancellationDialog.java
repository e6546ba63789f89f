/*
 * Builds the dialog from the cancellation_dialog layout and keeps its confirm and cancel views so
 * callers can attach click handlers after construction.
 */
package com.dalteren.conversion.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalteren.conversion.R;

/**
 * Confirm/cancel dialog for cancelling the account. Clicks don't close it, so each listener has to
 * call dismiss() itself.
 */
public class CancellationDialog extends Dialog {
    private TextView tvConfirm;
    private TextView tvCancel;

    public CancellationDialog(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with a null parent, so the root's layout params are ignored until
        // setContentView attaches the view.
        View view = inflater.inflate(R.layout.cancellation_dialog, null);
        tvConfirm = view.findViewById(R.id.cancellation_confirm);
        tvCancel = view.findViewById(R.id.cancellation_cancel);
        setContentView(view);
    }

    /**
     * Replaces any earlier listener on the confirm view. The listener receives the TextView, not
     * the dialog.
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        tvConfirm.setOnClickListener(listener);
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        tvCancel.setOnClickListener(listener);
    }
}

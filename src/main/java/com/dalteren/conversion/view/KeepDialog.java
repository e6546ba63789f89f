/*
 * Inflates the keep_dialog layout, keeps its two buttons and lets the caller attach a click
 * handler to each after construction; nothing here dismisses the dialog, so a handler must close
 * it if needed.
 */
package com.dalteren.conversion.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dalteren.conversion.R;

public class KeepDialog extends Dialog {
    private Button home;
    private Button close;

    public KeepDialog(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.keep_dialog, null);

        close = view.findViewById(R.id.keep_confirm);
        home = view.findViewById(R.id.keep_home);

        setContentView(view);
    }

    /**
     * Wires the keep_home button, not keep_confirm.
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        home.setOnClickListener(listener);
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        close.setOnClickListener(listener);
    }
}

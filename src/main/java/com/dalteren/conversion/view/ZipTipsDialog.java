/*
 * Shows a zip_tips_dialog with a name passed in at construction and two buttons whose click
 * behaviour comes from the caller through the confirm and cancel setters; the shown code never
 * dismisses the dialog.
 */
package com.dalteren.conversion.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalteren.conversion.R;

public class ZipTipsDialog extends Dialog {
    private TextView name;
    private Button confirm;
    private Button close;

    public ZipTipsDialog(Context context, String theName) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.zip_tips_dialog, null);

        name = view.findViewById(R.id.zip_tips_name);
        confirm = view.findViewById(R.id.zip_tips_confirm);
        close = view.findViewById(R.id.zip_tips_close);

        // The name is set once here; no setter changes it later.
        name.setText(theName);
        setContentView(view);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirm.setOnClickListener(listener);
    }

    /**
     * Attaches to zip_tips_close.
     */
    public void setOnCancelListener(View.OnClickListener listener) {
        close.setOnClickListener(listener);
    }
}

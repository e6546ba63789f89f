/*
 * Inflates tips_dialog as its whole content and offers no listener hooks, so it is handled only
 * through the standard Dialog methods.
 */
package com.dalteren.conversion.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dalteren.conversion.R;

public class TipsDialog extends Dialog {
    public TipsDialog(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.tips_dialog, null);
        setContentView(view);
    }
}

/*
 * Shows a progress_dialog layout holding a CustomHorizontalProgres bar and a tips text, both
 * updated from outside through setProgres and setTips after the dialog is built.
 */
package com.dalteren.conversion.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalteren.conversion.R;

public class ProgressDialog extends Dialog {
    private CustomHorizontalProgres progressView;
    private TextView tips;

    public ProgressDialog(Context context) {
        super(context);
        //进度条
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.progress_dialog, null);
        progressView = view.findViewById(R.id.progress_view);
        tips = view.findViewById(R.id.progress_tips);
        // Starts the bar at 0 with a maximum of 100, so callers pass progress on that range.
        progressView.setProgress(0);
        progressView.setMax(100);

        setContentView(view);
    }

    /**
     * Hands the value straight to the bar with no clamping.
     */
    public void setProgres(int progres) {
        progressView.setProgress(progres);
    }

    public void setTips(String theTips) {
        tips.setText(theTips);
    }
}

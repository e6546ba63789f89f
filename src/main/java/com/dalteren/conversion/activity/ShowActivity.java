/*
 * Shows a web page with JavaScript enabled, taking its heading and address from the Intent extras
 * "title" and "url", and closes on back.
 */
package com.dalteren.conversion.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.util.UtilsStyle;
import com.dalteren.conversion.view.ProgressWebView;

public class ShowActivity extends BaseActivity {
    @BindView(R.id.show_title)
    TextView showTitle;
    @BindView(R.id.show_webview)
    ProgressWebView showWebview;

    @Override
    protected int getResourceId() {
        return R.layout.activity_show;
    }

    @Override
    protected void initView() {
        super.initView();
        UtilsStyle.statusBarLightMode(ShowActivity.this);
        Intent intent = getIntent();
        if (intent != null) {
            showTitle.setText(intent.getStringExtra("title"));
            showWebview.getSettings().setJavaScriptEnabled(true);
            showWebview.loadUrl(intent.getStringExtra("url"));
            // Links clicked inside the page are loaded into this same WebView instead of being
            // handed to another app.
            showWebview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
        }
    }

    @OnClick(R.id.show_back)
    public void onClick() {
        finish();
    }
}

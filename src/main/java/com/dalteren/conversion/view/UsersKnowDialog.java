/*
 * Shows a notice whose body comes from an HTML string, plus a fixed sentence with two tappable
 * links, each opening ShowActivity with a title and a URL from Constants. The constructor renders
 * the HTML, builds the linked sentence through initView, then sets the content; confirm and cancel
 * clicks go to listeners set afterwards.
 */
package com.dalteren.conversion.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalteren.conversion.R;
import com.dalteren.conversion.activity.ShowActivity;
import com.dalteren.conversion.networkconfig.Constants;

public class UsersKnowDialog extends Dialog {
    private TextView tips;
    private TextView clickTv;
    private TextView tvCancel;
    private TextView tvConfirm;
    /**
     * Context given to the constructor; the link handlers use it to start ShowActivity.
     */
    private Context context;

    public UsersKnowDialog(Context context, String content) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.users_know_dialog, null);
        this.context = context;

        tips = view.findViewById(R.id.users_know_tips);
        clickTv = view.findViewById(R.id.users_know_tv);
        tvCancel = view.findViewById(R.id.users_know_cancel);
        tvConfirm = view.findViewById(R.id.users_know_confirm);
        // From API 24 the flag-taking fromHtml overload is used; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tips.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tips.setText(Html.fromHtml(content));
        }


        initView();

        setContentView(view);
    }

    /**
     * Public and called from the constructor; calling it again rebuilds the same spans and text.
     */
    public void initView() {
        String all = "请您仔细阅读《隐私政策》以及《软件使用协议》，以便我们更好的为您提供服务。";

        SpannableString spanString = new SpannableString(all);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(context, ShowActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", Constants.PRIVACY_POLICY);
                context.startActivity(intent);
            }
        };
        // Offsets 6 to 12 cover 《隐私政策》 including both brackets, since the end index is exclusive;
        // editing the sentence means recounting these offsets.
        spanString.setSpan(clickableSpan, 6, 12, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(context, ShowActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("url", Constants.USER_AGREEMENT);
                context.startActivity(intent);
            }
        };
        // Offsets 14 to 22 cover 《软件使用协议》, while the title passed to ShowActivity is 用户协议.
        spanString.setSpan(clickableSpan2, 14, 22, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        clickTv.setText(spanString);

        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
        clickTv.setMovementMethod(LinkMovementMethod.getInstance() );

    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        tvConfirm.setOnClickListener(listener);
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        tvCancel.setOnClickListener(listener);
    }
}

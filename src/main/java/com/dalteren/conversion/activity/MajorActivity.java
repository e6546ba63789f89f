/*
 * Home screen: one ButterKnife click handler maps each of seven buttons to the activity it opens.
 * None of these calls finish, so this screen stays on the back stack beneath each tool.
 */
package com.dalteren.conversion.activity;

import android.content.Intent;
import android.view.View;

import butterknife.OnClick;

import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.util.UtilsStyle;

/**
 * 首页: one entry to each tool and to the settings, about and membership screens.
 */
public class MajorActivity extends BaseActivity {

    @Override
    protected int getResourceId() {
        return R.layout.activity_major;
    }

    @Override
    protected void initView() {
        super.initView();
        UtilsStyle.statusBarLightMode(this);
    }

    /**
     * Only the views listed here are bound, so the switch never sees other ids; a new entry needs
     * its id both here and in a case.
     */
    @OnClick({R.id.major_transform, R.id.major_compress, R.id.major_truing, R.id.major_trim,
            R.id.major_vip, R.id.major_set, R.id.major_about})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.major_transform:
                startActivity(new Intent(this, TransformActivity.class));
                break;
            case R.id.major_compress:
                // The compress entry opens Compress2Activity.
                startActivity(new Intent(this, Compress2Activity.class));
                break;
            case R.id.major_truing:
                startActivity(new Intent(this, TruingActivity.class));
                break;
            case R.id.major_trim:
                startActivity(new Intent(this, TrimVideoActivity.class));
                break;
            case R.id.major_vip:
                startActivity(new Intent(this, OpenVipActivity.class));
                break;
            case R.id.major_set:
                startActivity(new Intent(this, SetActivity.class));
                break;
            case R.id.major_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
    }
}

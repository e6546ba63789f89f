package com.dalteren.conversion.basics;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * Every screen's base: sets the layout from getResourceId, binds its views with Butter Knife, then
 * calls initView.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResourceId());
        ButterKnife.bind(this);
        initView();
    }

    protected abstract int getResourceId();

    protected void initView() {
    }
}

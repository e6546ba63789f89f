package com.dalteren.conversion.activity;

import android.content.Intent;
import android.os.CountDownTimer;

import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;

public class WelcomeActivity extends BaseActivity {
    private CountDownTimer timer;

    @Override
    protected int getResourceId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void initView() {
        super.initView();
        // Waits 1500 ms. Ticks do nothing. It then opens MajorActivity with "from" = "0" and
        // finishes, so back does not return here. Leaving before then cancels it.
        timer = new CountDownTimer(1500, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Intent intent = new Intent(WelcomeActivity.this, MajorActivity.class);
                intent.putExtra("from", "0");
                startActivity(intent);
                finish();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}

/*
 * Application subclass that, at process start, stores itself in a static field for getInstance,
 * opens the private "userData" preferences and initializes Tiny only when an "agreement" value is
 * already saved. It also keeps one in-memory string that callers can set and read.
 */
package com.dalteren.conversion;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zxy.tiny.Tiny;

public class BaseApplication extends Application {
    protected Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        app = this;
        sp = getSharedPreferences("userData", mContext.MODE_PRIVATE);
        String agreement = sp.getString("agreement", null);
        // This check runs only in onCreate, so an agreement saved later is seen at the next
        // process start.
        if (agreement != null) {
            Tiny.getInstance().init(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private static BaseApplication app;
    private String tempString;
    private SharedPreferences sp;


    /**
     * Returns null if called before onCreate has run.
     */
    public static synchronized BaseApplication getInstance() {
        return app;
    }

    public String getTempString() {
        return tempString;
    }

    public void setTempString(String tempString) {
        this.tempString = tempString;
    }
}

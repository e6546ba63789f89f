package com.dalteren.conversion.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalteren.conversion.bean.MyDataBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps lists as JSON in a preferences file of their own, one entry per tag.
 */
public class ListDataSave {
    private final SharedPreferences preferences;

    public ListDataSave(Context context, String preferenceName) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public <T> void setDataList(String tag, List<T> dataList) {
        preferences.edit().putString(tag, new Gson().toJson(dataList)).commit();
    }

    /** The list stored under the tag, or an empty one. */
    public List<MyDataBean> getDataList(String tag) {
        String json = preferences.getString(tag, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<List<MyDataBean>>() { }.getType());
    }

    public void deleteSp() {
        preferences.edit().clear().commit();
    }
}

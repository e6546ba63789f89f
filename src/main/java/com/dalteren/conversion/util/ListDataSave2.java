package com.dalteren.conversion.util;

import android.content.Context;

/**
 * The second list store; it works as ListDataSave does.
 */
public class ListDataSave2 extends ListDataSave {

    public ListDataSave2(Context context, String preferenceName) {
        super(context, preferenceName);
    }
}

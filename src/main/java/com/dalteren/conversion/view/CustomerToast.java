/*
 * Shows message as a short toast on the given context.
 */
package com.dalteren.conversion.view;

import android.content.Context;
import android.widget.Toast;

public class CustomerToast {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Stand-in for the AndPermission 1.0 runtime-permission library, which is not served at the API
 * this app calls. Only the members the app calls: a request is sent through the framework (or, when
 * everything is granted already, answered at once through the activity's
 * onRequestPermissionsResult), the result is split into granted and denied for the listener, and
 * the settings dialog opens the app's system settings page.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class AndPermission {

    public static Request with(Activity activity) {
        return new Request(activity);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  PermissionListener listener) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onSucceed(requestCode, granted);
        } else {
            listener.onFailed(requestCode, denied);
        }
    }

    /** True when one of the denied permissions may no longer be asked for. */
    public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
        for (String permission : deniedPermissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static SettingDialog defaultSettingDialog(Activity activity, int requestCode) {
        return new SettingDialog(activity, requestCode);
    }

    public static class Request {
        private final Activity activity;
        private int requestCode;
        private String[] permissions;

        Request(Activity activity) {
            this.activity = activity;
        }

        public Request requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Request permission(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public void send() {
            int[] results = new int[permissions.length];
            boolean allGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                results[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
                allGranted &= results[i] == PackageManager.PERMISSION_GRANTED;
            }
            if (allGranted) {
                activity.onRequestPermissionsResult(requestCode, permissions, results);
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }
    }

    public static class SettingDialog {
        private final Activity activity;
        private final int requestCode;
        private final AlertDialog.Builder builder;

        SettingDialog(Activity activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
            builder = new AlertDialog.Builder(activity).setCancelable(false).setNegativeButton("取消", null);
        }

        public SettingDialog setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public SettingDialog setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public SettingDialog setPositiveButton(String text) {
            builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, requestCode);
                }
            });
            return this;
        }

        public void show() {
            builder.show();
        }
    }
}

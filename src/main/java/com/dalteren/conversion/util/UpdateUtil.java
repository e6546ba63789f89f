/*
 * The constructor starts the work alone: with isShowDialog it waits for the confirm button,
 * otherwise it downloads at once. The download runs on a new thread and streams the body into the
 * app's external downloads folder. Each progress value and the final outcome are posted through
 * mainHandler, so dialogs and toasts are touched only on the main thread.
 */
package com.dalteren.conversion.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.dalteren.conversion.view.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * Updates the app: offers the new version (or, without the dialog, starts at once), downloads the
 * package from url with a progress dialog, then opens the system installer on it through the app's
 * file provider.
 */
public class UpdateUtil {
    private final Activity activity;
    private final String url;
    private final String verNo;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UpdateUtil(Activity activity, String url, String verNo, boolean isShowDialog) {
        this.activity = activity;
        this.url = url;
        this.verNo = verNo;
        if (isShowDialog) {
            // The cancel button has no listener, so it only closes the dialog and nothing is
            // downloaded.
            new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 " + verNo)
                    .setMessage("是否下载并安装新版本？")
                    .setNegativeButton("以后再说", null)
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            download();
                        }
                    })
                    .show();
        } else {
            download();
        }
    }

    private void download() {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTips("正在下载新版本 " + verNo);
        progressDialog.show();
        // The file name carries the version, so downloading the same version again overwrites the
        // earlier file.
        final File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "conversion-" + verNo + ".apk");
        new Thread() {
            @Override
            public void run() {
                boolean success = false;
                // The body, the stream and the file are closed even when a read fails; any failure
                // falls through to the toast.
                try (ResponseBody body = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body();
                     InputStream in = body.byteStream();
                     FileOutputStream out = new FileOutputStream(apk)) {
                    // contentLength is -1 when the server sends no length, and progress then stays
                    // at 0.
                    long total = body.contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 =
                        // 25. Because done is a long, the product does not overflow on large
                        // files.
                        final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        // Each read posts one update, so the main thread gets one message per
                        // chunk of at most 8 KB.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setProgres(progress);
                            }
                        });
                    }
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The copy is needed because the anonymous Runnable can capture only effectively
                // final locals.
                final boolean ok = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog closes before either the installer or the failure toast.
                        progressDialog.dismiss();
                        if (ok) {
                            install(apk);
                        } else {
                            Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    private void install(File apk) {
        // FileProvider throws IllegalArgumentException when no provider with this authority covers
        // the file's folder.
        Uri uri = FileProvider.getUriForFile(activity, "com.dalteren.conversion.fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK starts the
        // installer in its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}

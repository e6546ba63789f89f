/*
 * Stand-in for the ZipManager library, which is not served at the API this app calls. It hands the
 * work on to zip4j: the files are zipped on a worker thread, and start, progress and finish are
 * reported on the main thread.
 */
package com.leo618.zip;

import android.os.Handler;
import android.os.Looper;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;

public class ZipManager {

    public static void zip(final ArrayList<File> files, final String targetPath, final IZipCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
                boolean success;
                try {
                    File target = new File(targetPath);
                    target.getParentFile().mkdirs();
                    ZipFile zipFile = new ZipFile(target);
                    zipFile.setRunInThread(true);
                    ProgressMonitor monitor = zipFile.getProgressMonitor();
                    zipFile.addFiles(files);
                    while (monitor.getState() == ProgressMonitor.State.BUSY) {
                        postProgress(main, callback, monitor.getPercentDone());
                        Thread.sleep(50);
                    }
                    success = monitor.getResult() == ProgressMonitor.Result.SUCCESS;
                    if (success) {
                        postProgress(main, callback, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
                final boolean ok = success;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinish(ok);
                    }
                });
            }
        }.start();
    }

    private static void postProgress(Handler main, final IZipCallback callback, final int percent) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(percent);
            }
        });
    }
}

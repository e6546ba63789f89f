/*
 * Stand-in for the ZipManager library (see com.leo618.zip.ZipManager): its progress callback.
 */
package com.leo618.zip;

public interface IZipCallback {
    void onStart();

    void onProgress(int percentDone);

    void onFinish(boolean success);
}

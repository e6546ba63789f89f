/*
 * Stand-in for the Tiny image compression library (see com.zxy.tiny.Tiny): its file callback.
 */
package com.zxy.tiny.callback;

public interface FileCallback {
    void callback(boolean isSuccess, String outfile, Throwable t);
}

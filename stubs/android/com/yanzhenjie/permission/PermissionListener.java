/*
 * Stand-in for AndPermission 1.0 (see com.yanzhenjie.permission.AndPermission): its result listener.
 */
package com.yanzhenjie.permission;

import java.util.List;

public interface PermissionListener {
    void onSucceed(int requestCode, List<String> grantPermissions);

    void onFailed(int requestCode, List<String> deniedPermissions);
}

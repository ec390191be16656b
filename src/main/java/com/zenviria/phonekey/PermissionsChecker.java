/*
 * Reports whether any of the given runtime permissions is still denied, keeping only the
 * application context.
 */
package com.zenviria.phonekey;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

//檢查權限
public class PermissionsChecker {
    private final Context mContext;

    public PermissionsChecker(Context context) {
        mContext = context.getApplicationContext();
    }

    //缺少任一權限時回傳 true
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first denied permission. With no arguments the result is false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }
}

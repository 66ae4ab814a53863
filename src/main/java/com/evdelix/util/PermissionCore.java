/*
 * Checks runtime permissions through ContextCompat. It logs the CALL_PHONE and READ_PHONE_STATE
 * results for subclasses or code in the same package.
 */
package com.evdelix.util;

import android.Manifest;
import android.content.Context;

import androidx.core.content.ContextCompat;

public class PermissionCore {
    protected static void coreStatus(Context context) {
        MLog.info("Status " +
                checkPermission(context, Manifest.permission.CALL_PHONE) + " " +
                checkPermission(context, Manifest.permission.READ_PHONE_STATE)
        );
    }
    
    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for permission p.
     */
    protected static int checkPermission(Context context, String p) {
        return ContextCompat.checkSelfPermission(context, p);
    }
}

/*
 * Tells whether a runtime permission is held: below API 23 it always counts as granted, otherwise
 * ContextCompat.checkSelfPermission decides.
 */
package com.bradevan.mobile.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public final class PermissionUtil2
{
    public static boolean isPermissionGranted(Context context, String permission)
    {
        return Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}

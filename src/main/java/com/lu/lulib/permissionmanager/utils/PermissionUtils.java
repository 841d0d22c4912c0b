/*
 * Static checks behind the permission flow. They test whether result codes all mean granted,
 * whether the app already holds every permission, and whether any permission wants a rationale.
 */
package com.lu.lulib.permissionmanager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    private PermissionUtils() {

    }

    /**
     * 是否已授权
     *
     * @return boolean
     */
    public static boolean verifyPermissions(int... grantResults) {
        // An empty result array, as when the request is interrupted, counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }

        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * 是否具有指定权限
     *
     * @return boolean
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // An empty permissions array passes and returns true.
        for (String permission : permissions) {
            if (!hasSelfPermission(context, permission)) {
                return false;
            }
        }

        //  如果全部通过
        return true;
    }

    /**
     * 是否具有指定权限
     *
     * @return boolean
     */
    private static boolean hasSelfPermission(Context context, String permission) {
        boolean result = false;

        // Before Android 6.0, permissions are granted at install time, so each one counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Any exception from the check leaves result false, so the permission counts as missing.
        try {
            result = (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * 是否需要显示请求权限的说明
     *
     * @return boolean
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {

        // Returns true as soon as one permission needs a rationale; an empty array gives false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }

        return false;
    }
}

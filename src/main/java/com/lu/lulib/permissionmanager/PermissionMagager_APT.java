/*
 * Forwards permission requests and their results to a handler class found by name. The name is the
 * target's runtime class name plus "$Permissions", and the class must implement RequestPermission
 * and have a no-argument constructor.
 */
package com.lu.lulib.permissionmanager;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.lu.lulib.permissionmanager.listener.RequestPermission;

public class PermissionMagager_APT {
    private PermissionMagager_APT() {

    }

    public static void requset(Activity target, String[] permissions) {
        // A fresh handler instance is made on every call, so instance fields do not carry over
        // from request to result.
        String className = target.getClass().getName() + "$Permissions";
        try {
            Class<?> objectClass = Class.forName(className);
            RequestPermission requestPermission = (RequestPermission) objectClass.newInstance();
            requestPermission.requestPermission(target,permissions);
        } catch (Exception e) {
            // A missing class, a failed construction or a wrong type is printed and swallowed, so
            // the call does nothing.
            e.printStackTrace();
        }
    }

    public static void onRequsetPermissionsResult(Activity target, int requestCode, @NonNull int[] grantResults) {
        String className = target.getClass().getName() + "$Permissions";
        try {
            Class<?> objectClass = Class.forName(className);
            RequestPermission requestPermission = (RequestPermission) objectClass.newInstance();
            requestPermission.onRequestPermissionsResult(target,requestCode,grantResults);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Handler contract for a target type: it starts a permission request and handles its grant
 * results.
 */
package com.lu.lulib.permissionmanager.listener;

import androidx.annotation.NonNull;

public interface RequestPermission<T> {
    public void requestPermission(T target, String[] perssion);
    public void onRequestPermissionsResult(T target, int requestCode, @NonNull int[] grantResults);
}

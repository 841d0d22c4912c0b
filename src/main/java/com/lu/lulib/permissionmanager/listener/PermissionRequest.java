/*
 * Handed to the hint callback; proceed() starts the system permission request again.
 */
package com.lu.lulib.permissionmanager.listener;

public interface PermissionRequest {
    /**
     * 调起权限申请方法
     */
    void proceed();
}

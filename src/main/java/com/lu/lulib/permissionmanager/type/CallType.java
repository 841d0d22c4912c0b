package com.lu.lulib.permissionmanager.type;

public enum CallType {
    //权限申请被用户同意了
    YES,
    //用户拒绝了权限
    NO,
    //用户拒绝了权限，但是没有选择不再警告，需要提示用户
    NO_HINT,
    //用户拒绝了权限，而且选择了不再警告
    NO_NEVER_ASK_AGAIN,
}

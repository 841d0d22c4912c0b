/*
 * Runs a runtime-permission request for an Activity and reports the outcome, as a CallType, to the
 * activity's own method marked @OnPermission. requset() stores the permissions in a static field,
 * then either reports at once or opens the system dialog. The activity must forward its result
 * callback to onRequsetPermissionsResult(). Both paths end in findOnPermissionMethodAndInvoke().
 * The static array is shared by every caller, so a later requset() replaces what a pending result
 * or proceed() will use.
 */
package com.lu.lulib.permissionmanager;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.lu.lulib.permissionmanager.annotation.OnPermission;
import com.lu.lulib.permissionmanager.listener.PermissionRequest;
import com.lu.lulib.permissionmanager.type.CallType;
import com.lu.lulib.permissionmanager.utils.PermissionUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class PermissionMagager {
    /**
     * 权限申请的请求码
     */
    private final static int REQUEST_PERMISSION_CODE = 666;
    /**
     * Permissions from the latest requset() call, read again by the result callback and by
     * proceed(); null until the first request in this process.
     */
    private static String[] PERMISSION;

    private PermissionMagager() {

    }

    /**
     * 发起权限请求
     *
     * @param activity  请求权限的Activity
     * @param permissions 请求的权限
     */
    public static void requset(Activity activity, String[] permissions) {
        PERMISSION = permissions;
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION)) {
            //如果有权限了就
            //反射打开方法
            findOnPermissionMethodAndInvoke(activity, CallType.YES);
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSION)) {
            // Rationale pending means the user refused earlier, so NO_HINT is reported, whose
            // proceed() shows the system dialog again.
            findOnPermissionMethodAndInvoke(activity, CallType.NO_HINT);
        } else {
            // The answer comes back through the activity's onRequestPermissionsResult, which must
            // pass it on with this same code.
            ActivityCompat.requestPermissions(activity, PERMISSION, REQUEST_PERMISSION_CODE);
        }

    }


    /**
     * 权限申请的回调
     */
    public static void onRequsetPermissionsResult(Activity activity, int requestCode, @NonNull int[] grantResults) {
        // Results carrying any other request code are ignored, so the activity can share its
        // callback with other requests.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // An empty grantResults array counts as refused and falls into the refusal branch.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                //表示已授权
                findOnPermissionMethodAndInvoke(activity, CallType.YES);
            } else {
                // Once refused, a false rationale flag means the user chose not to be asked again.
                // With the permissions lost (the process was restarted) only NO can be reported.
                if (PERMISSION == null) {
                    findOnPermissionMethodAndInvoke(activity, CallType.NO);
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSION)) {
                    //表示权限被彻底拒绝 不再询问
                    findOnPermissionMethodAndInvoke(activity, CallType.NO_NEVER_ASK_AGAIN);
                } else {
                    //用户中途点击了拒绝选项 我们需要调起权限说明的提示窗口
                    findOnPermissionMethodAndInvoke(activity, CallType.NO_HINT);
                }

            }
        }

    }

    /**
     * 反射权限执行的结果回调
     *
     * @param activity 使用权限的Activity对象
     * @param callType 权限执行结果
     */
    private static void findOnPermissionMethodAndInvoke(Activity activity, CallType callType) {
        Class<?> cls = activity.getClass();
        // Only methods declared by the activity's own class are scanned, not inherited ones. The
        // first annotated method the loop meets is used.
        Method[] methods = cls.getDeclaredMethods();
        Method callMethod = null;
        int parameterLength = 0;
        for (Method method : methods) {
            if (method.getAnnotation(OnPermission.class) == null) {
                continue;
            }
            // void.class prints as "void", so any other return type fails with a RuntimeException.
            if (!"void".equalsIgnoreCase(method.getReturnType().toString())) {
                throw new RuntimeException(method.getName() + "方法返回类型不为void");
            }
            Class<?>[] types = method.getParameterTypes();
            parameterLength = types.length;
            // Accepted shapes are (CallType) and (CallType, PermissionRequest), compared by exact
            // class.
            if (parameterLength == 0 || parameterLength > 2) {
                throw new RuntimeException(method.getName() + "参数长度不合法只能为1或者2");
            }
            if (types[0] != CallType.class) {
                throw new RuntimeException(method.getName() + "第一个参数类型不合法，必须为CallType");
            }
            if (parameterLength > 1 && types[1] != PermissionRequest.class) {
                throw new RuntimeException(method.getName() + "第二个参数类型不合法，必须为PermissionRequest");
            }
            callMethod = method;
            break;
        }
        if (callMethod != null) {
            try {
                // parameterLength still holds the chosen method's count because the loop breaks
                // right after choosing it. With no annotated method, the outcome is dropped.
                if (parameterLength == 1) {
                    callMethod.invoke(activity, callType);
                } else if (parameterLength == 2) {
                    // The second argument is a PermissionRequestImpl only for NO_HINT, and null
                    // otherwise.
                    callMethod.invoke(activity, callType, callType == CallType.NO_HINT ? new PermissionRequestImpl(activity) : null);
                }
            } catch (Exception e) {
                // Reflection errors, including an exception thrown inside the annotated method,
                // are printed and not rethrown.
                e.printStackTrace();
            }
        }
    }

    /**
     * 权限真正运行的实现类，通过弱引用的方式持有Activity
     */
    private final static class PermissionRequestImpl implements PermissionRequest {
        /**
         * Weak, so a kept PermissionRequest does not hold a finished activity in memory; once it
         * is collected, proceed() does nothing.
         */
        private final WeakReference<Activity> weakTarget;

        private PermissionRequestImpl(Activity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            Activity activity = weakTarget.get();
            if (activity == null) return;
            // Reads the static array as it is now, meaning the permissions of the most recent
            // requset(), so the result returns through onRequsetPermissionsResult.
            ActivityCompat.requestPermissions(activity, PERMISSION, REQUEST_PERMISSION_CODE);
        }
    }
}

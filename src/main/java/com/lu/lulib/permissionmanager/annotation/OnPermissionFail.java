/*
 * Runtime-retained marker for methods only, so reflection can read it while the app runs.
 */
package com.lu.lulib.permissionmanager.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnPermissionFail {
}

/*
 * Marks the Activity method that receives the CallType outcome; kept at runtime so getAnnotation
 * can find it.
 */
package com.lu.lulib.permissionmanager.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnPermission {
}

/*
 * Marks an observer method to call on network changes; runtime retention lets reflection find it,
 * and netType filters which changes it receives.
 */
package com.lu.lulib.networkmanager.annotation;

import com.lu.lulib.networkmanager.type.NetType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Network {
    NetType netType() default NetType.AUTO;
}

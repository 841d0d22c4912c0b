package com.lu.lulib.networkmanager.bean;

import com.lu.lulib.networkmanager.type.NetType;

import java.lang.reflect.Method;

/**
 * A method annotated with @Network: its parameter type, the network type it listens to, and the
 * method itself.
 */
public class MethodManager {

    private final Class<?> type;
    private final NetType netType;
    private final Method method;

    public MethodManager(Class<?> type, NetType netType, Method method) {
        this.type = type;
        this.netType = netType;
        this.method = method;
    }

    public Class<?> getType() {
        return type;
    }

    public NetType getNetType() {
        return netType;
    }

    public Method getMethod() {
        return method;
    }
}

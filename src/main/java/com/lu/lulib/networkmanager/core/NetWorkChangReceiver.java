/*
 * Tracks connectivity below Lollipop from CONNECTIVITY_ACTION broadcasts and forwards each change
 * to registered observers by reflection. registerObserver scans an observer's class once for
 * @Network methods and caches them in netWorkList. onReceive turns the broadcast's NetworkInfo
 * into a NetType held in netType, then post calls every cached method whose parameter type and
 * annotated netType accept it.
 */
package com.lu.lulib.networkmanager.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lu.lulib.networkmanager.NetworkManager;
import com.lu.lulib.networkmanager.annotation.Network;
import com.lu.lulib.networkmanager.bean.MethodManager;
import com.lu.lulib.networkmanager.type.NetType;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetWorkChangReceiver extends BroadcastReceiver {
    /**
     * Last known network type, kept across broadcasts; it stays AUTO until a broadcast carries
     * NetworkInfo.
     */
    private NetType netType = NetType.AUTO;
    private Map<Object, List<MethodManager>> netWorkList = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null)
            return;

        if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A broadcast without NetworkInfo leaves netType unchanged, but post still runs and
            // repeats the previous type.
            if (networkInfo != null) {
                // 判断当前是否有可用网络
                if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()
                        && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    // Only connected, available Wi-Fi or mobile networks count: mobile maps to
                    // CMNET and Wi-Fi to WIFI, while a disconnected network or one of another type
                    // gives NONE.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        netType = NetType.CMNET;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        netType = NetType.WIFI;
                    }
                } else {
                    netType = NetType.NONE;
                }
            }
            post();
        }
    }

    private void post() {
        if (netWorkList.isEmpty())
            return;
        Set<Object> set = netWorkList.keySet();
        for (Object o : set) {
            List<MethodManager> methodManagerList = netWorkList.get(o);
            if (methodManagerList != null) {
                for (MethodManager methodManager : methodManagerList) {
                    // The method's parameter must accept the class of netType; for example, a
                    // parameter declared NetType or Object passes, and one declared String is
                    // skipped.
                    if (methodManager.getType().isAssignableFrom(netType.getClass())) {
                        // NONE passes each of the four handled filters, so every filtered method
                        // hears of a loss. A WIFI-annotated method gets WIFI and NONE but not
                        // CMNET, while AUTO receives every value.
                        switch (methodManager.getNetType()) {
                            case AUTO:
                                invoke(methodManager.getMethod(), o, netType);
                                break;
                            case WIFI:
                                if (netType == NetType.WIFI || netType == NetType.NONE) {
                                    invoke(methodManager.getMethod(), o, netType);
                                }
                                break;
                            case CMNET:
                                if (netType == NetType.CMNET || netType == NetType.NONE) {
                                    invoke(methodManager.getMethod(), o, netType);
                                }
                                break;
                            case CMWAP:
                                if (netType == NetType.CMWAP || netType == NetType.NONE) {
                                    invoke(methodManager.getMethod(), o, netType);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Exceptions from the call, including ones thrown inside the observer method, are printed and
     * swallowed so the remaining methods still run.
     */
    private void invoke(Method method, Object o, NetType type) {
        try {
            //通过执行注解处理器invoke方法，执行对应类的注解方法
            method.invoke(o, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registering the same observer twice keeps the first scan; if the scan throws, nothing is
     * stored.
     */
    public void registerObserver(Object observer) {
        List<MethodManager> methodList = netWorkList.get(observer);
        if (methodList == null) {
            methodList = findAnnotationMethod(observer);
            netWorkList.put(observer, methodList);
        }
    }

    private List<MethodManager> findAnnotationMethod(Object observer) {
        List<MethodManager> methodList = new ArrayList<>();
        Class<?> clazz = observer.getClass();
        // getDeclaredMethods sees only methods declared on the observer's own class, so annotated
        // methods inherited from a superclass are not found.
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            Network network = method.getAnnotation(Network.class);
            if (network != null) {
                String msg = method.getName();
                Type returnType = method.getReturnType();
                // An annotated method must return void and take exactly one parameter; otherwise
                // registration fails with a RuntimeException that starts with the method's name.
                if ("void".equalsIgnoreCase(returnType.toString())) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    if (parameterTypes.length == 1) {
                        Class<?> parameterType = parameterTypes[0];
                        MethodManager manager = new MethodManager(parameterType, network.netType(), method);
                        methodList.add(manager);
                    } else {
                        msg += "参数长度不为1";
                        throw new RuntimeException(msg);
                    }
                } else {
                    msg += "方法返回类型不为void";
                    throw new RuntimeException(msg);
                }
            }
        }
        return methodList;
    }

    public void unRegisterObserver(Object observer) {
        if (!netWorkList.isEmpty()) {
            netWorkList.remove(observer);
        }
    }

    public void unRegisterAllObserver() {
        if (!netWorkList.isEmpty()) {
            netWorkList.clear();
        }
        // Also hands this receiver to NetworkManager.unregisterReceiver, then starts over with a
        // new empty map.
        NetworkManager.getInstance().unregisterReceiver(this);
        netWorkList = new HashMap<>();
    }
}

/*
 * From Lollipop on, turns ConnectivityManager network callbacks into a NetType held in netType and
 * forwards that value by reflection to registered observers. registerObserver caches each
 * observer's checked @Network methods in netWorkList. post walks those methods and filters them by
 * parameter type and annotated netType. Only losses and validated capability changes trigger post.
 */
package com.lu.lulib.networkmanager.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.lu.lulib.networkmanager.NetworkManager;
import com.lu.lulib.networkmanager.bean.MethodManager;
import com.lu.lulib.networkmanager.type.NetType;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class NetworkCallbackImpl  extends ConnectivityManager.NetworkCallback {

    private static final String TAG = "NetworkCallbackImpl";
    /**
     * Stays AUTO until the first validated change or loss; onAvailable resets it to AUTO without
     * notifying anyone.
     */
    private NetType netType = NetType.AUTO;
    private Map<Object, List<MethodManager>> netWorkList = new HashMap<>();


    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        netType = NetType.AUTO;
        Log.e(TAG, "onAvailable: " + network.toString());
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        // Every loss posts NONE, which passes each annotated netType filter in post.
        netType = NetType.NONE;
        Log.e(TAG, "onLost: " + network.toString());
        post();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // Changes without NET_CAPABILITY_VALIDATED, meaning the system has not confirmed internet
        // access, are ignored, so observers hear of a network only after validation.
        boolean hasCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (hasCapability){
            Log.e(TAG, "onCapabilitiesChanged: " + networkCapabilities.toString());
            // Wi-Fi wins if both transports are present; cellular and any other transport, such as
            // Ethernet, both map to CMNET.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                netType = NetType.WIFI;
            } else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                netType = NetType.CMNET;
            } else {
                netType = NetType.CMNET;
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
                    // The observer method's parameter type must be assignable from netType's
                    // class, so a NetType or Object parameter qualifies and an unrelated type is
                    // skipped.
                    if (methodManager.getType().isAssignableFrom(netType.getClass())) {
                        // Example: netType CMNET calls AUTO and CMNET methods but skips WIFI and
                        // CMWAP ones; after onLost sets NONE, all four kinds are called.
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
     * Reflection errors and exceptions thrown by the observer are printed and swallowed, so one
     * failing method does not stop the rest.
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
     * Observers already in the map are not rescanned; a scan that throws leaves the observer
     * unregistered.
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
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            // Fully qualified because android.net.Network is imported for the callback parameters.
            com.lu.lulib.networkmanager.annotation.Network network = method.getAnnotation(com.lu.lulib.networkmanager.annotation.Network.class);
            if (network != null) {
                String msg = method.getName();
                Type returnType = method.getReturnType();
                // Only methods declared directly on the observer's class are scanned. A non-void
                // or non-single-parameter method aborts registration with a RuntimeException.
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

    /**
     * Removing an observer that was never registered has no effect.
     */
    public void unRegisterObserver(Object observer) {
        if (!netWorkList.isEmpty()) {
            netWorkList.remove(observer);
        }
    }

    /**
     * Besides dropping all observers, this unregisters the callback from ConnectivityManager
     * through NetworkManager, so no further events arrive until NetworkManager.init registers a
     * new callback.
     */
    public void unRegisterAllObserver() {
        if (!netWorkList.isEmpty()) {
            netWorkList.clear();
        }
        NetworkManager.getInstance().unregisterNetworkCallback(this);
        netWorkList = new HashMap<>();
    }
}

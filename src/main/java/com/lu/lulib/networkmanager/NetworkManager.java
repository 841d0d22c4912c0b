/*
 * Singleton that picks a network-change source by SDK level: from Lollipop on, a
 * NetworkCallbackImpl registered with ConnectivityManager, and below it, a NetWorkChangReceiver
 * registered for CONNECTIVITY_ACTION broadcasts. Observer registration and removal are forwarded
 * unchanged to whichever source is active. That source finds the annotated methods and calls them
 * on changes. init must run first, because each observer call throws a RuntimeException while its
 * source is null.
 */
package com.lu.lulib.networkmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.lu.lulib.networkmanager.core.NetWorkChangReceiver;
import com.lu.lulib.networkmanager.core.NetworkCallbackImpl;

public class NetworkManager {
    /**
     * Volatile, so the double-checked locking in getInstance cannot publish a partly constructed
     * instance; the inner null check stops two racing threads from each creating one.
     */
    private static volatile NetworkManager instance;
    private NetWorkChangReceiver netWorkChangReceiver;
    private ConnectivityManager cmgr;
    private NetworkCallbackImpl networkCallback;


    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null context is ignored. Each call builds a fresh source with an empty observer map, so
     * observers registered before a repeated init are no longer notified and must be registered
     * again after it.
     */
    @SuppressLint("MissingPermission")
    public void init(Context context) {
        if (context == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Runs before cmgr is reassigned, so the old callback is unregistered from the manager
            // it was registered with.
            if (networkCallback != null) {
                unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
            networkCallback = new NetworkCallbackImpl();
            cmgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cmgr != null) {
                // An empty builder gives the default network request; registering needs the
                // ACCESS_NETWORK_STATE permission, which the lint suppression above leaves to the
                // host app.
                cmgr.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
            }
        } else {
            netWorkChangReceiver = new NetWorkChangReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(netWorkChangReceiver, filter);
        }
    }

    public void registerObserver(Object observer){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Only the source for the current SDK branch is checked, so calling before init throws
            // instead of silently dropping the observer.
            if (networkCallback == null){
                throw new RuntimeException("NetworkManager is not init");
            }
            networkCallback.registerObserver(observer);
        } else {
            if (netWorkChangReceiver == null){
                throw new RuntimeException("NetworkManager is not init");
            }
            netWorkChangReceiver.registerObserver(observer);
        }
    }

    public void unRegisterObserver(Object observer){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (networkCallback == null){
                throw new RuntimeException("NetworkManager is not init");
            }
            networkCallback.unRegisterObserver(observer);
        } else {
            if (netWorkChangReceiver == null){
                throw new RuntimeException("NetworkManager is not init");
            }
            netWorkChangReceiver.unRegisterObserver(observer);
        }
    }

    public void unRegisterAllObserver(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (networkCallback == null){
                throw new RuntimeException("NetworkManager is not init");
            }
            networkCallback.unRegisterAllObserver();
        } else {
            if (netWorkChangReceiver == null){
                throw new RuntimeException("NetworkManager is not init");
            }
            netWorkChangReceiver.unRegisterAllObserver();
        }
    }

    public void unregisterReceiver(NetWorkChangReceiver receiver){
    }

    /**
     * Does nothing when init has not yet obtained a ConnectivityManager.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        if (cmgr != null) {
            cmgr.unregisterNetworkCallback(callback);
        }
    }
}

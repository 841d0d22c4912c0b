// A stand-in for the VPN engine's AIDL callback interface (com.android.vending.billing), not the real
// library: an interface plus an abstract Stub to extend, as AIDL would generate, without any binder.
// States: 1 connecting, 2 connected, 3 stopping, 4 stopped.
package com.android.vending.billing;

import android.os.RemoteException;

public interface IShadowsocksServiceCallback {
    void stateChanged(int state, String profileName, String msg) throws RemoteException;

    void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) throws RemoteException;

    abstract class Stub implements IShadowsocksServiceCallback {
    }
}

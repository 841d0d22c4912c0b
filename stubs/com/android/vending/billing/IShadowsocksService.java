// A stand-in for the VPN engine's AIDL service interface, not the real library: what
// ServiceBoundContext.bgService offers. use(profileId) starts the tunnel with that profile,
// use(-1) stops it; getState() is 1 connecting, 2 connected, 3 stopping or 4 stopped.
package com.android.vending.billing;

import android.os.RemoteException;

public interface IShadowsocksService {
    int getState() throws RemoteException;

    void use(int profileId) throws RemoteException;

    void registerCallback(IShadowsocksServiceCallback callback) throws RemoteException;

    void unregisterCallback(IShadowsocksServiceCallback callback) throws RemoteException;
}

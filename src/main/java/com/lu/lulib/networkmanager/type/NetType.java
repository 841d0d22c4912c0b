package com.lu.lulib.networkmanager.type;

/**
 * Network states a connection can be in; NONE means no network is available.
 */
public enum  NetType {
    //自动切换
    AUTO,
    //WIFI
    WIFI,
    //CMNET
    CMNET,
    //CMWAP
    CMWAP,
    //没有网络
    NONE,
}

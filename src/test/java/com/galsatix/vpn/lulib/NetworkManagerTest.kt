/*
 * Drives the network manager's registered ConnectivityManager callback directly through
 * Robolectric shadows and checks which NetType values reach an observer's @Network methods.
 * NetObserver records each call in two lists: one from an unfiltered method and one from a method
 * filtered to WIFI. The test feeds capability changes and a loss, then compares both lists. It
 * also checks that unregistering stops delivery, and that the older broadcast receiver delivers
 * nothing once all its observers are dropped.
 */
package com.galsatix.vpn.lulib

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.galsatix.vpn.AppTest
import com.lu.lulib.networkmanager.NetworkManager
import com.lu.lulib.networkmanager.annotation.Network
import com.lu.lulib.networkmanager.core.NetWorkChangReceiver
import com.lu.lulib.networkmanager.type.NetType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

class NetObserver {
    val any = ArrayList<NetType>()
    val wifi = ArrayList<NetType>()

    @Network
    fun onAny(type: NetType) { any.add(type) }

    @Network(netType = NetType.WIFI)
    fun onWifi(type: NetType) { wifi.add(type) }
}

class NetworkManagerTest : AppTest() {
    /**
     * Builds capabilities with a single transport; validated = false leaves out
     * NET_CAPABILITY_VALIDATED.
     */
    private fun capabilities(transport: Int, validated: Boolean = true): NetworkCapabilities {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return capabilities
    }

    @Test
    fun networkMethodsHearChangesThroughTheirNetTypeFilter() {
        val app = RuntimeEnvironment.getApplication()
        val observer = NetObserver()
        NetworkManager.getInstance().init(app)
        NetworkManager.getInstance().registerObserver(observer)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // single() fails the test unless exactly one network callback is registered by this point.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)

        // This unvalidated Wi-Fi change adds nothing to either list, since both expected lists
        // start with the validated one.
        callback.onCapabilitiesChanged(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI, validated = false))
        callback.onCapabilitiesChanged(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
        callback.onCapabilitiesChanged(network, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR))
        callback.onLost(network)
        // Cellular arrives as CMNET, and the NONE from the loss also passes the WIFI filter, so
        // the filtered list holds WIFI then NONE.
        assertEquals(listOf(NetType.WIFI, NetType.CMNET, NetType.NONE), observer.any)
        assertEquals(listOf(NetType.WIFI, NetType.NONE), observer.wifi)

        NetworkManager.getInstance().unRegisterObserver(observer)
        callback.onLost(network)
        // Still 3 after the second loss, so an unregistered observer hears nothing.
        assertEquals(3, observer.any.size)

        // once all observers are dropped, one can register again
        NetworkManager.getInstance().unRegisterAllObserver()
        NetworkManager.getInstance().registerObserver(observer)
        // the receiver of older devices, still registered when all are dropped, ignores a broadcast
        val receiver = NetWorkChangReceiver()
        receiver.registerObserver(observer)
        receiver.unRegisterAllObserver()
        receiver.onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals(3, observer.any.size)
    }
}

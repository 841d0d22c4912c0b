// A stand-in for the VPN engine's service-binding helper (com.jalderio.svpn.ServiceBoundContext), not
// the real library: a Context wrapper whose attachService(callback) connects to the in-process
// tunnel stand-in (ShadowsocksApplication.apps.tunnel) instead of binding a service; as a real
// binding does, it reports the connection later, posted on the main thread.
package com.jalderio.svpn

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.android.vending.billing.IShadowsocksService
import com.android.vending.billing.IShadowsocksServiceCallback

abstract class ServiceBoundContext(base: Context) : ContextWrapper(base) {
    var bgService: IShadowsocksService? = null
        private set
    private var callback: IShadowsocksServiceCallback? = null
    private var callbackRegistered = false
    private val mainHandler = Handler(Looper.getMainLooper())

    open fun onServiceConnected() {}

    open fun onServiceDisconnected() {}

    /** The real helper calls this when the service process dies; the in-process tunnel never does. */
    open fun binderDied() {}

    fun attachService(callback: IShadowsocksServiceCallback) {
        this.callback = callback
        mainHandler.post {
            if (this.callback != null && bgService == null) {
                bgService = ShadowsocksApplication.apps.tunnel
                registerCallback()
                onServiceConnected()
            }
        }
    }

    fun registerCallback() {
        val service = bgService
        val callback = callback
        if (service != null && callback != null && !callbackRegistered) {
            service.registerCallback(callback)
            callbackRegistered = true
        }
    }

    fun unregisterCallback() {
        val service = bgService
        val callback = callback
        if (service != null && callback != null && callbackRegistered) {
            service.unregisterCallback(callback)
        }
        callbackRegistered = false
    }

    fun detachService() {
        unregisterCallback()
        callback = null
        if (bgService != null) {
            bgService = null
            onServiceDisconnected()
        }
    }
}

// A stand-in for the VPN engine's tunnel service (the device), not the real library: it lives in the
// app's process and carries no traffic. use(id) of a stored profile reports 1 (connecting) then
// 2 (connected) to the registered callbacks; use(-1) reports 3 (stopping) then 4 (stopped); an id
// with no stored profile reports 4 with the message "profile not found". Reports are posted on the
// main thread in that order, so idling the main looper delivers them.
package com.jalderio.svpn

import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import com.android.vending.billing.IShadowsocksService
import com.android.vending.billing.IShadowsocksServiceCallback

class ShadowsocksTunnel(private val app: ShadowsocksApplication) : IShadowsocksService {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val callbacks = ArrayList<IShadowsocksServiceCallback>()
    private var state = 4
    private var running = false
    private var profileName: String? = null

    override fun getState(): Int = state

    override fun use(profileId: Int) {
        if (profileId < 0) {
            if (!running) return
            running = false
            report(3, null)
            report(4, null)
            return
        }
        val profile = app.profileManager.getProfile(profileId)
        if (profile == null) {
            running = false
            report(4, "profile not found")
            return
        }
        running = true
        profileName = profile.name
        report(1, null)
        report(2, null)
    }

    override fun registerCallback(callback: IShadowsocksServiceCallback) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    override fun unregisterCallback(callback: IShadowsocksServiceCallback) {
        callbacks.remove(callback)
    }

    private fun report(newState: Int, message: String?) {
        mainHandler.post {
            state = newState
            val name = profileName
            ArrayList(callbacks).forEach {
                try {
                    it.stateChanged(newState, name, message)
                } catch (e: RemoteException) {
                    callbacks.remove(it)
                }
            }
        }
    }
}

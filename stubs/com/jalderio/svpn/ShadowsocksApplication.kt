// A stand-in for the VPN engine's Application class (com.jalderio.svpn.ShadowsocksApplication), not
// the real library. It must be the manifest's <application android:name>. It holds the profile store,
// the current profile and the in-process tunnel stand-in (ShadowsocksTunnel) that
// ServiceBoundContext.attachService reaches.
package com.jalderio.svpn

import android.app.Application
import com.jalderio.svpn.database.Profile
import com.jalderio.svpn.database.ProfileManager

class ShadowsocksApplication : Application() {
    companion object {
        /** The running application; Java reads it as the static field ShadowsocksApplication.apps. */
        lateinit var apps: ShadowsocksApplication
    }

    val profileManager = ProfileManager()
    val tunnel = ShadowsocksTunnel(this)
    private var currentProfileId = -1

    override fun onCreate() {
        super.onCreate()
        apps = this
    }

    /** Makes the profile with [id] the one the tunnel uses next; returns it, or null if none. */
    fun switchProfile(id: Int): Profile? {
        currentProfileId = id
        return profileManager.getProfile(id)
    }

    fun profileId(): Int = currentProfileId

    /** The real engine clears a crashed tunnel process here; the in-process tunnel has none. */
    fun crashRecovery() {
    }

    /** The real engine refreshes its native-process holder here; the in-process tunnel has none. */
    fun refreshContainerHolder() {
    }
}

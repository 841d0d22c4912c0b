// A stand-in for the VPN engine's profile store (com.jalderio.svpn.database.ProfileManager), not the
// real library: the profiles the app creates, kept in memory for the life of the process (the app
// creates its profile again from the subscription after each start).
package com.jalderio.svpn.database

class ProfileManager {
    private val profiles = LinkedHashMap<Int, Profile>()
    private var nextId = 1

    /** Stores [profile] under a new id, which is written into it, and returns it. */
    fun createProfile(profile: Profile): Profile {
        profile.id = nextId++
        profiles[profile.id] = profile
        return profile
    }

    fun getProfile(id: Int): Profile? = profiles[id]

    fun deleteAllProfiles() {
        profiles.clear()
    }

    /** Sets the String field named [key] (e.g. "route") to [value] in every stored profile. */
    fun updateAllProfileByString(key: String, value: String) {
        val field = Profile::class.java.getDeclaredField(key)
        require(field.type == String::class.java) { "$key is not a String field of Profile" }
        field.isAccessible = true
        profiles.values.forEach { field.set(it, value) }
    }
}

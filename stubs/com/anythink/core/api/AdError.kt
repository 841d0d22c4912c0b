// A stand-in for the AnyThink ad SDK's error (com.anythink.core.api.AdError), not the real SDK.
package com.anythink.core.api

class AdError(val code: String, val desc: String) {
    /** The error as text, for logs. */
    fun printStackTrace(): String = "code:$code, desc:$desc"

    override fun toString(): String = printStackTrace()
}

/*
 * Callback receiving an activity and an optional recharge result string.
 */
package com.jalderio.vpn.util

import android.app.Activity

interface OnRechargeStateListener {
    fun onState(activity: Activity, successOf: String?)
}

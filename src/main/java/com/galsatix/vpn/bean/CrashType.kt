/*
 * Int codes for CrashMo.type; only DZ switches discount_des to the 折 format.
 */
package com.galsatix.vpn.bean

object CrashType{
    const val MJ = 1
    const val DZ = 2
    const val XJHB = 3
}

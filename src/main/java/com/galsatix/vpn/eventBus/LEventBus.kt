/*
 * Holds the constants used as key strings with LiveEventBus.get().with, each having the same text
 * as its name; MineFragment observes six of them with Boolean payloads and re-fetches user info on
 * any post.
 */
package com.galsatix.vpn.eventBus

/**
 * Keys of the events sent through LiveEventBus.
 */
object LEventBus {
    const val AD_Exchange = "AD_Exchange"
    const val AD_SUCCESS = "AD_SUCCESS"
    const val BIND_INVITE_CODE_SUCCESS = "BIND_INVITE_CODE_SUCCESS"
    const val BIND_SUCCESS = "BIND_SUCCESS"
    const val CHANGE_LINE = "CHANGE_LINE"
    const val HIDE_LODING = "HIDE_LODING"
    const val LINK = "LINK"
    const val LINK_OK = "LINK_OK"
    const val LINK_UPDATE = "LINK_UPDATE"
    const val LOGIN = "LOGIN"
    const val LOG_OUT = "LOG_OUT"
    const val LOG_OUT_Y = "LOG_OUT_Y"
    const val Load_Config = "Load_Config"
    const val PAY_SUCCESS = "PAY_SUCCESS"
    const val QUICK_CHANGE = "QUICK_CHANGE"
    const val RECHARGE_SUCCESS = "RECHARGE_SUCCESS"
    const val RESET_PASSWORD_SUCCESS = "RESET_PASSWORD_SUCCESS"
    const val Remove_Splash = "Remove_Splash"
    const val Run_Out = "Run_Out"
    const val STOP_SERVICE = "STOP_SERVICE"
}

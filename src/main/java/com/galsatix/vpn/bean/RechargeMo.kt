/*
 * Groups four string fields, type, url, ret and pid, each defaulting to empty.
 */
package com.galsatix.vpn.bean

data class RechargeMo(
    var type: String = "",
    var url: String = "",
    var ret: String = "",
    var pid: String = ""
)

/*
 * Holds update fields, defaulting to -1 for both numbers and empty text.
 */
package com.galsatix.vpn.bean

data class UpdateMo(
        var max: Int = -1,
        var min: Int = -1,
        var download: String = "",
        var info: String = ""

)

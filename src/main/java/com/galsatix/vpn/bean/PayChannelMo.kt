/*
 * Describes one payment channel and maps its numeric type to an icon resource.
 */
package com.galsatix.vpn.bean

import com.valvavio.jiasu.R

data class PayChannelMo(
    var id: Int = 0,
    var pay_name: String = "",
    var pay_type: Int = 1,
    var pay_server: String = ""
) {
    fun getChannelIconId(): Int {
        // Codes outside 1 to 3, such as 0, reuse the type-1 icon.
        return when (pay_type) {
            1 -> R.mipmap.ic_pay_channel_1
            2 -> R.mipmap.ic_pay_channel_2
            3 -> R.mipmap.ic_pay_channel_3
            else -> R.mipmap.ic_pay_channel_1
        }
    }
}

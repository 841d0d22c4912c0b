/*
 * Nests an alipay entry that holds an api string and money strings.
 */
package com.galsatix.vpn.bean

import java.util.ArrayList

data class PayMo(
    var alipay: Alipay
) {
    data class Alipay(
        var api: String,
        var money: ArrayList<String>
    )
}

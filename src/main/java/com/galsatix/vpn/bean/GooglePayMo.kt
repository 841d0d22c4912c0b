package com.galsatix.vpn.bean

//用于goole支付
data class GooglePayMo(
    val userid: Int = 0,
    val tradeno: String = "",
    val price: String = "",
    val shop_id: Int = 0,
    val notify_url: String = ""
)

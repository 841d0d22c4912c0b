package com.galsatix.vpn.bean

class BaseMo<T> {
    val code: Int? = null

    /** code 为 1 时返回 true */
    val isSuccess get() = code != null && code == 1
    var data: T? = null
    var msg: String? = null
}

package com.galsatix.vpn.bean

/**
 * Desc 登录返回实体
 **/
class LoginMo (
    var ret: Int = 0,
    var msg: String = "",
)

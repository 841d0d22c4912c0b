/*
 * One notice with its date and its content in plain and markdown form.
 */
package com.galsatix.vpn.bean

class NoticeMo(
    var id:Int = 0,
    var date:String = "",//公告时间
    var content:String = "",//公公告内容
    var markdown:String = "",//markdown内容
    )

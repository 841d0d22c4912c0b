/*
 * Plain mutable data holders for one configuration record, nesting an optional ad, per-platform
 * version bounds and an optional list of strings.
 */
package com.galsatix.vpn.bean

/**
 * Only version lacks a default, so every construction must pass a Version; ad and api may stay
 * null, and notice starts at -1.
 */
data class ConfigMo (
        var website:String = "",
        var nav:String = "",
        var problem:String = "",
        var ticket:String = "",
        var repasswd:String = "",
        var ad_time:Int = 0,
        var share:Int = 0,
        var ad: Ad? = null,
        var version: Version,
        var api: ArrayList<String>? = null,
        var notice:Int = -1,
        var is_open_share_send:Boolean = true
    ){


    data class Ad(
            var img:String = "",
            var link:String = ""
    )


    data class Version(
            var ios:Ios,
            var android:Android
    ){

        data class Ios(
                var max:Int = -1,
                var min:Int = -1,
                var down:String = ""
        )

        /**
         * Unlike Ios, this requires qq_chat, which has no default.
         */
        data class Android(
                var max:Int = -1,
                var min:Int = -1,
                var down:String = "",
                var info:String = "",
                var qq_chat:String
        )
    }
}

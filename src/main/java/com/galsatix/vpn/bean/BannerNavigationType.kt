package com.galsatix.vpn.bean

/**
 * Banner navigation codes: 0 opens a web page, 1 an ad, 2 sharing.
 */
object BannerNavigationType {
    const val WebUrl = 0
    const val AD = 1
    const val Share = 2

    /*
    * banner的跳转类型
    * {
        0 网页跳转  1 广告  2 分享
        默认值为0
       }
    * */
}

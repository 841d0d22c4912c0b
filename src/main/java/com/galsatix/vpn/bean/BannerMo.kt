/*
 * Holds one mutable banner record; each field has a default (-1, empty text or web-URL navigation)
 * used when no value is given.
 */
package com.galsatix.vpn.bean

/**
 * The default for navigation is BannerNavigationType.WebUrl, which is 0.
 */
data class BannerMo(
    var id: Int = -1,
    var banner: String = "",
    var is_weburl: String = "",
    var url: String = "",
    var title: String = "",
    var sort: Int = -1,
    var is_close: Int = -1,
    var created_at: String = "",
    var updated_at: String = "",
    var navigation: Int = BannerNavigationType.WebUrl
)

/*
 * Groups Profile entries under one country string; both fields are mutable.
 */
package com.galsatix.vpn.bean

import com.jalderio.svpn.database.Profile
import java.util.ArrayList

class TagsEntity(
    var country: String = "",
    var list: ArrayList<Profile> = arrayListOf()
) {
}

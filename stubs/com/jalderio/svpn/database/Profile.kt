// A stand-in for the VPN engine's Profile row (com.jalderio.svpn.database.Profile), not the real
// library: one SSR server line, as Parser.findAllSsr reads it from an ssr:// link, with the fields
// the app reads. Profiles live in memory in ProfileManager.
package com.jalderio.svpn.database

class Profile {
    /** Set by ProfileManager.createProfile; 0 until then. */
    var id: Int = 0
    /** The line's unique name (the link's `remarks`). */
    var name: String = ""
    var host: String = ""
    var remotePort: Int = 0
    var password: String = ""
    var method: String = ""
    var protocol: String = ""
    var protocol_param: String = ""
    var obfs: String = ""
    var obfs_param: String = ""
    var group: String = ""
    /** Which traffic goes through the tunnel: "all" or "bypass-lan-china". */
    var route: String = "all"
    var ssr_name: String = ""
    var ssr_country: String = ""
    var node_class: Int = 0
    var line_person_num: Int = 0
    var node_remark: String = ""
    var node_remark_color: String = ""
    var rtts: Int = 0

    override fun toString(): String = "Profile(id=$id, name=$name, $host:$remotePort, route=$route)"
}

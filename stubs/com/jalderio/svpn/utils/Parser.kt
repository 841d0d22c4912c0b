// A stand-in for the VPN engine's link parser (com.jalderio.svpn.utils.Parser), not the real library:
// it reads ssr:// links into Profiles. The format it reads:
//
//   link   = "ssr://" + B64(main + "/?" + params)
//   main   = host ":" port ":" protocol ":" method ":" obfs ":" B64(password)
//   params = name "=" B64(value), joined with "&"
//
// B64 is base64url (UTF-8; "=" padding optional; standard "+" "/" also accepted). port is decimal;
// host may hold ":" (the last five fields are taken from the right). Parameters, all optional:
//   obfsparam -> obfs_param, protoparam -> protocol_param, remarks -> name (the line's unique name;
//   when missing, name = "host:port"), group -> group, and the Profile fields by their own names:
//   ssr_name (defaults to name), ssr_country, node_class (Int), line_person_num (Int), node_remark,
//   node_remark_color ("#RRGGBB"), rtts (Int, ms). An Int that doesn't parse is 0; unknown
//   parameters are ignored. Text that doesn't decode to this form is skipped.
package com.jalderio.svpn.utils

import android.util.Base64
import com.jalderio.svpn.database.Profile

object Parser {
    private val ssrPattern = Regex("ssr://([A-Za-z0-9_=+/-]+?)(?=ssr://|[^A-Za-z0-9_=+/-]|$)")

    /** Every ssr:// link found in [data] that parses, in order. */
    fun findAllSsr(data: CharSequence?): ArrayList<Profile> {
        val result = ArrayList<Profile>()
        if (data == null) return result
        ssrPattern.findAll(data).forEach { match ->
            parseSsr(match.groupValues[1])?.let { result.add(it) }
        }
        return result
    }

    private fun parseSsr(payload: String): Profile? {
        val decoded = decodeBase64(payload) ?: return null
        val queryStart = decoded.indexOf("/?")
        val main = (if (queryStart >= 0) decoded.substring(0, queryStart) else decoded).removeSuffix("/")
        val query = if (queryStart >= 0) decoded.substring(queryStart + 2) else ""

        val parts = main.split(':')
        if (parts.size < 6) return null
        val count = parts.size
        val host = parts.subList(0, count - 5).joinToString(":")
        val port = parts[count - 5].toIntOrNull() ?: return null
        val password = decodeBase64(parts[count - 1]) ?: return null
        if (host.isEmpty() || port !in 1..65535) return null

        val params = HashMap<String, String>()
        query.split('&').forEach { pair ->
            val separator = pair.indexOf('=')
            if (separator > 0) {
                params[pair.substring(0, separator)] = decodeBase64(pair.substring(separator + 1)) ?: return null
            }
        }

        val profile = Profile()
        profile.host = host
        profile.remotePort = port
        profile.protocol = parts[count - 4]
        profile.method = parts[count - 3]
        profile.obfs = parts[count - 2]
        profile.password = password
        profile.obfs_param = params["obfsparam"] ?: ""
        profile.protocol_param = params["protoparam"] ?: ""
        profile.group = params["group"] ?: ""
        profile.name = params["remarks"].takeUnless { it.isNullOrEmpty() } ?: "$host:$port"
        profile.ssr_name = params["ssr_name"].takeUnless { it.isNullOrEmpty() } ?: profile.name
        profile.ssr_country = params["ssr_country"] ?: ""
        profile.node_class = params["node_class"]?.trim()?.toIntOrNull() ?: 0
        profile.line_person_num = params["line_person_num"]?.trim()?.toIntOrNull() ?: 0
        profile.node_remark = params["node_remark"] ?: ""
        profile.node_remark_color = params["node_remark_color"] ?: ""
        profile.rtts = params["rtts"]?.trim()?.toIntOrNull() ?: 0
        return profile
    }

    /** base64url (or standard base64), padding optional; null when it isn't base64. */
    private fun decodeBase64(text: String): String? {
        val urlSafe = text.trim().replace('+', '-').replace('/', '_').trimEnd('=')
        if (urlSafe.isEmpty()) return ""
        if (urlSafe.length % 4 == 1 || urlSafe.any { !(it.isLetterOrDigit() && it.code < 128) && it != '-' && it != '_' }) {
            return null
        }
        return try {
            String(Base64.decode(urlSafe, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

/*
 * Holds the parsed line profiles and the chosen line in memory. updateLines replaces the profiles
 * from an encoded list. checkLastLine restores the saved line by name or falls back to
 * autoSelectLine. setCurLine records a choice, posts it on the event bus and saves its name. No
 * selection can succeed until profiles are loaded.
 */
package com.galsatix.vpn.repository

import com.valvavio.jiasu.util.Base64Utils
import com.valvavio.jiasu.util.PrefersUtil
import com.jalderio.svpn.database.Profile
import com.jalderio.svpn.utils.Parser
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.util.Utils

object LineRepository {

    private val profiles = ArrayList<Profile>()
    private var curProfile: Profile? = null
    val curLine: Profile?
        get() {
            return curProfile
        }

    fun updateLines(links: String) {
        val list = Utils.StringToList(Base64Utils.decode(links))
        // The first two entries are dropped only when at least two exist, so a one-entry list
        // keeps its entry.
        if (list.size >= 2) {
            for (index in 0 until 2)
                list.removeAt(0)
        }
        profiles.clear()
        list.forEach {
            // Only the first profile parsed from each entry is kept, and entries that parse to
            // nothing are skipped.
            if (Parser.findAllSsr(it).size > 0)
                profiles.add(Parser.findAllSsr(it)[0])
        }
        LiveEventBus.get().with(LEventBus.LINK_UPDATE).post(true)
    }


    fun checkLastLine(userClass: Int) {
        val lastLine = PrefersUtil.getLastLine()
        if (lastLine.isEmpty()) {
            autoSelectLine(userClass)
        } else {
            // With a saved name but no profiles loaded, it returns without selecting anything.
            if (profiles.size == 0)
                return
            getLinesByLevel(userClass).forEach {
                if (it.name == lastLine) {
                    setCurLine(it)
                    return
                }
            }
            autoSelectLine(userClass)
        }
    }

    fun autoSelectLine(userClass: Int): Int {
        if (profiles.size == 0)
            return AutoSelectResult.None

        val lines = getLinesByLevel(userClass)
        if (lines.size == 0)
            return AutoSelectResult.None

        //选取小于200ms的线路
        val tmpProfiles = ArrayList<Profile>()
        lines.forEach {
            if (it.rtts < 200)
                tmpProfiles.add(it)
        }

        //选取人数最少的线路，如果都大于200ms，则从全部线路中选取
        val profile = if (tmpProfiles.size > 0) {
            if (tmpProfiles.size > 1) {
                tmpProfiles.sortBy { it.line_person_num }
            }
            tmpProfiles.get(0)
        } else {
            if (lines.size > 1) {
                lines.sortBy { it.line_person_num }
            }
            lines.get(0)
        }
        // Lines are matched by name. Similar means the current line stays and no event is posted
        // and nothing is saved.
        return if (profile.name == curProfile?.name) {
            AutoSelectResult.Similar
        } else {
            setCurLine(profile)
            AutoSelectResult.Success
        }
    }


    fun setCurLine(profile: Profile) {
        curProfile = profile
        LiveEventBus.get().with(LEventBus.LINK, Profile::class.java).post(curProfile)
        PrefersUtil.save(PrefersUtil.Last_Line, profile.name)
    }


    fun getLinesByLevel(userClass: Int): ArrayList<Profile> {
        val resList = ArrayList<Profile>()
        profiles.forEach {
            // Example: userClass 3 returns every profile whose node_class is 3 or lower.
            if (it.node_class <= userClass) {
                resList.add(it)
            }
        }
        return resList
    }

    fun getSeniorLines(): ArrayList<Profile> {
        val resList = ArrayList<Profile>()
        profiles.forEach {
            if (it.node_class >= 4) {
                resList.add(it)
            }
        }
        return resList
    }

    fun getNormalLines(): ArrayList<Profile> {
        val resList = ArrayList<Profile>()
        profiles.forEach {
            if (it.node_class < 4)
                resList.add(it)
        }
        return resList
    }
}

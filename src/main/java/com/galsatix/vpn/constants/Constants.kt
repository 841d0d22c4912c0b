/*
 * Groups fixed codes and display tables as nested objects that other code reads directly, with no
 * setup. The phone and email operation codes use the same three values. Each VIP table is a
 * four-entry list of drawables or labels, and the lists are mutable, so a change made anywhere is
 * seen by every reader.
 */
package com.galsatix.vpn.constants

import com.valvavio.jiasu.R

object Constants {

    object PhoneOperate {
        val login: Int = 1
        val bind: Int = 2
        val forgetPass: Int = 3
    }

    object EmailOperate {
        val login: Int = 1
        val bind: Int = 2
        val forgetPass: Int = 3
    }

    object VipConfig {

        val vip_vip_type_back_configs_1 = mutableListOf(

                R.mipmap.ic_home_vip_back_01,
                R.mipmap.ic_home_vip_back_02,
                R.mipmap.ic_home_vip_back_03,
                R.mipmap.ic_home_vip_back_04
        )

        /**
         * Every slot holds the same drawable, so this set gives one background whatever index is
         * used.
         */
        val vip_vip_type_back_configs_2 = mutableListOf(
                R.mipmap.ic_home_vip_back_00,
                R.mipmap.ic_home_vip_back_00,
                R.mipmap.ic_home_vip_back_00,
                R.mipmap.ic_home_vip_back_00
        )

        val vip_vip_type_configs_1 = mutableListOf(
                "免费会员",
                "免费试用",
                "普通会员",
                "高级会员"
        )

        val vip_vip_type_configs_1_1 = mutableListOf(
                "免费会员",
                "免费试用",
                "普通会员",
                "高级会员"
        )

        val vip_vip_type_configs_2 = mutableListOf(
                "会员已到期",
                "免费已到期",
                "会员已到期",
                "会员已到期"
        )

        val vip_line_type_configs = mutableListOf(
                "免费线路",
                "试用普通线路",
                "普通线路",
                "高级线路"
        )

    }

    /**
     * The values run from 1 to 4, the same count as the entries in each VIP list, with Try
     * numbered below Senior.
     */
    object UserVipType {
        const val Normal = 1
        const val Senior = 3
        const val Try = 2
        const val Super = 4
    }

    object Shop_Level {
        const val NORMAL = 0
        const val SENIOR = 1
    }

    object ShopType {
        const val RMB = 1
        const val XB = 2
        const val Ads = 3
    }

}

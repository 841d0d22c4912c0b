/*
 * Holds the user record and a voucher list in memory and ranks vouchers for a product.
 * getTheBestCrash filters with isCanUseCrash, scores each voucher that remains with getDiscountNum
 * and keeps the highest. The user record stays null until setUserInfo is called.
 */
package com.galsatix.vpn.repository

import com.galsatix.vpn.bean.CrashMo
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.bean.UserInfoMo

object UserRepository {

    private var userInfo: UserInfoMo? = null

    private val crashList = ArrayList<CrashMo>()

    fun getUserInfo(): UserInfoMo? {
        return userInfo
    }

    fun setUserInfo(userInfoMo: UserInfoMo) {
        userInfo = userInfoMo
    }

    /**
     * Copies the entries, so later changes to the caller's list do not touch the stored one.
     */
    fun updateCrashs(list: ArrayList<CrashMo>) {
        crashList.clear()
        list.forEach { crash ->
            crashList.add(crash)
        }
    }

    fun getCanUseCrashs(): ArrayList<CrashMo> {
        return crashList.run {
            val canUseCrashs = ArrayList<CrashMo>()
            forEach { crash ->
                if (crash.isCanUse)
                    canUseCrashs.add(crash)
            }
            canUseCrashs
        }
    }

    fun getCanUseCrashs(shopInfo: ShopMo): ArrayList<CrashMo> {
        return crashList.run {
            val canUseCrashs = ArrayList<CrashMo>()
            forEach { crash ->
                if (isCanUseCrash(shopInfo, crash))
                    canUseCrashs.add(crash)
            }
            canUseCrashs
        }
    }

    /**
     * Returns the stored list itself, so changes made by callers affect it.
     */
    fun getCrashs(): ArrayList<CrashMo> {
        return crashList
    }

    fun getTheBestCrash(shopInfo: ShopMo): CrashMo? {
        val canUserCrashs = getCanUseCrashs(shopInfo)
        if (canUserCrashs.size == 0) {
            return null
        }
        var maxVal = 0F
        var bestVoucher: CrashMo? = null
        canUserCrashs.forEach { crash ->
            val discount = getDiscountNum(crash, shopInfo)
            // The strict comparison keeps the first of equal scores, and a zero or negative score
            // never wins, so null can come back even when usable vouchers exist.
            if (discount > maxVal) {
                maxVal = discount
                bestVoucher = crash
            }
        }
        return bestVoucher
    }


    fun getDiscountNum(crashMo: CrashMo, shopInfo: ShopMo): Float {
        if (!isCanUseCrash(shopInfo, crashMo))
            return -1F
        //优惠卷类型 1为抵扣优惠卷 2为折扣优惠卷 3为等于零元优惠卷
        val shopPrice = shopInfo.price_fen
        when (crashMo.type) {
            1 -> {
                return crashMo.discount
            }
            2 -> {
                // Example: price_fen 3000 and discount 0.8 give 3000 × 0.2 / 100 = 6.0.
                return (shopPrice * (1 - crashMo.discount)) / 100
            }
            3 -> {
                // The result is capped at the product price: price_fen 500 with discount_fen 800
                // gives 5.0.
                return if (crashMo.discount_fen < shopPrice) {
                    crashMo.discount
                } else {
                    shopPrice / 100F
                }
            }
        }
        return -1F
    }

    fun isCanUseCrash(shopInfo: ShopMo, crashMo: CrashMo): Boolean {
        if (!crashMo.isCanUse)
            return false
        // Type 1 needs a price of at least min_money_fen, so price_fen 1000 against 1500 fails.
        // Every other type, known or not, passes once isCanUse is true.
        when (crashMo.type) {
            1 -> {
                return shopInfo.price_fen >= crashMo.min_money_fen
            }
            2 -> {
                return true
            }
            3 -> {
                return true
            }
        }
        return true
    }

}

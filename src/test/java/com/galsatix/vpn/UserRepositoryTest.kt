/*
 * Checks the coupon rules in UserRepository on fixed plans and coupons, with no screen: which
 * coupons apply to a price, how much each takes off, and which is best. Type 1 takes an amount off
 * above a minimum spend, type 2 applies a rate, type 3 is a fixed red packet, and is_use or
 * is_expire rules a coupon out. The coupon list is shared state, so it is cleared after each test.
 */
package com.galsatix.vpn

import com.galsatix.vpn.bean.CrashMo
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.repository.UserRepository
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class UserRepositoryTest : AppTest() {
    private fun plan(price: String) = ShopMo(id = 1, price = price, type = 1)
    private val off5Over20 = CrashMo(id = 1, title = "满20减5", type = 1, min_money = 20f, discount = 5f)
    private val rate80 = CrashMo(id = 2, title = "8折券", type = 2, discount = 0.8f)
    private val red3 = CrashMo(id = 3, title = "新户红包", type = 3, discount = 3f)
    private val red30 = CrashMo(id = 5, title = "大红包", type = 3, discount = 30f)
    private val used = CrashMo(id = 6, type = 2, discount = 0.5f, is_use = 1)
    private val expired = CrashMo(id = 7, type = 3, discount = 10f, is_expire = 1)

    /**
     * Empties the shared coupon list so no test sees another test's coupons.
     */
    @After
    fun clearCoupons() = UserRepository.updateCrashs(arrayListOf())

    @Test
    fun usableCouponsHonourMinimumSpendOnlyForTypeOneAndSkipUsedOrExpired() {
        // The minimum is inclusive: 19.99 fails and 20.00 passes.
        assertFalse(UserRepository.isCanUseCrash(plan("19.99"), off5Over20))
        assertTrue(UserRepository.isCanUseCrash(plan("20.00"), off5Over20))
        assertTrue(UserRepository.isCanUseCrash(plan("0.50"), rate80))
        // Red packets have no minimum, even one larger than the price.
        assertTrue(UserRepository.isCanUseCrash(plan("0.50"), red30))
        assertFalse(UserRepository.isCanUseCrash(plan("100.00"), used))
        assertFalse(UserRepository.isCanUseCrash(plan("100.00"), expired))
        UserRepository.updateCrashs(arrayListOf(off5Over20, rate80, used, expired))
        // At 18.00 the 满20减5 coupon is below its minimum, leaving only the rate coupon.
        assertEquals(listOf(rate80), UserRepository.getCanUseCrashs(plan("18.00")))
        // Without a plan, only used and expired coupons are dropped.
        assertEquals(listOf(off5Over20, rate80), UserRepository.getCanUseCrashs())
    }

    @Test
    fun discountIsAmountRateOrRedPacketCappedAtThePriceAndMinusOneWhenUnusable() {
        assertEquals(5f, UserRepository.getDiscountNum(off5Over20, plan("48.00")), 0.001f)
        assertEquals(-1f, UserRepository.getDiscountNum(off5Over20, plan("18.00")), 0.001f)
        // A rate of 0.8 takes off the remaining 20%: 48 × 0.2 = 9.6.
        assertEquals(9.6f, UserRepository.getDiscountNum(rate80, plan("48.00")), 0.001f)
        assertEquals(3f, UserRepository.getDiscountNum(red3, plan("18.00")), 0.001f)
        // A red packet of 30 on an 18 plan is capped at 18.
        assertEquals(18f, UserRepository.getDiscountNum(red30, plan("18.00")), 0.001f)
        assertEquals(-1f, UserRepository.getDiscountNum(expired, plan("18.00")), 0.001f)
    }

    @Test
    fun bestCouponIsTheLargestUsableSavingOrNullWhenNoneIsUsable() {
        UserRepository.updateCrashs(arrayListOf(off5Over20, rate80, red3, expired))
        // At 18.00 the 满20减5 coupon is unusable, 8折 saves 3.6 and the red packet 3, so the rate
        // wins; at 20.00 the 5 off beats 4 and 3.
        assertSame(rate80, UserRepository.getTheBestCrash(plan("18.00")))
        assertSame(off5Over20, UserRepository.getTheBestCrash(plan("20.00")))
        UserRepository.updateCrashs(arrayListOf(off5Over20, used, expired))
        // Null when no coupon in the list is usable for the price.
        assertNull(UserRepository.getTheBestCrash(plan("18.00")))
    }
}

/*
 * Holds one coupon; derived members turn yuan amounts into rounded fen, label the discount by
 * type, and read the Int flags as availability.
 */
package com.galsatix.vpn.bean

class CrashMo(
    var id: Int = 0, //优惠券id
    var title: String = "", //标题
    var coupon_des: String = "", //描述
    var coupon_id: Int = 0, //优惠券api中使用的id
    var type: Int = 1, //优惠类型1满减2折扣3新户专用红包
    var min_money: Float = 0f, //满减的金额
    var discount: Float = 0f, // 优惠券优惠的额度
    var num: Int = 0,
    var sort: Int = 1, //排序，值越大越靠前
    var is_close: Int = 0, // 是否关闭
    var time_expire: String = "", //过期时间
    var is_expire: Int = 0, //是否过期
    var is_use: Int = 0 //是否已经使用过
) {
    /**
     * Lazy, so fixed at first read; adding 0.5 before truncating rounds, e.g. 19.9 gives 1990.
     */
    val min_money_fen: Int by lazy {
        ((min_money.times(100)) + 0.5).toInt()  // 四舍五入
    }

    val discount_fen: Int by lazy {
        ((discount.times(100)) + 0.5).toInt()  // 四舍五入
    }


    /**
     * Only discount coupons show the discount times ten plus 折; all others show it as yuan.
     */
    val discount_des: String by lazy {
        if (type != CrashType.DZ) "¥$discount" else "${discount * 10}折"
    }

    val isCanUse: Boolean get() {
        return !isExpire && !isUsed
    }

    val isUsed :Boolean get() {
        return is_use == 1
    }
    val isExpire:Boolean get() {
        return is_expire == 1
    }

}

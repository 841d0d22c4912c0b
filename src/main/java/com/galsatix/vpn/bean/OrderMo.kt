/*
 * One order with its payment status and an optional coupon summary.
 */
package com.galsatix.vpn.bean

import com.google.gson.Gson

/**
 * Desc 订单模式
 **/
data class OrderMo(
    var id: Int = 0,
    var userid: Int = 0,
    var total: String = "",
    var status: Int = -1,//支付状态0---未支付，1--完成交易
    var discount_data: DiscountData ? = null,
    var datetime: String = "",
    var shop_name: String = ""
){
    /**
     * Returns Gson JSON instead of the data-class text; with default settings a null discount_data
     * is omitted.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }


    //优惠券名称和类型
    data class DiscountData(
        var title: String = "",
        var type: Int = 0 //类型：1满减，2打折，3无门槛
    )
}

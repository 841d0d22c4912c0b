/*
 * Holds one user's account record and computes its derived values on each read: binding state,
 * guest status, VIP tier, remaining traffic and remaining time, all from the stored fields.
 */
package com.galsatix.vpn.bean

import com.google.gson.Gson
import java.text.SimpleDateFormat

data class UserInfoMo(
        var id:Int=-1,

        var class_expire:String="",



        var email:String="",//邮箱

        var phone:String?="",//手机号

        var user_name:String?="",//用户名

        var device:String?=null,//设备

        var subLink: SubLink? = null,//订阅链接

        var child_count:Int=-1,//已发展用户数量

        var gift_money:String="",//奖励余额

        var money:String="",//余额

        var vip_level:Int=-1, //1免费用户 2付费用户

        var u:Long=0,//已用流量

        var d:Long=0,//已用流量

        var last_day_ad:Int=0,//今日签到次数

        var ad_money:Int=0,//签到的金额

        var transfer_enable:Long=0,//总流量 字节


        var code:ArrayList<Code>?=null

)
{

    //是否已绑定手机号
    fun isBindPhone():Boolean{
        return !phone.isNullOrEmpty()
    }

    //是否已绑定邮箱   游客账户不做处理
    fun isBindEmail():Boolean{
        return email.isNotEmpty()&&!isTourist()
    }

    //是否是游客账户
    fun isTourist():Boolean{
        // Guest accounts are found by a substring in the email, which also makes isBindEmail false
        // for them.
        return email.contains("jiguang")
    }

    //是否是vip用户
    val isVIP:Boolean get() {
        return vip_level==2
    }

    //VipConfig 列表的下标: vip_level 从 1 开始, 0 读第一项
    val vipIndex:Int get() {
        // For example, vip_level -1 or 1 gives 0, and 2 gives 1.
        return (vip_level - 1).coerceAtLeast(0)
    }

    //获取剩余的流量 字节
    val availableTransfer:Long get() {
        // Goes negative once u+d exceeds transfer_enable.
        return transfer_enable-(u+d)
    }

    //获取剩余的流量 MB
    val availableTransferMB:Float get() {
        // The first division is on Long, so bytes are truncated to whole KB before the float step;
        // 1536 bytes gives 1/1024 MB.
        return  availableTransfer/1024/1024f
    }

    //获取剩余的流量 GB
    val availableTransferGB:Float get() {
        return  availableTransfer/1024/1024/1024f
    }

    //获取可用时间  毫秒
    val availableTime:Long get() {

        // class_expire must match this pattern and is read in the device's default time zone.
        val time=SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(class_expire).time
        // Negative once the expiry has passed.
        return time-System.currentTimeMillis()
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    data class SubLink(var link:String, var ss:String, var ssr:String, var v2ray:String, var trojan:String, var ssa:String, var ssd:String)
    data class Code(var id:Int,var code:String,var user_id:Int,var created_at:String,var updated_at:String)
}

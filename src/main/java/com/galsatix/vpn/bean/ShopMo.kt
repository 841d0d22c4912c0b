/*
 * Holds one shop item: Gson parses the JSON in content into Content, and the price strings become
 * yuan floats and fen integers. The lazy values read content and price once, so later changes to
 * those fields are not seen.
 */
package com.galsatix.vpn.bean

import com.google.gson.Gson

data class ShopMo(
        var id: Int = -1,

        var name: String = "",

        var price: String = "",

        var type: Int = -1,

        var auto_renew: String = "",

        // 商品选项，存储 JSON
        var content: String = "",

        var auto_reset_bandwidth: String = "",

         var status: Int = -1,

        var tip: String = "",
        var is_top: Int = 0,
        var can_num:Int = 0,
        var sort:Int = 0
) {


    val contentObj: Content by lazy {
        Gson()
                .fromJson(
                        content,
                        Content::class.java
                )

    }


    /**
     * Unlike contentObj, this parses content again on every read.
     */
    val content_2: Content
        get() = Gson().fromJson(content, Content::class.java)

    val fake_price_yuan: Float by lazy { if(contentObj.fake_price=="") 0f else contentObj.fake_price.toFloat()  }

    val fake_price_fen: Int by lazy {
        val move = 100
        val center = fake_price_yuan * move
        (center + 0.5).toInt()
    }

    val price_yuan: Float by lazy { if(price=="") 0f else price.toFloat()  }



    val price_fen: Int by lazy {
        val move = 100
        // Adding 0.5 rounds to the nearest fen: for "9.99", 998.99994 plus 0.5 truncates to 999.
        // An empty price gives 0.
        val center = price_yuan * move
        (center + 0.5).toInt()
    }

    // "###" 表示换行
    val info:String by lazy {
      if (contentObj.info != null) contentObj.info!!.replace("###","\n") else ""
    }

     data class Content(

            var bandwidth: String,

            var expire: String,

            var class_expire: String,

            var speedlimit: String,

            var content_extra: String,

            // 虚假价格
            var fake_price: String,

            var info: String?

    )



}

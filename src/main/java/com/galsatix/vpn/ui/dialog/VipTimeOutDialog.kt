/*
 * Shows a themed dialog with a caller-supplied title and message and three ways out. The left
 * button opens WelfareActivity, the right button opens ShopActivity, and the close icon only
 * dismisses. Each button starts its activity before dismissing the dialog.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.valvavio.jiasu.R
import com.galsatix.vpn.ui.activity.ShopActivity
import com.galsatix.vpn.ui.welfare.WelfareActivity

class VipTimeOutDialog (context: Context, val title: String, val content: String):Dialog(context, R.style.dialog){

    companion object {
        /**
         * Builds and shows the dialog in one call; onCreate binds title and content to the views
         * later, so both must be given here.
         */
        fun start(context: Context, title: String, content: String) {
            VipTimeOutDialog(context, title, content).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_vip_time_out)
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_dialog_content).text = content
        findViewById<TextView>(R.id.tv_btn_left).setOnClickListener {
            WelfareActivity.start(context)
            dismiss()
        }

        findViewById<TextView>(R.id.tv_btn_right).setOnClickListener {
            ShopActivity.start(context)
            dismiss()
        }

        findViewById<ImageView>(R.id.iv_dialog_close).setOnClickListener {
            dismiss()
        }
    }
}

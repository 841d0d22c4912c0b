/*
 * Shows a purchase dialog at the bottom of the screen for one ShopMo, with the user's current VIP
 * tier, an expiry line and a confirm button showing the price. start sets gravity and animation on
 * the window, then show runs onCreate, which sets the layout and fills the texts from the stored
 * user info. The confirm listener is attached afterwards through setOnClickListener.
 */
package com.galsatix.vpn.ui.welfare.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.ui.util.ScreenUtil
import com.galsatix.vpn.ui.util.Utils

class WelfareBuyDialog(context: Context, val shopInfo: ShopMo) : Dialog(context, R.style.dialog) {
    /**
     * Reloaded from preferences on each refreshUI call, so calling it again shows any saved
     * change.
     */
    lateinit var user: UserInfoMo
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_welfare_buy)
        // Full width, with the height fixed at 117dp.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(117))
        refreshUI()
    }

    fun refreshUI(){
        user = PrefersUtil.getUserInfo()
        // vipIndex reads level 1 (and 0) as index 0; a level above the table size throws.
        findViewById<TextView>(R.id.tv_cur_vip).text = "当前等级:${Constants.VipConfig.vip_vip_type_configs_1_1[user.vipIndex]}"
        // A vip_level of 2 shows the same class_expire date under the free-period label instead of
        // the membership label.
        if (user.vip_level != 2) {
            findViewById<TextView>(R.id.tv_vip_time).text = "会员到期时间:${user.class_expire}"
        }
        else{
            findViewById<TextView>(R.id.tv_vip_time).text = "免费到期时间:${user.class_expire}"
        }
        findViewById<TextView>(R.id.tv_sure).text = "花费${Utils.getNum(shopInfo.price)}星币购买"
    }

    /**
     * Needs the content view set in onCreate, so call it on the dialog that start returns; before
     * that, tv_sure is not found.
     */
    fun setOnClickListener(onClickListener: View.OnClickListener) {
        findViewById<TextView>(R.id.tv_sure).setOnClickListener({
            // Dismisses before running the caller's listener, so the dialog closes even if that
            // listener throws.
            dismiss()
            onClickListener.onClick(it)
        })
    }

    companion object {
        fun start(context: Context, shopInfo: ShopMo): WelfareBuyDialog {
            val dialog = WelfareBuyDialog(context, shopInfo)
            val window = dialog.window
            window?.setGravity(Gravity.BOTTOM)
            window?.setWindowAnimations(R.style.dialog_pop_anim)
            dialog.show()
            return dialog
        }
    }
}

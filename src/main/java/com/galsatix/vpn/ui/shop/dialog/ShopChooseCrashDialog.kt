/*
 * The dialog builds its list in onCreate: a no-coupon entry followed by UserRepository's coupons,
 * shown through ShopCrashAdapter against shopInfo. start creates and shows the dialog in one call
 * and returns it, so a listener set on the returned dialog is in place before any tap. A tap on a
 * row that isCanUse rejects leaves the dialog open and notifies nothing.
 */
package com.galsatix.vpn.ui.shop.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ListView
import com.valvavio.jiasu.R
import com.galsatix.vpn.bean.CrashMo
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.repository.UserRepository
import com.galsatix.vpn.ui.shop.adapter.ShopCrashAdapter

/**
 * Lists the user's coupons for shopInfo, after a first entry of id -1 that means no coupon. The
 * entry of curCrashId is marked; tapping a usable entry hands it to the listener.
 */
class ShopChooseCrashDialog(context: Context, val shopInfo: ShopMo, val curCrashId: Int) :
    Dialog(context, R.style.dialog) {
    /**
     * When null, a tap still updates the selection and dismisses the dialog, but no one is told.
     */
    private var onChooseCrashListener: OnChooseCrashListener? = null

    companion object {
        fun start(context: Context, shopInfo: ShopMo, curCrashId: Int): ShopChooseCrashDialog {
            val dialog = ShopChooseCrashDialog(context, shopInfo, curCrashId)
            dialog.show()
            return dialog
        }
    }

    fun setOnChooseCrashListener(listener: OnChooseCrashListener) {
        onChooseCrashListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_shop_choose_crash)
        // The no-coupon entry has id -1 and coupon_id -1, so a curCrashId of -1 marks it.
        val crashList = arrayListOf(CrashMo(id = -1, title = "不使用优惠券", coupon_id = -1))
        crashList.addAll(UserRepository.getCrashs())
        val adapter = ShopCrashAdapter(context, shopInfo, crashList)
        // Example: a curCrashId of -1 selects position 0; an id found in no entry gives -1, so no
        // row is marked.
        adapter.selectPosition = crashList.indexOfFirst { it.id == curCrashId }
        val listView = findViewById<ListView>(R.id.lv_crash)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            if (adapter.isCanUse(crashList[position])) {
                adapter.setlectPosition(position)
                // The listener runs before dismiss.
                onChooseCrashListener?.OnChooseCrash(crashList[position])
                dismiss()
            }
        }
    }
}

/*
 * Lets the user pick the global acceleration mode. onCreate wires the buttons first, then checks
 * the radio button for the mode saved in PrefersUtil. Confirming saves the chosen mode, posts
 * false on the QUICK_CHANGE event and shows a line-change notice before closing.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.RadioButton
import android.widget.ImageView
import android.widget.TextView

import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.eventBus.LEventBus

/**
 * 全局模式选择弹窗
 */
class AllQukDialog(context: Context): Dialog(context, R.style.dialog) {

    /**
     * Holds 0 for btn_all_quk or 3 for btn_intelligence, and is written to preferences only when
     * the confirm button is tapped.
     */
    var autoMode: Int = 0 // 全局加速模式
    var lineChange: LineChangeDialog? = null// 切换提醒弹窗

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_all_quk)
        initView()
        autoMode = PrefersUtil.getAutoMode()
        // Any saved value other than 0 checks btn_intelligence.
        if (autoMode == 0) {
            findViewById<RadioButton>(R.id.btn_all_quk).isChecked = true
        } else {
            findViewById<RadioButton>(R.id.btn_intelligence).isChecked = true
        }
    }

    private fun initView() {
        findViewById<ImageView>(R.id.tv_all_quick_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<RadioButton>(R.id.btn_all_quk).setOnClickListener {
            autoMode = 0
            findViewById<RadioButton>(R.id.btn_all_quk).isChecked = true
        }
        findViewById<RadioButton>(R.id.btn_intelligence).setOnClickListener {
            autoMode = 3
            findViewById<RadioButton>(R.id.btn_intelligence).isChecked = true
        }
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            PrefersUtil.setAutoMode(autoMode)
            LiveEventBus.get().with(LEventBus.QUICK_CHANGE, Boolean::class.java).post(false)
            showLineChange()
            dismiss()
        }
    }

    /**
     * Creates the notice dialog on first use and reuses the same instance after that.
     */
    private fun showLineChange() {
        if (null == lineChange) {
            lineChange = LineChangeDialog(context)
        }
        lineChange!!.show()
    }
}

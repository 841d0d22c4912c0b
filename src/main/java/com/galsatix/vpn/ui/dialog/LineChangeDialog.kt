/*
 * Shows a fixed line-change notice whose only wired control, the OK text, closes it; AllQukDialog
 * opens it after the user confirms a new acceleration mode.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

import com.valvavio.jiasu.R

/**
 * 线路切换提示弹窗
 */
class LineChangeDialog(context: Context): Dialog(context, R.style.dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_line_change)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_line_change_ok).setOnClickListener {
            dismiss()
        }
    }
}

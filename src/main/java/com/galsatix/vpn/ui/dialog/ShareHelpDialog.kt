/*
 * Shows the share-help layout as a dialog in the shared dialog style; the close icon is the only
 * control wired here, and tapping it dismisses the dialog.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView

import com.valvavio.jiasu.R

/**
 * 分享帮助
 *
 */
class ShareHelpDialog(context: Context): Dialog(context, R.style.dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share_help)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_share_dialog_close).setOnClickListener {
            dismiss()
        }
    }

}

/*
 * Shows notice text given as HTML in a scrollable TextView, with a single button that closes the
 * dialog.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.widget.TextView

import com.valvavio.jiasu.R

/**
 * 公告弹窗
 */
class NoticeDialog(context: Context, content: String): Dialog(context, R.style.dialog) {

    /**
     * Read only in initView during onCreate, so changing it after the dialog is first shown does
     * not update the text.
     */
    var content: String

    init {
        this.content = content
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_notice)
        initView()
    }

    fun initView() {
        findViewById<TextView>(R.id.tv_notice_dialog_content).movementMethod = ScrollingMovementMethod.getInstance()
        findViewById<TextView>(R.id.tv_btn_left).setOnClickListener {
            dismiss()
        }
        // The overload with flags exists from Android 7.0 (API 24), so older versions fall back to
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.tv_notice_dialog_content).text = Html.fromHtml(this.content, Html.FROM_HTML_MODE_COMPACT)
        } else {
            findViewById<TextView>(R.id.tv_notice_dialog_content).text = Html.fromHtml(this.content)
        }
    }
}

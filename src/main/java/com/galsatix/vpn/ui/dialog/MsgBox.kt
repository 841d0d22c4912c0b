/*
 * Builds a message dialog through chained setters. start shows it so the layout exists, and the
 * setters then fill in the title, content and button text or hide the close icon. The confirm and
 * close buttons each call the matching OnMsgBoxListener method before dismissing.
 */
package com.galsatix.vpn.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valvavio.jiasu.R

/**
 * 消息弹窗
 */
class MsgBox(context: Context): Dialog(context, R.style.dialog) {

    /**
     * Cleared in onStop, so a listener is not called after the dialog has stopped; set it again
     * before reusing the dialog.
     */
    var listener: OnMsgBoxListener? = null

    companion object {
        /**
         * Showing first runs onCreate, which sets the layout, and the setters look up views in it,
         * so they must be called after show.
         */
        fun start(context: Context): MsgBox {
            val dialog = MsgBox(context)
            dialog.show()
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_msg_box)
        findViewById<TextView>(R.id.tv_btn_sure).setOnClickListener {
            listener?.onSureClick()
            dismiss()
        }
        findViewById<ImageView>(R.id.iv_dialog_close).setOnClickListener {
            listener?.onCancelClick()
            dismiss()
        }
    }

    fun setTitle(title: String): MsgBox {
        findViewById<TextView>(R.id.tv_title).text = title
        return this
    }

    fun setContent(content: String): MsgBox {
        findViewById<TextView>(R.id.tv_dialog_content).text = content
        return this
    }

    /**
     * 设置确定按钮文字
     */

    fun setButtonSure(text: String, state: Boolean = true): MsgBox {
        findViewById<TextView>(R.id.tv_btn_sure).text = text
        return this
    }

    /**
     * Unlike the other setters it returns nothing, so it ends a chain.
     */
    fun setGravity(gravity: Int) {
        findViewById<TextView>(R.id.tv_dialog_content).setGravity(gravity)
    }
    /**
     * 是否显示关闭按钮
     */
    fun setButtonCancel(state: Boolean = true): MsgBox {
        if (state) {
            findViewById<ImageView>(R.id.iv_dialog_close).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_dialog_close).visibility = View.GONE
        }
        return this
    }

    fun setOnMsgBoxListener(listener: OnMsgBoxListener): MsgBox {
        this.listener = listener
        return this
    }

    override fun onStop() {
        super.onStop()
        listener = null
    }

}

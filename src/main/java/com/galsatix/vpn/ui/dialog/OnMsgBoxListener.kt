/*
 * Callbacks MsgBox invokes just before dismissing, one for confirm and one for close.
 */
package com.galsatix.vpn.ui.dialog

interface OnMsgBoxListener {
    fun onSureClick()
    fun onCancelClick()
}

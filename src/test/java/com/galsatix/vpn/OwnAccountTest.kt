package com.galsatix.vpn

import android.app.Dialog
import android.widget.TextView
import com.galsatix.vpn.bean.UserInfoMo
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import org.robolectric.shadows.ShadowDialog

/** Tests that need an account of their own (points and coins are per account): a fresh phone account. */
abstract class OwnAccountTest : AccountAppTest() {
    /** Signs in by phone and SMS code (a new phone makes a new account), saves the user and the config. */
    fun phoneSignIn(phone: String = randomPhone()): UserInfoMo {
        PrefersUtil.saveConfig(api2.config().blockingFirst().data)
        return phoneAccount(phone)
    }

    /** A second new account enters [user]'s invite code (10 star coins to [user]); [user] is signed in again. */
    fun invite(user: UserInfoMo): UserInfoMo {
        phoneSignIn()
        api2.bindInviteCode(user.code!![0].code).blockingFirst()
        return phoneSignIn(user.phone!!)
    }

    fun dialogText(dialog: Dialog = ShadowDialog.getLatestDialog()) =
        dialog.findViewById<TextView>(R.id.tv_dialog_content).text.toString()
}

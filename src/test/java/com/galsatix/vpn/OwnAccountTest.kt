package com.galsatix.vpn

import android.app.Dialog
import android.widget.TextView
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.ui.util.Utils
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import okhttp3.MultipartBody
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import kotlin.random.Random

/** Tests that need an account of their own (points and coins are per account): a fresh phone account. */
abstract class OwnAccountTest : AppTest() {
    private fun form(vararg parts: Pair<String, String>) = MultipartBody.Builder().setType(MultipartBody.FORM)
        .apply { parts.forEach { addFormDataPart(it.first, it.second) } }.build()

    private fun api() = ApiManager.getInstance().getService(UserApiService::class.java)

    /** Signs in by phone and SMS code (a new phone makes a new account), saves the user and the config. */
    fun phoneSignIn(phone: String = "139" + Random.nextInt(10000000, 99999999)): UserInfoMo {
        val sent = api().sendSms(form("phone" to phone, "type" to "1")).blockingFirst()
        check(sent.code_2) { "code to $phone not sent: ${sent.msg}" }
        val device = Utils.getUniqueId(RuntimeEnvironment.getApplication())
        api().phoneLogin(form("phone" to phone, "phoneCode" to server.lastCode(phone), "device" to device, "type" to "1")).blockingFirst()
        val service = ApiManager2.getInstance().getService(UserApiService::class.java)
        PrefersUtil.saveConfig(service.config().blockingFirst().data)
        return service.userInfo().blockingFirst().data!!.also { PrefersUtil.saveUserInfo(it) }
    }

    /** A second new account enters [user]'s invite code (10 star coins to [user]); [user] is signed in again. */
    fun invite(user: UserInfoMo): UserInfoMo {
        phoneSignIn()
        ApiManager2.getInstance().getService(UserApiService::class.java).bindInviteCode(user.code!![0].code).blockingFirst()
        return phoneSignIn(user.phone!!)
    }

    fun dialogText(dialog: Dialog = ShadowDialog.getLatestDialog()) =
        dialog.findViewById<TextView>(R.id.tv_dialog_content).text.toString()
}

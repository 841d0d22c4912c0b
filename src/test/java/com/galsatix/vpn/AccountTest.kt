/*
 * Tests the forgot-password, bind-email, bind-phone and invite-code screens from start to end.
 * AccountAppTest makes accounts through UserApiService, each with a new device, phone number or
 * email. AccountTest types into each screen, clicks, and checks the toasts, tip texts,
 * LiveEventBus events and what the API then reports. The screens act for the last account signed
 * in, because its session cookie replaces the cookie kept before.
 */
package com.galsatix.vpn

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.activity.BindEmailActivity
import com.galsatix.vpn.ui.activity.BindPhoneActivity
import com.galsatix.vpn.ui.activity.ForgetPsdActivity
import com.galsatix.vpn.ui.activity.InviteCodeActivity
import com.lu.lulib.liveeventbus.LiveEventBus
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import okhttp3.MultipartBody
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Accounts made through the API (each a fresh identity), and LiveEventBus events heard by a test owner. */
abstract class AccountAppTest : AppTest() {
    /**
     * Owners made by heard; destroying each after the test takes its observer off the shared bus,
     * so it hears nothing of later tests.
     */
    private val owners = ArrayList<LifecycleRegistry>()

    @After
    fun stopHearing() = owners.forEach { it.currentState = Lifecycle.State.DESTROYED }

    /**
     * The list fills only with values of key posted after this call, so call it before the action
     * it watches.
     */
    fun <T> heard(key: String, type: Class<T>): List<T> {
        val values = ArrayList<T>()
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        // LiveData delivers only to an owner at least STARTED; RESUMED makes the observer active
        // at once.
        owner.registry.currentState = Lifecycle.State.RESUMED
        owners.add(owner.registry)
        LiveEventBus.get().with(key, type).observe(owner, Observer { values.add(it) })
        return values
    }

    /**
     * Each read makes a new proxy; ApiManager's client keeps the cookie that an answer sets, so
     * sign-in calls go here.
     */
    val api: UserApiService get() = ApiManager.getInstance().getService(UserApiService::class.java)
    /**
     * ApiManager2's client sends that kept cookie, so calls made as the signed-in account go here.
     */
    val api2: UserApiService get() = ApiManager2.getInstance().getService(UserApiService::class.java)

    /**
     * Each pair becomes a form-data part in the given order; MultipartBody.Builder will not build
     * with no parts.
     */
    fun form(vararg parts: Pair<String, String>): MultipartBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        .apply { parts.forEach { addFormDataPart(it.first, it.second) } }.build()

    /**
     * Eleven digits, 139 and then eight more, e.g. 13912345678.
     */
    fun randomPhone() = "139" + (10000000..99999999).random()
    fun randomEmail() = "u.${UUID.randomUUID().toString().take(8)}@test.info"

    /** Fetches the signed-in user and saves it, as the app does after a sign-in. */
    fun saveUser(): UserInfoMo = api2.userInfo().blockingFirst().data!!.also { PrefersUtil.saveUserInfo(it) }

    /** A new tourist account of another device, signed in. */
    fun newAccount(): UserInfoMo {
        // A new device id each time gives a new tourist account; the answer body is not read, only
        // its cookie matters.
        api.deviceLogin(form("device" to "test-" + UUID.randomUUID())).blockingFirst()
        return saveUser()
    }

    fun phoneAccount(phone: String): UserInfoMo {
        api.sendSms(form("phone" to phone, "type" to "1")).blockingFirst()
        // The code that server.lastCode gives for the number goes straight into phoneLogin.
        api.phoneLogin(form("phone" to phone, "phoneCode" to server.lastCode(phone), "device" to "x", "type" to "1")).blockingFirst()
        return saveUser()
    }

    fun emailAccount(email: String, password: String): UserInfoMo {
        // A signed-in tourist account is needed first, so the email has an account to be bound to.
        newAccount()
        api.sendEmail(form("email" to email, "type" to "2")).blockingFirst()
        // bindEmail acts for that account and so goes through api2; after it the account can sign
        // in with email and password.
        api2.bindEmail(form("email" to email, "emailCode" to server.lastCode(email), "type" to "2",
            "password" to password, "repasswd" to password)).blockingFirst()
        return saveUser()
    }

    fun type(view: View, id: Int, text: String) = view.findViewById<EditText>(id).setText(text)
    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}

class AccountTest : AccountAppTest() {
    /** Requests a code with [button] and waits for its countdown, which starts only once the server sent it. */
    private fun requestCode(activity: android.app.Activity, button: Int, address: String): String {
        click(activity, button)
        waitUntil { text(activity.window.decorView, button).endsWith("s后重获") }
        // While it counts down, the button must not take another click.
        assertFalse(activity.findViewById<View>(button).isClickable)
        // The code to type is read from server, not from the screen.
        return server.lastCode(address)
    }

    @Test
    fun forgotPasswordNeedsMatchingPasswordsThenResetsWithTheRightCode() {
        val email = randomEmail()
        emailAccount(email, "old12345")
        val done = heard(LEventBus.RESET_PASSWORD_SUCCESS, Boolean::class.java)
        val activity = launch(ForgetPsdActivity::class.java)
        val root = activity.window.decorView
        type(root, R.id.input_forget_account, email)
        val code = requestCode(activity, R.id.btn_forget_get_code, email)
        type(root, R.id.input_forget_code, code)
        type(root, R.id.input_forget_new_pass, "new12345")
        // The confirmation differs from the new password, so the screen must refuse and stay open.
        type(root, R.id.input_forget_sure_pass, "new54321")
        click(activity, R.id.btn_sure)
        waitUntil { toast() == "两次输入的密码不一致" }
        assertFalse(activity.isFinishing)
        type(root, R.id.input_forget_sure_pass, "new12345")
        click(activity, R.id.btn_sure)
        waitUntil { done.isNotEmpty() }
        assertEquals("重置成功", toast())
        assertTrue(activity.isFinishing)
        // ret 0 for the old password and 1 for the new shows that the reset reached the server.
        assertEquals(0, api.Login(form("email" to email, "passwd" to "old12345")).blockingFirst().ret)
        assertEquals(1, api.Login(form("email" to email, "passwd" to "new12345")).blockingFirst().ret)
    }

    @Test
    fun bindEmailNeedsTheRightCodeAndRefusesAnAddressOfAnotherAccount() {
        newAccount()
        val email = randomEmail()
        val bound = heard(LEventBus.BIND_SUCCESS, Boolean::class.java)
        val activity = launch(BindEmailActivity::class.java)
        val root = activity.window.decorView
        type(root, R.id.email_input_account, email)
        val code = requestCode(activity, R.id.btn_email_get_code, email)
        type(root, R.id.input_password, "pw123456")
        type(root, R.id.input_password_again, "pw123456")
        // A wrong code goes first; the screen must then take the right one on a second try.
        type(root, R.id.input_code, "1")
        click(activity, R.id.btn_bind)
        waitUntil { toast() == "验证码错误" }
        type(root, R.id.input_code, code)
        click(activity, R.id.btn_bind)
        waitUntil { bound.isNotEmpty() }
        assertTrue(activity.isFinishing)
        // Read back through the API, so the binding is checked beyond what the screen shows.
        val user = saveUser()
        assertTrue(user.isBindEmail())
        assertEquals(email, user.email)

        newAccount()
        val other = launch(BindEmailActivity::class.java)
        // No code is requested here; the test expects the taken-address message even with code 1.
        listOf(R.id.email_input_account to email, R.id.input_code to "1", R.id.input_password to "pw1",
            R.id.input_password_again to "pw1").forEach { type(other.window.decorView, it.first, it.second) }
        click(other, R.id.btn_bind)
        waitUntil { toast() == "该邮箱已被其他账号绑定" }
        assertNotEquals(email, saveUser().email)
    }

    @Test
    fun bindPhoneNeedsTheRightCodeAndRefusesANumberOfAnotherAccount() {
        newAccount()
        val phone = randomPhone()
        val bound = heard(LEventBus.BIND_SUCCESS, Boolean::class.java)
        val activity = launch(BindPhoneActivity::class.java)
        val root = activity.window.decorView
        type(root, R.id.phone_input_account, phone)
        val code = requestCode(activity, R.id.btn_get_code, phone)
        type(root, R.id.input_code, "1")
        click(activity, R.id.btn_login)
        waitUntil { toast() == "验证码错误" }
        type(root, R.id.input_code, code)
        click(activity, R.id.btn_login)
        waitUntil { bound.isNotEmpty() }
        assertEquals("绑定成功", toast())
        assertEquals(phone, saveUser().phone)

        // The second account tries the number already bound, with a code it never requested.
        newAccount()
        val other = launch(BindPhoneActivity::class.java)
        type(other.window.decorView, R.id.phone_input_account, phone)
        type(other.window.decorView, R.id.input_code, "1")
        click(other, R.id.btn_login)
        waitUntil { toast() == "该手机号已被其他账号绑定" }
        assertFalse(saveUser().isBindPhone())
    }

    @Test
    fun inviteCodeOfAnotherAccountBindsOnceAndOwnCodeIsRefused() {
        // The inviter comes first and the own-code account last, so the screen acts for the
        // latter.
        val inviterCode = phoneAccount(randomPhone()).code!![0].code
        val ownCode = newAccount().code!![0].code
        val bound = heard(LEventBus.BIND_INVITE_CODE_SUCCESS, Boolean::class.java)
        val activity = launch(InviteCodeActivity::class.java)
        val root = activity.window.decorView
        type(root, R.id.invite_input_code, ownCode)
        click(activity, R.id.btn_invite_sure)
        waitUntil { text(root, R.id.tv_invite_tips) == "不能填写自己的邀请码" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vs_invite).visibility)
        type(root, R.id.invite_input_code, inviterCode)
        click(activity, R.id.btn_invite_sure)
        waitUntil { bound.isNotEmpty() }
        assertEquals("填写邀请码成功", text(root, R.id.tv_invite_tips))
        assertTrue(activity.isFinishing)

        // A new screen for the same account, which now has a code filled in, must refuse that code
        // again.
        val again = launch(InviteCodeActivity::class.java)
        type(again.window.decorView, R.id.invite_input_code, inviterCode)
        click(again, R.id.btn_invite_sure)
        waitUntil { text(again.window.decorView, R.id.tv_invite_tips) == "已经填写过邀请码" }
    }
}

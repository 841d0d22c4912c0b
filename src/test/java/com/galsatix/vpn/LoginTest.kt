/*
 * Tests LoginActivity's phone-code and email-password sign-in, a panel user without a
 * subscription, and log-out, against the stub server through AccountAppTest's helpers. Each test
 * watches LiveEventBus keys with heard, then checks the user saved in PrefersUtil, whether the
 * activity is finishing and the dialogs Robolectric recorded. Codes the stub sends are read back
 * with server.lastCode, so both the right code and a wrong one are built from what the server
 * actually issued.
 */
package com.galsatix.vpn

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.activity.ForgetPsdActivity
import com.galsatix.vpn.ui.activity.LoginActivity
import com.galsatix.vpn.ui.activity.MainActivity
import com.galsatix.vpn.ui.util.Utils
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager
import com.valvavio.jiasu.util.PrefersUtil
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginTest : AccountAppTest() {
    /**
     * Reads a view from the latest dialog's window; window!! throws when the dialog has none.
     */
    private fun dialogText(id: Int) = text(ShadowDialog.getLatestDialog().window!!.decorView, id)

    @Test
    fun phoneLoginCountsDownRefusesAWrongCodeAndSavesTheUserWithTheRightOne() {
        val phone = randomPhone()
        val login = heard(LEventBus.LOGIN, Boolean::class.java)
        val activity = launch(LoginActivity::class.java)
        val root = activity.window.decorView
        // Seven digits fail the phone check, so the code button only toasts.
        type(root, R.id.input_account, "1390000")
        click(activity, R.id.btn_login_get_code)
        assertEquals("手机号输入错误", toast())
        type(root, R.id.input_account, phone)
        click(activity, R.id.btn_login_get_code)
        // The button label turns into a countdown of seconds, and the button stays unclickable
        // while it counts.
        waitUntil { text(root, R.id.btn_login_get_code).endsWith("s后重获") }
        assertFalse(activity.findViewById<View>(R.id.btn_login_get_code).isClickable)
        // a short code is refused here, and nothing is sent (no loading HUD)
        val shown = ShadowDialog.getShownDialogs().size
        type(root, R.id.input_pass, "12")
        click(activity, R.id.btn_login)
        assertEquals("验证码输入错误", toast())
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        val code = server.lastCode(phone)
        // Only the first digit changes, 9 becoming 0 and anything else 9, so the code keeps its
        // length but differs; for example 123456 becomes 923456.
        type(root, R.id.input_pass, (if (code[0] == '9') "0" else "9") + code.drop(1))
        click(activity, R.id.btn_login)
        // The server's rejection arrives as a toast, and no LOGIN post is heard.
        waitUntil { toast() == "验证码错误" }
        assertTrue(login.isEmpty())
        type(root, R.id.input_pass, code)
        click(activity, R.id.btn_login)
        waitUntil { login.isNotEmpty() }
        assertEquals(phone, PrefersUtil.getUserInfo().phone)
        assertTrue(activity.isFinishing)
        // the countdown ends after a minute and the button can be used again
        idleFor(61000)
        assertEquals("获取验证码", text(root, R.id.btn_login_get_code))
        assertTrue(activity.findViewById<View>(R.id.btn_login_get_code).isClickable)
    }

    @Test
    fun emailLoginWithEyeClearWrongPasswordAndForgotPassword() {
        val email = randomEmail()
        emailAccount(email, "pw123456")
        val login = heard(LEventBus.LOGIN, Boolean::class.java)
        val activity = launch(LoginActivity::class.java)
        val root = activity.window.decorView
        click(activity, R.id.tv_login_type_email)
        // Email mode hides the code button.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_login_get_code).visibility)
        val pass = activity.findViewById<EditText>(R.id.input_pass)
        // The clear button shows only while the password field has text.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_password_clean).visibility)
        pass.setText("secret")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_password_clean).visibility)
        // assertSame checks identity: the eye toggles between the password and plain
        // transformation singletons.
        assertSame(PasswordTransformationMethod.getInstance(), pass.transformationMethod)
        click(activity, R.id.tv_password_eye)
        assertSame(HideReturnsTransformationMethod.getInstance(), pass.transformationMethod)
        click(activity, R.id.tv_password_eye)
        assertSame(PasswordTransformationMethod.getInstance(), pass.transformationMethod)
        click(activity, R.id.tv_password_clean)
        assertEquals("", pass.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_password_clean).visibility)

        type(root, R.id.input_account, email)
        pass.setText("wrong")
        click(activity, R.id.btn_login)
        // A wrong password shows a dialog, not a toast; the wait also needs that dialog to be
        // showing.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && dialogText(R.id.tv_dialog_content) == "登录失败,账号或密码错误" }
        pass.setText("pw123456")
        click(activity, R.id.btn_login)
        waitUntil { login.isNotEmpty() }
        assertEquals(email, PrefersUtil.getUserInfo().email)

        click(activity, R.id.tv_forget_pass)
        assertEquals(ForgetPsdActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun phoneLoginOfAUserWithoutSubscriptionHidesTheLoadingAndStays() {
        // a panel whose every answer is a success with a user whose subscription link is empty
        val panel = loopbackServer {
            val body = """{"code":1,"msg":"ok","data":{"id":7,"subLink":{"ssr":""}}}""".toByteArray()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        try {
            withUrls(panel.url()) {
                // withUrls only changes the URL list, so ApiManager is pointed at the panel too;
                // AppTest's @Before resets it for the next test.
                ApiManager.getInstance().init(RuntimeEnvironment.getApplication(), panel.url())
                val activity = launch(LoginActivity::class.java)
                type(activity.window.decorView, R.id.input_account, randomPhone())
                type(activity.window.decorView, R.id.input_pass, "123456")
                click(activity, R.id.btn_login)
                // id 7 from the canned answer proves the user was saved; with an empty subLink the
                // loading dialog is hidden and the screen stays open.
                waitUntil { PrefersUtil.getUserInfo()?.id == 7 }
                assertFalse(ShadowDialog.getLatestDialog().isShowing)
                assertFalse(activity.isFinishing)
            }
        } finally {
            panel.stop(0)
        }
    }

    @Test
    fun logOutSignsTheDeviceBackInAsTourist() {
        phoneAccount(randomPhone())
        // A MainActivity running below the login screen must survive the log-out.
        val main = launch(MainActivity::class.java)
        val loggedOut = heard(LEventBus.LOG_OUT, Boolean::class.java)
        val touristBack = heard(LEventBus.LOG_OUT_Y, Boolean::class.java)
        val activity = launch(LoginActivity::class.java)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_login_logout).visibility)
        click(activity, R.id.tv_login_logout)
        // The log-out asks for confirmation first; the sure button confirms it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_btn_sure).performClick()
        waitUntil { touristBack.isNotEmpty() }
        // The log-out posts LOG_OUT once before the tourist sign-in posts LOG_OUT_Y.
        assertEquals(1, loggedOut.size)
        assertTrue(activity.isFinishing)
        assertFalse(main.isFinishing)
        val user = PrefersUtil.getUserInfo()
        assertTrue(user.isTourist())
        // The tourist account is tied to this device's Utils.getUniqueId value.
        assertEquals(Utils.getUniqueId(main), user.device)
        assertTrue(saveUser().isTourist())
    }
}

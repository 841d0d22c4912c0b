/*
 * Lets the user sign in either with a phone number and an SMS code or with an email and password,
 * reusing one account field and one password field for both modes. The isPhoneLogin flag drives
 * switchUI, which clears both fields and restyles hints, icons, input types and visible controls,
 * and onClick reads the same flag to choose the validation and request path. Phone login runs
 * phoneLogin and then getUserInfo. Email login runs getLoginData, which then issues getConfig and
 * getUserInfo back to back without waiting on each other. The activity closes once user info
 * arrives with a non-empty ssr link, and it announces the login on the event bus.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import com.valvavio.jiasu.util.immersion.SaveCookiesInterceptor
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.dialog.OnMsgBoxListener
import com.galsatix.vpn.ui.util.Utils

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.MultipartBody

/**
 * Acts as the click listener for most of its own views, so onClick dispatches on the view id. The
 * back arrow is the exception and has its own listener.
 */
class LoginActivity : BaseActivity() ,View.OnClickListener{
    /**
     * Starts true, so the screen opens in phone mode. Changing it has no visible effect until
     * switchUI runs.
     */
    var isPhoneLogin :Boolean = true
    /**
     * Created on the first successful SMS send and reused by later sends. It is cancelled in
     * onDestroy so its ticks stop updating the button once the activity is gone.
     */
    var countDownTimer: CountDownTimer? = null

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Runs first so the password text watcher is already attached when switchUI clears the
        // fields. The clear button's visibility is then recomputed from the emptied text.
        setClickListener()
        switchUI()
        initSpinner()
        initEvent()
    }




    fun setClickListener(){

        tv_login_type_phone.setOnClickListener(this)
        tv_login_type_email.setOnClickListener(this)
        tv_login_logout.setOnClickListener(this)
        btn_login.setOnClickListener(this)
        // Only closes this screen and does not go through the shared onClick dispatch.
        tv_toolbar_return.setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(view: View?) {
                    finish()

                }
            }
        )
        btn_login_get_code.setOnClickListener(this)
        tv_password_eye.setOnClickListener(this)
        tv_password_clean.setOnClickListener(this)
        tv_forget_pass.setOnClickListener(this)
        setTextChangeListener()
    }

    fun setTextChangeListener(){
        input_pass.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The clear button shows only in email mode with a non-empty password. For example,
            // typing "a" as a password shows it, while typing an SMS code in phone mode keeps it
            // hidden.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty() && !isPhoneLogin) {
                    tv_password_clean.visibility = View.VISIBLE
                } else {
                    tv_password_clean.visibility = View.GONE
                }
            }
        })

    }

     override fun onClick(v: View?){
         when (v?.id) {
             R.id.tv_login_type_phone -> {
                 isPhoneLogin = true
                 switchUI()
             }
             R.id.tv_login_type_email -> {
                 isPhoneLogin = false
                 switchUI()
             }
             R.id.tv_login_logout ->{
                 // Confirmation dialog that warns that logging out drops the VPN connection. The
                 // actual logout is left to whatever observes LOG_OUT on the event bus.
                 MsgBox.start(this).setTitle("提示").setContent("注销账号将断开VPN连接").setButtonSure("确定")
                     .setOnMsgBoxListener(object :OnMsgBoxListener{
                         override fun onCancelClick() {}
                         override fun onSureClick() {
                             LiveEventBus.get().with<Boolean>(LEventBus.LOG_OUT,Boolean::class.java).post(true)
                             finish()
                         }
                     })
             }

             R.id.btn_login_get_code ->{//手机获取验证码
                 // Only the length is checked, so any text of 11 or more characters passes. For
                 // example, 10 digits are rejected and 11 are accepted.
                 if(input_account.text.isEmpty() || input_account.text.length<11){
                     Toast.makeText(this, "手机号输入错误", Toast.LENGTH_SHORT).show()
                 }else{
                     getMsg(input_account.text.toString())
                 }
             }
             R.id.tv_password_eye -> {
                 // This identity comparison works because getInstance returns one shared instance.
                 // switchUI installs that same instance in email mode, which is the only mode
                 // where the eye is visible.
                 if (input_pass.transformationMethod == PasswordTransformationMethod.getInstance()) {
                     input_pass.transformationMethod = HideReturnsTransformationMethod.getInstance()
                     tv_password_eye.setBackgroundResource(R.mipmap.ic_public_eye_open)
                 } else {
                     input_pass.transformationMethod = PasswordTransformationMethod.getInstance()
                     tv_password_eye.setBackgroundResource(R.mipmap.ic_public_eye_close)
                 }
             }
             R.id.tv_password_clean -> {
                 // Clearing the field fires the text watcher, which then hides this clear button
                 // again.
                 input_pass.setText("")
             }
             R.id.btn_login -> {
                 if (isPhoneLogin) {//手机登录
                     if (input_account.text.isEmpty() || input_account.text.length < 11) {
                         Toast.makeText(this, "手机号输入错误", Toast.LENGTH_SHORT).show()
                     } else if (input_pass.text.isEmpty() || input_pass.text.length < 6) {
                         Toast.makeText(this, "验证码输入错误", Toast.LENGTH_SHORT).show()
                     } else {
                         // saveCookie is called only on the phone path, before the request. The
                         // email path sends its request without this call.
                         val cookieInterceptor = SaveCookiesInterceptor(this)
                         cookieInterceptor.saveCookie("cookie", "cookie", "")
                         val tel = input_account.text.toString()
                         val code = input_pass.text.toString()
                         // The server receives this device id. switchUI later compares the stored
                         // user's device against the same id to decide whether to show the logout
                         // link.
                         val device = Utils.getUniqueId(this)
                         phoneLogin(tel, code, device)
                     }
                 } else { //邮箱登录
                     if (input_account.text.isEmpty()) {
                         Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show()
                     } else if (input_pass.text.isEmpty()) {
                         Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show()
                     } else {
                         // Only the email path trims, and it trims after the emptiness check. An
                         // input of "   " therefore passes validation but is sent as an empty
                         // string.
                         val account = input_account.text.toString().trim()
                         val pwd = input_pass.text.toString().trim()
                         getLoginData(account, pwd)
                     }
                 }
             }
             R.id.tv_forget_pass -> {
                 ForgetPsdActivity.start(this)
             }
         }
    }

    /**
     * 切换登录状态 切换UI
     */
    fun switchUI(){
        // Both fields are cleared on every call, including a tap on the tab that is already
        // active, so switching modes discards whatever was typed.
        input_pass.setText("")
        input_account.setText("")
        val phoneLoginVisible = if(isPhoneLogin)View.VISIBLE else View.GONE
        iv_toolbar_title.text = if(isPhoneLogin)"手机登录" else "邮箱登录"
        input_account.hint = if(isPhoneLogin)"请输入手机号码" else "请输入邮箱登录"
        input_pass.hint = if(isPhoneLogin)"请输入验证码" else "请输入密码"
        tv_forget_pass.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        sp_login_phone_num.visibility = phoneLoginVisible
        v_phone_line.visibility= phoneLoginVisible
        btn_login_get_code.visibility = phoneLoginVisible
        tv_forget_pass.visibility = if(isPhoneLogin)View.GONE else View.VISIBLE

        val userInfo = PrefersUtil.getUserInfo()

        // The logout link is hidden only when a stored user exists whose device matches this
        // device's id. When no user is stored, or the ids differ, the link is shown.
        tv_login_logout.visibility = if(userInfo!=null && !userInfo.device.isNullOrEmpty()
            && userInfo.device==Utils.getUniqueId(this)) View.GONE else View.VISIBLE


        // Icons ending in _1 mark the active mode: the phone tab gets _1 in phone mode and the
        // email tab gets _1 in email mode.
        var drawable = ContextCompat.getDrawable(this,
            if (isPhoneLogin) R.mipmap.ic_login_type_phone_1 else R.mipmap.ic_login_type_phone_0
        )
        // setCompoundDrawables uses the drawable's own bounds, so without this the icon would have
        // empty bounds and would not draw.
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        tv_login_type_phone.setCompoundDrawables(null, drawable, null, null)

        drawable = ContextCompat.getDrawable(this,
            if (isPhoneLogin) R.mipmap.ic_login_type_email_0 else R.mipmap.ic_login_type_email_1
        )
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        tv_login_type_email.setCompoundDrawables(null, drawable, null, null)


        // Phone mode opens a phone keypad. Email mode combines the text class with the
        // email-address variation.
        input_account.inputType =if(isPhoneLogin) InputType.TYPE_CLASS_PHONE else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // Phone mode shows the SMS code in clear text, while email mode masks the password. The
        // eye toggle compares against this masked state.
        input_pass.transformationMethod = if(isPhoneLogin) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()

        tv_password_eye.visibility = if(isPhoneLogin) View.GONE else View.VISIBLE
        iv_user.setBackgroundResource(if (isPhoneLogin) R.mipmap.ic_login_input_phone else R.mipmap.ic_login_email_email)
        iv_pass.setBackgroundResource(if (isPhoneLogin) R.mipmap.ic_login_input_code else R.mipmap.ic_login_email_lock)
    }

    fun initSpinner(){
        // The spinner is filled from the phone_num_prefix array. Its selected item is not read
        // anywhere else in this class.
        val sp = findViewById<Spinner>(R.id.sp_login_phone_num)
        val data = resources.getStringArray(R.array.phone_num_prefix)
        val adapter: ArrayAdapter<*> = ArrayAdapter<Any?>(this, R.layout.spinner_login_phone_num, data)
        adapter.setDropDownViewResource(R.layout.spinner_login_drop_down_item)
        sp.setAdapter(adapter)
    }

    fun initEvent(){

    }


    override fun onResume() {
        // Locks the screen to portrait unless landscape was explicitly requested. This is set
        // before super.onResume so it applies before the activity resumes.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onResume()
    }


    /**
     * 用户名密码登录
     */
    private fun getLoginData(account: String,pwd:String){
        showLoading()
        // Sends the credentials as multipart form fields named email and passwd.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("email", account)
            .addFormDataPart("passwd", pwd)
            .build()
        if (compositeDisposable == null) {
            return;
        }
        val disposable = ApiManager.getInstance().getService(UserApiService::class.java)
            ?.Login(requestBody)
            ?.compose(RxSchedulers.io_main())
            ?.compose(bindToLife())
            ?.subscribe({
                // This endpoint signals success with ret == 1, while the other endpoints here use
                // isSuccess. Only the user-info response decides whether the screen closes; the
                // config result is just stored.
                if(it.ret==1){
                    hideLoading()
                    getConfig()
                    getUserInfo()
                }else{
                    hideLoading()
                    // apply is used so the title, content and button are all set on the dialog
                    // that start returns.
                    MsgBox.start(this).apply {
                        setTitle("出错").setContent("登录失败,账号或密码错误").setButtonSure("确定")
                    }
                }
            },{
                Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show()
                hideLoading()
            })
        // Adds the request to compositeDisposable together with this activity's other requests.
        compositeDisposable?.add(disposable!!)
    }


    /**
     * 手机登录
     */
    private fun phoneLogin(tel:String,code:String,device:String){
        showLoading()
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("phone", tel)
            .addFormDataPart("phoneCode", code)
            .addFormDataPart("device", device)
            .addFormDataPart("type", Constants.PhoneOperate.login.toString())
            .build()
        if (compositeDisposable == null) {
            return;
        }
        val disposable = ApiManager.getInstance().getService(UserApiService::class.java)
            ?.phoneLogin(requestBody)
            ?.compose(RxSchedulers.io_main())
            ?.compose(bindToLife())
            ?.subscribe({
                // The loading indicator stays up on success, because getUserInfo hides it when
                // that request finishes.
                if(it.isSuccess){
                    getUserInfo()
                }else{
                    hideLoading()
                    Toast.makeText(this, it.msg.toString(), Toast.LENGTH_SHORT).show()
                }
            },{
                Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show()
                hideLoading()
            })
        compositeDisposable?.add(disposable!!)
    }


    /**
     * 获取用户信息
     */
    private fun getUserInfo(){
        if (compositeDisposable == null) {
            return;
        }

        // User info and config go through ApiManager2, while login and SMS requests go through
        // ApiManager.
        val disposable = ApiManager2.getInstance().getService(UserApiService::class.java)
            ?.userInfo()
            ?.compose(RxSchedulers.io_main())
            ?.compose(bindToLife())
            ?.subscribe({
                if(it .isSuccess) {
                    hideLoading()
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                    // The user info is saved before the ssr check. If the link is empty, the data
                    // is still stored and the success toast still shows, but the screen stays
                    // open.
                    PrefersUtil.saveUserInfo(it.data)
                    val ssrLink = it.data!!.subLink?.ssr!!
                    if(ssrLink.isNotEmpty()) {//登录成功 判断是否存在ssr 链接 如果存在 结束当前页
                        // Tells observers of LOGIN that a user with a usable ssr link is now
                        // signed in, and then this screen closes.
                        LiveEventBus.get()
                            .with<Boolean>(LEventBus.LOGIN, Boolean::class.java)
                            .post(true)
                        finish()
                    }
                }else{
                    hideLoading()
                    Log.e("tagUser",it.toString())
                }
            },{
                hideLoading()
                Log.e("tagUser",it.toString())
            })
        compositeDisposable?.add(disposable!!)
    }

    /**
     * 获取Config配置文件
     */
    private fun getConfig(){
        if (compositeDisposable == null) {
            return;
        }
        val disposable = ApiManager2.getInstance().getService(UserApiService::class.java)
            ?.config()
            ?.compose(RxSchedulers.io_main())
            ?.compose(bindToLife())
            ?.subscribe({
                // Config is saved only on success. A failure is only logged and does not block the
                // login flow.
                if(it.isSuccess) {
                    PrefersUtil.saveConfig(it.data)
                }
            },{
                Log.e("tags",it.toString())
            })
        compositeDisposable?.add(disposable!!)
    }


    /**
     * 获取手机验证码
     */
    private fun getMsg(tel:String){
        // The request carries just the phone number and the operation type.
        showLoading()
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("phone", tel)
            .addFormDataPart("type", Constants.PhoneOperate.login.toString())
            .build()
        if (compositeDisposable == null) {
            return;
        }
        val disposable = ApiManager.getInstance().getService(UserApiService::class.java)
            ?.sendSms(requestBody)
            ?.compose(RxSchedulers.io_main())
            ?.compose(bindToLife())
            ?.subscribe({
                Log.e("tag", it.msg)
                if (it.isSuccess) {
                    hideLoading()
                    // The timer runs for 60,000 ms and ticks every 1,000 ms. It is built once and
                    // then restarted on later sends.
                    if(countDownTimer==null) {
                        countDownTimer =
                            object : CountDownTimer(1000 * 60, 1000) {
                                override fun onTick(millisUntilFinished: Long) {
                                    // millisUntilFinished is the remaining milliseconds. For example, 59500 / 1000
                                    // gives 59 seconds.
                                    btn_login_get_code.text = getString(
                                        R.string.left_right, Utils.timeFormats(millisUntilFinished / 1000),
                                        "s后重获"
                                    )
                                    // The button is made unclickable on each tick, so no new send,
                                    // and no second start of the running timer, can happen until
                                    // onFinish makes it clickable again.
                                    btn_login_get_code.isClickable = false
                                }

                                override fun onFinish() {
                                    // Restores the button's original label and makes it usable
                                    // again once the 60 seconds have passed.
                                    btn_login_get_code.text = "获取验证码"
                                    btn_login_get_code.isClickable = true
                                }
                            }
                    }
                    countDownTimer?.start()
                }else{
                    hideLoading()
                    Toast.makeText(this, it.msg.toString(), Toast.LENGTH_SHORT).show()
                }
            },{
                Toast.makeText(this, "获取失败", Toast.LENGTH_SHORT).show()
                hideLoading()
            })
        compositeDisposable?.add(disposable!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks so they no longer write to this activity's button after it is
        // destroyed.
        countDownTimer?.cancel()
    }


    companion object{
        /**
         * Launches the activity with a plain intent that carries no extras, using the given
         * context.
         */
        fun start(context: Context){
            context.startActivity(Intent(context,LoginActivity::class.java))
        }
    }
}

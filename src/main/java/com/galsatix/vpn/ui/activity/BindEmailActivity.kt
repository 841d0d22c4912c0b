/*
 * Lets a user bind an email address to the account by entering the address, requesting a code,
 * then submitting the code with a password typed twice. onCreate inflates the layout, sets the
 * input modes and wires the listeners, and onClick then routes every tap. A code request checks
 * the address, posts a multipart form through sendEmail and, on success, starts a one-minute
 * countdown that keeps the code button unclickable. A bind request checks all four fields, posts
 * them through bindEmail and, on success, broadcasts a bind event and closes the screen. The
 * countdown timer is shared by the code request and onDestroy, which cancels it.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.util.Utils
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.util.regex.Pattern

/**
 * The activity is its own click listener, so one onClick handles the code, bind, eye and clear
 * buttons, while the back arrow has its own listener.
 */
class BindEmailActivity : BaseActivity(),View.OnClickListener{
    /**
     * Null until the first successful code request. After that the same timer is reused for later
     * requests rather than built again.
     */
    var countDownTimer: CountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initUI and setClickListener, because both look up views in
        // it.
        setContentView(R.layout.activity_bind_email)
        initUI()
        setClickListener()

    }

    fun initUI(){
        // Asks the keyboard for email-style input on the address field.
        findViewById<EditText>(R.id.email_input_account).inputType= InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // Both password fields start masked with the closed-eye icon, and the eye branches in
        // onClick toggle from this starting state.
        findViewById<EditText>(R.id.input_password).transformationMethod=PasswordTransformationMethod.getInstance()
        findViewById<ImageView>(R.id.iv_password_eye).setBackgroundResource(R.mipmap.ic_public_eye_close)
        findViewById<EditText>(R.id.input_password_again).transformationMethod=PasswordTransformationMethod.getInstance()
        findViewById<ImageView>(R.id.iv_password_again_eye).setBackgroundResource(R.mipmap.ic_public_eye_close)

    }
    fun setClickListener(){
        setTextChangeListener()
        findViewById<ImageView>(R.id.tv_toolbar_return).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<TextView>(R.id.btn_email_get_code).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_bind).setOnClickListener(this)

        // Clear icons for the two password fields; the text watchers show them only while their
        // field holds text.
        findViewById<ImageView>(R.id.iv_password_error).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_password_again_error).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_password_eye).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_password_again_eye).setOnClickListener(this)

    }
    fun setTextChangeListener(){
        findViewById<EditText>(R.id.input_password).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Runs on every edit, including the setText("") from a clear icon, so clearing a field
            // also hides its icon.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {
                    findViewById<ImageView>(R.id.iv_password_error).visibility = View.VISIBLE
                }else{
                    findViewById<ImageView>(R.id.iv_password_error).visibility = View.GONE
                }

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        findViewById<EditText>(R.id.input_password_again).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Mirrors the first watcher for the confirmation field and its own clear icon.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {
                    findViewById<ImageView>(R.id.iv_password_again_error).visibility = View.VISIBLE
                }else{
                    findViewById<ImageView>(R.id.iv_password_again_error).visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_email_get_code ->{
                // The same regex check guards both the code request and the bind.
                if(!isEmail(findViewById<EditText>(R.id.email_input_account).text.toString())){
                    Toast.makeText(this,"邮箱格式不正确", Toast.LENGTH_SHORT).show()
                    return
                }
                getMsg(findViewById<EditText>(R.id.email_input_account).text.toString())
            }
            R.id.btn_bind ->{
                if(!isEmail(findViewById<EditText>(R.id.email_input_account).text.toString())){
                    Toast.makeText(this,"邮箱格式不正确", Toast.LENGTH_SHORT).show()
                    return
                }
                // The remaining fields are only checked for emptiness, in this order, and the
                // first empty one stops the bind with its own toast.
                if(findViewById<EditText>(R.id.input_code).text.isEmpty()){
                    Toast.makeText(this,"验证码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                if(findViewById<EditText>(R.id.input_password).text.isEmpty()){
                    Toast.makeText(this,"密码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                if(findViewById<EditText>(R.id.input_password_again).text.isEmpty()){
                    Toast.makeText(this,"请先确认密码", Toast.LENGTH_SHORT).show()
                    return
                }
                // Both password fields are passed as typed; nothing here compares them to each
                // other.
                bindEmail(
                    findViewById<EditText>(R.id.email_input_account).text.toString(),
                    findViewById<EditText>(R.id.input_code).text.toString(),
                    findViewById<EditText>(R.id.input_password).text.toString(),
                    findViewById<EditText>(R.id.input_password_again).text.toString())

            }
            R.id.iv_password_eye ->{
                // Compares by identity with the shared masking instance set in initUI.
                // HideReturnsTransformationMethod shows the text unmasked, so each tap flips
                // between the two states and swaps the icon to match.
                if(findViewById<EditText>(R.id.input_password).transformationMethod== PasswordTransformationMethod.getInstance()){
                    findViewById<EditText>(R.id.input_password).transformationMethod=HideReturnsTransformationMethod.getInstance()
                    findViewById<ImageView>(R.id.iv_password_eye).setBackgroundResource(R.mipmap.ic_public_eye_open)
                }else{
                    findViewById<EditText>(R.id.input_password).transformationMethod=PasswordTransformationMethod.getInstance()
                    findViewById<ImageView>(R.id.iv_password_eye).setBackgroundResource(R.mipmap.ic_public_eye_close)
                }
            }
            R.id.iv_password_again_eye ->{
                if(findViewById<EditText>(R.id.input_password_again).transformationMethod== PasswordTransformationMethod.getInstance()){
                    findViewById<EditText>(R.id.input_password_again).transformationMethod=HideReturnsTransformationMethod.getInstance()
                    findViewById<ImageView>(R.id.iv_password_again_eye).setBackgroundResource(R.mipmap.ic_public_eye_open)
                }else{
                    findViewById<EditText>(R.id.input_password_again).transformationMethod=PasswordTransformationMethod.getInstance()
                    findViewById<ImageView>(R.id.iv_password_again_eye).setBackgroundResource(R.mipmap.ic_public_eye_close)
                }
            }
            // Clearing the text fires the watcher, which then hides this icon.
            R.id.iv_password_error ->{
                findViewById<EditText>(R.id.input_password).setText("")
            }
            R.id.iv_password_again_error ->{
                findViewById<EditText>(R.id.input_password_again).setText("")
            }

        }
    }
    /**
     * Requires a local part of letters, digits or ._%+-, then "@", one or more dot-separated
     * labels, and a final label of two or more letters. A domain without a dot, or one ending in a
     * one-letter label, fails.
     */
    fun isEmail(email: String?): Boolean {
        val check =
            "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[A-Za-z]{2,}$"
        val regex = Pattern.compile(check)
        // The matcher would throw on a null argument, but both callers pass a String taken from
        // the field text.
        val matcher = regex.matcher(email)
        return matcher.matches()
    }
    /**
     * Submits the bind form. Success ends the screen, and a refusal leaves the user on it to
     * correct the input.
     */
    private fun bindEmail(email:String,emailCode:String,password:String,repasswd:String){
        showLoading()
        // Multipart form fields sent to the bind endpoint; type marks this as the bind operation.
        val requestBody: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("email", email)
            .addFormDataPart("emailCode", emailCode)
            .addFormDataPart("type", Constants.EmailOperate.bind.toString())
            .addFormDataPart("password", password)
            .addFormDataPart("repasswd", repasswd)
            .build()
        // The subscription is only tracked when compositeDisposable is non-null.
        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)?.bindEmail(requestBody)
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({
                    // In both branches the loading indicator is hidden before any toast or
                    // navigation.
                    if(it.isSuccess){
                        hideLoading()
                        Toast.makeText(this,"绑定成功", Toast.LENGTH_SHORT).show()
                        // Posts true under BIND_SUCCESS so that observers of that key can react
                        // before this screen finishes.
                        LiveEventBus.get().with(LEventBus.BIND_SUCCESS, Boolean::class.java).post(true)
                        finish()
                    }else{
                        hideLoading()
                        // A refusal from the server shows the server's own msg text.
                        Toast.makeText(this,it.msg.toString(), Toast.LENGTH_SHORT).show()
                    }
                },{
                    // A network or parsing error only hides the loading indicator and logs the
                    // error; no toast appears and the screen stays open.
                    hideLoading()
                    Log.e("tag",it.toString())
                })!!
        )

    }
    /**
     * Requests a verification code for the entered address and starts the resend countdown only
     * when the server accepts the request.
     */
    private fun getMsg(email:String){
        showLoading()
        val requestBody: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("email", email)
            .addFormDataPart("type", Constants.EmailOperate.bind.toString())
            .build()
        // Goes through ApiManager, while bindEmail goes through ApiManager2.
        compositeDisposable?.add(
            ApiManager.getInstance().getService(UserApiService::class.java)?.sendEmail(requestBody)
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({
                    if(it.isSuccess){
                        hideLoading()
                        if(countDownTimer==null){
                            // Total of 60 000 ms with a 1 000 ms interval, so there are roughly
                            // sixty ticks.
                            countDownTimer=object: CountDownTimer(60 * 1000, 1000) {
                                // millisUntilFinished / 1000 is integer division, so 59 999 ms
                                // becomes 59 before Utils.timeFormats formats it into the label.
                                override fun onTick(millisUntilFinished: Long) {
                                    // 每隔countDownInterval毫秒会回调一次onTick()方法
                                    findViewById<TextView>(R.id.btn_email_get_code).text=getString(
                                        R.string.left_right,
                                        Utils.timeFormats(millisUntilFinished/ 1000),
                                        "s后重获"
                                    )
                                    // Set on every tick, so the button stays unclickable for the
                                    // whole countdown.
                                    findViewById<TextView>(R.id.btn_email_get_code).isClickable=false

                                }

                                // When the minute ends, restores the original label and makes the
                                // button clickable again.
                                override fun onFinish() {
                                    findViewById<TextView>(R.id.btn_email_get_code).text="获取验证码"
                                    findViewById<TextView>(R.id.btn_email_get_code).isClickable=true
                                }
                            }
                        }
                        // Runs for both a newly built timer and a reused one.
                        countDownTimer!!.start()
                    }else{
                        hideLoading()
                        Toast.makeText(this,it.msg.toString(), Toast.LENGTH_SHORT).show()
                    }
                },{
                    // On a request failure the button stays clickable and a message is shown.
                    hideLoading()
                    Toast.makeText(this, "获取失败", Toast.LENGTH_SHORT).show()
                })!!
        )


    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks from updating views after the activity is destroyed; the safe call
        // skips a timer that was never built.
        countDownTimer?.cancel()
    }
    companion object{
        /**
         * Opens the screen with no extras, since every value it needs is typed in by the user.
         */
        fun start(context: Context){
            context.startActivity(Intent(context,BindEmailActivity::class.java))

        }
    }
}

/*
 * Runs a password-reset screen: the user enters an email, asks for a verification code, then
 * submits the code with a new password and its confirmation. Clicks on the controls go through one
 * onClick that switches on view id, checks the email with isEmail, and calls getMsg or
 * resetPassword. Both calls build a multipart form and send it through the API layer on an
 * io-to-main scheduler. They show a loading indicator that each outcome hides. A successful code
 * request starts a 60-second countdown that locks the code button, and onDestroy cancels it; a
 * successful reset posts an event and closes the screen.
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
import android.widget.Toast

import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.bean.BaseMo
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.util.Utils

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_forget_psd.*

import okhttp3.MultipartBody

import java.util.regex.Pattern

/**
 * Registers itself as the click listener for the code, clear, eye and confirm buttons, so all of
 * those clicks arrive in onClick.
 */
class ForgetPsdActivity : BaseActivity(), View.OnClickListener {
    companion object {

        /**
         * Launches the screen with a bare intent; this activity reads no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, ForgetPsdActivity::class.java)
            context.startActivity(intent)

        }
    }

    /**
     * The layout must be set first, because the synthetic view properties used by initUI and
     * setClick look up views in it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_psd)
        initUI()
        initEvent()
        setClick()
    }

    /**
     * Starts both password fields masked with the shared PasswordTransformationMethod instance.
     * The eye toggles in onClick compare against that same instance, so the first tap reveals the
     * text.
     */
    fun initUI() {
        input_forget_account.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        input_forget_new_pass.transformationMethod = PasswordTransformationMethod.getInstance()
        input_forget_sure_pass.transformationMethod = PasswordTransformationMethod.getInstance()


    }

    /**
     * The back arrow only finishes the activity; any running countdown is then cancelled in
     * onDestroy.
     */
    fun setClick() {
        btn_forget_get_code.setOnClickListener(this)
        tv_new_password_clean.setOnClickListener(this)
        tv_sure_password_clean.setOnClickListener(this)
        tv_new_password_eye.setOnClickListener(this)
        tv_sure_password_eye.setOnClickListener(this)
        btn_sure.setOnClickListener(this)
        setTextChangeListener()
        tv_toolbar_return.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
    }

    /**
     * Each password field shows its clear button only while it holds at least one character. For
     * example, typing "a" shows it, and tapping it calls setText(""), which fires this watcher
     * again and hides it.
     */
    fun setTextChangeListener() {
        input_forget_new_pass.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.length > 0) {
                    tv_new_password_clean.visibility = View.VISIBLE;
                } else {
                    tv_new_password_clean.visibility = View.GONE

                }
            }
        })
        input_forget_sure_pass.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.length > 0) {
                    tv_sure_password_clean.visibility = View.VISIBLE;
                } else {
                    tv_sure_password_clean.visibility = View.GONE

                }

            }

        })
    }

    /**
     * Dispatches by view id; the back arrow has its own listener and is not handled here.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_forget_get_code -> {
                // The code request and the final submit run the same two email checks first, empty
                // and then format, and each failed check ends with a toast instead of a request.
                if (input_forget_account.text.isEmpty()){
                    Toast.makeText(this, "邮箱不能为空", Toast.LENGTH_SHORT).show()
                }else if (!isEmail(input_forget_account.text.toString())){
                    Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show()
                }else{
                    getMsg(input_forget_account.text.toString())
                }
            }
            R.id.tv_new_password_clean -> {
                input_forget_new_pass.setText("")
            }
            R.id.tv_sure_password_clean -> {
                input_forget_sure_pass.setText("")
            }
            // Swaps between masked and visible text and switches the eye icon to match. The test
            // is equality with the singleton, so any other transformation method on the field
            // counts as visible and gets masked on tap.
            R.id.tv_new_password_eye -> {
                if (input_forget_new_pass.transformationMethod == PasswordTransformationMethod.getInstance()) {
                    input_forget_new_pass.transformationMethod = HideReturnsTransformationMethod.getInstance();
                    tv_new_password_eye.setBackgroundResource(R.mipmap.ic_public_eye_open);
                } else {
                    input_forget_new_pass.transformationMethod = PasswordTransformationMethod.getInstance();
                    tv_new_password_eye.setBackgroundResource(R.mipmap.ic_public_eye_close);
                }
            }
            R.id.tv_sure_password_eye -> {
                if (input_forget_sure_pass.transformationMethod == PasswordTransformationMethod.getInstance()) {
                    input_forget_sure_pass.transformationMethod = HideReturnsTransformationMethod.getInstance();
                    tv_sure_password_eye.setBackgroundResource(R.mipmap.ic_public_eye_open);
                } else {
                    input_forget_sure_pass.transformationMethod = PasswordTransformationMethod.getInstance();
                    tv_sure_password_eye.setBackgroundResource(R.mipmap.ic_public_eye_close);
                }
            }
            // Only the email and code are checked here; both password fields go to the server as
            // typed, and a rejection comes back as the reply's msg.
            R.id.btn_sure -> {
                if (input_forget_account.text.isEmpty()){
                    Toast.makeText(this, "邮箱不能为空", Toast.LENGTH_SHORT).show()
                }else if (!isEmail(input_forget_account.text.toString())){
                    Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show()
                }else if(input_forget_code.text.isEmpty()){
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
                }else{
                    resetPassword(input_forget_account.text.toString(),input_forget_code.text.toString(),input_forget_new_pass.text.toString(),input_forget_sure_pass.text.toString())
                }

            }
        }
    }

    fun isEmail(email: String?): Boolean {
        val check =
                "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[A-Za-z]{2,}$"
        val regex = Pattern.compile(check)
        val matcher = regex.matcher(email)
        return matcher.matches()
    }

    /**
     * Stays null until the first successful code request creates it, so onDestroy's safe call
     * skips it if no code was ever sent.
     */
    var countDownTimer: CountDownTimer? = null

    /**
     * Sends email, code, operation type and both passwords as form fields. On success it posts
     * true on the reset-success key and finishes; on a server rejection it toasts the message; on
     * a transport error it hides the loading and only logs.
     */
    private fun resetPassword(
            email: String, emailCode: String, password: String, rePassword: String
    ) {
        showLoading()
        // 创建RequestBody
        val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", email)
                .addFormDataPart("emailCode",emailCode)
                .addFormDataPart("type",Constants.EmailOperate.forgetPass.toString())
                .addFormDataPart("password",password)
                .addFormDataPart("repasswd",rePassword)
                .build()
        // The request is built and subscribed only when compositeDisposable is non-null, since a
        // safe call skips evaluating its argument; adding the disposable ties its cleanup to that
        // container.
        compositeDisposable?.add(
                ApiManager2.getInstance().getService(UserApiService::class.java)?.emailReset(body)
            ?.compose(RxSchedulers.io_main())
            ?.compose(bindToLife())?.subscribe(object : Consumer<BaseMo<Any?>> {
                        override fun accept(mo: BaseMo<Any?>) {
                            if (mo.isSuccess) {
                                hideLoading()
                                Toast.makeText(this@ForgetPsdActivity, "重置成功", Toast.LENGTH_SHORT).show()
                                // Broadcasts true on the reset-success key before the screen
                                // closes, using the primitive boolean class as the event type.
                                LiveEventBus.get()
                                .with(
                                LEventBus.RESET_PASSWORD_SUCCESS,
                                Boolean::class.javaPrimitiveType)
                                .post(true)
                                finish()
                            } else {
                                hideLoading()
                                Toast.makeText(this@ForgetPsdActivity, mo.msg.toString(), Toast.LENGTH_SHORT).show()
                            }


                        }
                    },
                    Consumer<Throwable> { e ->
                        //进行请求失败的处理
                        hideLoading()
                        Log.e("tag", e.toString())
                    })!!
        )


    }

    /**
     * Requests a verification code for the email, tagged with the same forgetPass operation type
     * that resetPassword sends. Unlike resetPassword, it goes through ApiManager rather than
     * ApiManager2.
     */
    private fun getMsg(email: String) {
        showLoading()
        // 创建RequestBody
        val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", email)
                .addFormDataPart("type",Constants.EmailOperate.forgetPass.toString())
                .build()
        compositeDisposable?.add(
                ApiManager.getInstance().getService(UserApiService::class.java)?.sendEmail(body)
                        ?.compose(RxSchedulers.io_main())
                        ?.compose(bindToLife())?.subscribe(object : Consumer<BaseMo<Any?>> {
                            override fun accept(mo: BaseMo<Any?>) {
                                if (mo.isSuccess) {
                                    hideLoading()
                                    // Only the first success builds the timer; later successes
                                    // call start() on the same instance for a fresh 60-second
                                    // count.
                                    if (countDownTimer == null) {
                                        // 1 * 60 * 1000 gives a 60000 ms countdown with one tick
                                        // per 1000 ms, so millisUntilFinished / 1000 is the whole seconds left,
                                        // e.g. 59000 → 59 shown before the retry text.
                                        countDownTimer = object : CountDownTimer(1 * 60 * 1000.toLong(), 1000) {
                                            override fun onTick(millisUntilFinished: Long) {
                                                // Fills the left_right string with the formatted
                                                // seconds and the retry suffix. Clickability is
                                                // cleared on every tick, so the button stays locked
                                                // for the whole count.
                                                btn_forget_get_code.text = getString(R.string.left_right, Utils.timeFormats(millisUntilFinished / 1000), "s后重获")
                                                btn_forget_get_code.isClickable = false
                                            }

                                            // Restores the original label and re-enables the
                                            // button so another code can be requested.
                                            override fun onFinish() {
                                                btn_forget_get_code.text = "获取验证码"
                                                btn_forget_get_code.isClickable = true
                                            }

                                        }
                                    }
                                    countDownTimer!!.start()
                                } else {
                                    hideLoading()
                                    Toast.makeText(this@ForgetPsdActivity, mo.msg.toString(), Toast.LENGTH_SHORT).show()
                                }


                            }
                        },
                                Consumer<Throwable> { e ->
                                    //进行请求失败的处理
                                    hideLoading()
                                    // Transport failures here show a generic failure toast, while
                                    // resetPassword's error path only logs.
                                    Toast.makeText(this, "获取失败", Toast.LENGTH_SHORT).show()
                                })!!
        )


    }

    /**
     * Cancelling stops pending ticks from writing to the button after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }


    fun initEvent() {


    }
}

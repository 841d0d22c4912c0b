/*
 * Lets the user bind a phone number: one button asks the server to send an SMS code, and another
 * sends the number with that code. A successful bind posts a bind-success event and closes the
 * screen. Both requests are multipart forms sent through Rx chains that are added to
 * compositeDisposable, moved to the right threads by RxSchedulers.io_main() and tied to the
 * activity by bindToLife(). After each accepted SMS request, a CountDownTimer kept in a field
 * locks the code button for a minute, and onDestroy cancels it.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.util.Log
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

class BindPhoneActivity : BaseActivity() {
    companion object{
         /**
          * Passes no extras, because the screen reads all its input from its own views.
          */
         fun start(context: Context){
             context.startActivity(Intent(context,BindPhoneActivity::class.java))
         }
    }
    /**
     * Stays null until the first accepted SMS request, then is reused, so later requests restart
     * this one timer instead of creating more.
     */
    var countDownTimer : CountDownTimer?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        // Both calls look up views by id, so they must come after setContentView.
        initUI()
        setClickListener()
    }

    fun initUI() {
        // This only selects the phone keypad and does not filter what is typed, so the only
        // validation is the length check in the listeners.
        findViewById<EditText>(R.id.phone_input_account).inputType = InputType.TYPE_CLASS_PHONE
    }
    fun setClickListener() {
        findViewById<ImageView>(R.id.tv_toolbar_return).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.btn_get_code).setOnClickListener {
            // Only text of exactly 11 characters passes, and length 11 already implies non-empty;
            // a 10-character entry shows the format toast and sends nothing.
            if (findViewById<EditText>(R.id.phone_input_account).text.isNotEmpty()&&
                            (findViewById<EditText>(R.id.phone_input_account).text.length==11)){
                getMsg(findViewById<EditText>(R.id.phone_input_account).text.toString())
            }else{
                Toast.makeText(this, "手机格式不正确", Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<TextView>(R.id.btn_login).setOnClickListener {
            // Binding needs exactly 11 characters too, then also a non-empty code before sending.
            if (findViewById<EditText>(R.id.phone_input_account).text.isNotEmpty()&&
                    findViewById<EditText>(R.id.phone_input_account).text.length==11){
                // The code is only checked for emptiness, so its length and content are left to
                // the server.
                if (findViewById<EditText>(R.id.input_code).text.isEmpty()){
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            bindPhone(
                    findViewById<EditText>(R.id.phone_input_account).text.toString(),
                     findViewById<EditText>(R.id.input_code).text.toString()
            )
            }else{
                Toast.makeText(this, "手机格式不正确", Toast.LENGTH_SHORT).show()
            }
        }
    }
    private fun bindPhone(tel:String,code:String) {
        showLoading()
        // The type field uses the same Constants.PhoneOperate.bind value that getMsg sends, so the
        // code is requested and redeemed for the same operation.
        val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("phone", tel)
                .addFormDataPart("phoneCode",code)
                .addFormDataPart("type", Constants.PhoneOperate.bind.toString())
                .build()

        // Goes through ApiManager2, while getMsg uses ApiManager. Each result branch calls
        // hideLoading itself, so loading ends on success, on server rejection and on transport
        // error.
        compositeDisposable?.add(
                ApiManager2.getInstance().getService(UserApiService::class.java)
                        ?.bindPhone(requestBody)
                        ?.compose(RxSchedulers.io_main())
                        ?.compose(bindToLife())
                        ?.subscribe({
                            if (it.isSuccess) {
                                hideLoading()
                                Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show()
                                // The event is posted before finish so that observers elsewhere
                                // learn of the binding while this screen closes.
                                LiveEventBus.get().with(LEventBus.BIND_SUCCESS, Boolean::class.java).post(true)
                                finish()
                            } else {
                                hideLoading()
                                // A rejected bind shows the server's msg and leaves the screen
                                // open for another try.
                                Toast.makeText(this, it.msg.toString(), Toast.LENGTH_SHORT).show()
                            }
                        },{
                            hideLoading()
                            // Transport errors are only logged, so the user sees loading end with
                            // no message.
                            Log.e("tag", it.toString())
                        })!!
        )
    }
    private fun getMsg(tel:String) {
        showLoading()
        val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("phone", tel)
                .addFormDataPart("type", Constants.PhoneOperate.bind.toString())
                .build()
        compositeDisposable?.add(
                ApiManager.getInstance().getService(UserApiService::class.java)
                        ?.sendSms(requestBody)
                        ?.compose(RxSchedulers.io_main())
                        ?.compose(bindToLife())
                        ?.subscribe({
                            // The countdown starts only after the server accepts the request, so a
                            // failed request leaves the button clickable.
                            if (it.isSuccess) {
                                hideLoading()
                                if (countDownTimer==null){
                                    // The timer runs 60000 ms with a 1000 ms tick, and integer
                                    // division turns, for example, 59999 ms into 59 seconds for
                                    // Utils.timeFormats.
                                    countDownTimer = object : CountDownTimer(60000, 1000) {
                                        override fun onTick(millisUntilFinished: Long) {
                                            findViewById<TextView>(R.id.btn_get_code).text = getString(R.string.left_right,
                                                    Utils.timeFormats(millisUntilFinished / 1000), "s后重获")
                                            // Each tick keeps the button unclickable, and only
                                            // onFinish makes it clickable again.
                                            findViewById<TextView>(R.id.btn_get_code).isClickable = false
                                        }

                                        override fun onFinish() {
                                            findViewById<TextView>(R.id.btn_get_code).text="获取验证码"
                                            findViewById<TextView>(R.id.btn_get_code).isClickable=true
                                        }
                                    }
                                }
                                // Calling start() on an existing timer restarts it from 60
                                // seconds.
                                countDownTimer!!.start()
                            } else {
                                hideLoading()
                                Toast.makeText(this, it.msg.toString(), Toast.LENGTH_SHORT).show()
                            }
                        },{
                            // Errors only hide loading: no timer starts and nothing is logged.
                            hideLoading()
                        })!!
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onTick from writing to the views of a destroyed activity.
        countDownTimer?.cancel()
    }
}

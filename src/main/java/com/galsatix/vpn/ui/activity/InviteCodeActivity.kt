/*
 * Lets the user enter an invite code, sends it to the server to bind, and shows the result in a
 * tip row that hides itself. The confirm click rejects an empty field, then bindInviteCode calls
 * the user API through the io_main transform. On success it posts BIND_INVITE_CODE_SUCCESS on the
 * event bus and closes the screen; otherwise it shows the server's message. showMsg fills and
 * reveals the tip, and the shared show flag keeps at most one hide timer pending.
 */
package com.galsatix.vpn.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.bean.BaseMo
import com.galsatix.vpn.eventBus.LEventBus
import io.reactivex.functions.Consumer

class InviteCodeActivity : BaseActivity(), View.OnClickListener {

    /**
     * True while a hide timer is pending: showMsg sets it when posting the timer and the timer
     * clears it, so a message shown 1.5 s after another is hidden 0.5 s later by the first timer.
     */
    var show = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_code)
        initUI()
        setClickListener()
    }

    fun initUI() {

    }

    fun setClickListener() {
        findViewById<ImageView>(R.id.tv_toolbar_return).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_invite_delete).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_invite_sure).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_invite_sure ->{
                //绑定邀请码
                if (findViewById<EditText>(R.id.invite_input_code).text.isEmpty()){
                    showMsg(false,"邀请码不能为空")
                    return
                }
                bindInviteCode(findViewById<EditText>(R.id.invite_input_code).text.toString())

            }
            R.id.tv_invite_delete ->{
                //清空
                findViewById<EditText>(R.id.invite_input_code).setText("")
            }
        }
    }

    //绑定邀请码
    @SuppressLint("CheckResult")
    private fun bindInviteCode(code: String) {
        showLoading()
        // Because of the safe call on compositeDisposable, the request is neither built nor
        // subscribed when it is null.
        compositeDisposable?.add(ApiManager2.getInstance().getService(UserApiService::class.java)
            ?.bindInviteCode(code)
            ?.compose(RxSchedulers.io_main())
            ?.compose(bindToLife())
            ?.subscribe(Consumer<BaseMo<Any>> { mo ->
                if (mo.isSuccess) {
                    hideLoading()
                    showMsg(true,"填写邀请码成功")
                    // Listeners on BIND_INVITE_CODE_SUCCESS receive true; the channel is typed
                    // with the primitive boolean class.
                    LiveEventBus.get()
                        .with(LEventBus.BIND_INVITE_CODE_SUCCESS, Boolean::class.javaPrimitiveType)
                        .post(true)
                    // The event is posted before finishing, so listeners hear of the binding even
                    // though this screen closes.
                    finish()
                } else {
                    hideLoading()
                    showMsg(false,mo.msg.toString())
                }
            }, Consumer<Throwable> { throwable ->
                hideLoading()
                Log.e("tag", throwable.toString())
            })!!)
    }


    fun showMsg(success: Boolean, msg: String) {
        findViewById<TextView>(R.id.tv_invite_tips).text = msg
        var drawable = if (success) ContextCompat.getDrawable(this, R.mipmap.ic_invite_right)
        else
            ContextCompat.getDrawable(this, R.mipmap.ic_invite_error)

        // setCompoundDrawables draws with the bounds already set on the drawable, so its own
        // minimum size is applied first.
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight);
        findViewById<TextView>(R.id.tv_invite_tips).setCompoundDrawables(
            drawable,
            null, null, null
        );
        findViewById<ViewSwitcher>(R.id.vs_invite).visibility = View.VISIBLE
        // Child 0 of the switcher is the tip row, so it is the one shown.
        findViewById<ViewSwitcher>(R.id.vs_invite).displayedChild = 0
        if (show) return

        // A Handler made this way uses the calling thread's looper, here the main thread's, so the
        // timer may touch views.
        var handler = Handler()
        show = true
        handler.postDelayed(object : Runnable {
            override fun run() {
                findViewById<ViewSwitcher>(R.id.vs_invite).visibility = View.GONE
                show = false
            }
        }, 2000)

    }

    companion object {
        /**
         * Opens this screen from any context with a plain intent.
         */
        fun start(context: Context) {
            var intent = Intent(context, InviteCodeActivity::class.java)
            context.startActivity(intent)
        }
    }
}

/*
 * Gives each subclass activity shared setup: on create it registers with AppActivityManager,
 * creates a CompositeDisposable and makes the status bar immersive with a transparent color.
 * Resume and pause are reported to MobclickAgent. sendMsg delivers an int on the main thread to
 * msgManagement, which subclasses override, and its streams are bound to the activity lifecycle
 * through bindToLife. showLoading and hideLoading drive a spinning KProgressHUD.
 */
package com.galsatix.vpn.base

import android.os.Bundle
import android.view.MenuItem
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.immersion.StatusBarUtil
import com.kaopiz.kprogresshud.KProgressHUD
import com.trello.rxlifecycle2.LifecycleTransformer
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.umeng.analytics.MobclickAgent
import com.galsatix.vpn.ui.util.AppActivityManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

abstract class BaseActivity : RxAppCompatActivity() {
    protected var compositeDisposable: CompositeDisposable? = null
    var mKProgressHUD: KProgressHUD? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppActivityManager.getInstance().addActivity(this)
        compositeDisposable = CompositeDisposable()
        StatusBarUtil.immersive(
            this,
            resources.getColor(R.color.transparent),
            0.0f
        )

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar home button behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After onDestroy, compositeDisposable is null, so callers must check for null.
        if (compositeDisposable != null) {
            if (!compositeDisposable!!.isDisposed) {
                compositeDisposable!!.dispose()
            }
            compositeDisposable!!.clear()
            compositeDisposable = null
        }
    }

    fun <T> bindToLife(): LifecycleTransformer<T> {
        return bindToLifecycle<T>()
    }

    fun sendMsg(what: Int, delayMillis: Long) {
        // Observable.timer waits delayMillis, and its completion, observed on the main thread,
        // triggers msgManagement.
        Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLife())
            .doOnComplete { msgManagement(what) }
            .subscribe()
    }

    fun sendMsg(what: Int) {
        // An empty Observable completes at once, but observeOn moves that completion to the main
        // thread, so msgManagement runs on a later main-loop pass rather than inside this call.
        Observable.empty<Any>()
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLife())
            .doOnComplete { msgManagement(what) }
            .subscribe()
    }

    /**
     * 显示加载进度对话框
     */
    fun showLoading() {
        // Each call builds a new HUD and replaces the reference, so hideLoading dismisses only the
        // most recent one; setCancellable(true) also lets the user dismiss it.
        mKProgressHUD = KProgressHUD.create(this)
        mKProgressHUD!!.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(true)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f).show()

    }

    /**
     * 隐藏加载进度对话框
     */
    fun hideLoading() {
        // Does nothing if showLoading was never called.
        if (mKProgressHUD != null) {
            mKProgressHUD!!.dismiss()
        }
    }

    /**
     * Receives the what value from sendMsg on the main thread; the default ignores it.
     */
    protected open fun msgManagement(what: Int) {}
    override fun onResume() {
        super.onResume()
        // Pairs with MobclickAgent.onPause in onPause so that each period the activity is in the
        // foreground is reported.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

}

/*
 * Hosts the app's three tab screens and drives start-up: it inflates the tab bar, lays the splash
 * over the content, makes sure a user is signed in, and loads that user's line list. A device with
 * no saved user signs in as a tourist (deviceLogin, then userInfo) before the splash appears; a
 * saved user sees the splash at once, gets lines loaded and the profile refreshed. Event-bus
 * observers link it to other screens: config triggers the update check, LOGIN reloads lines,
 * LOG_OUT clears the cookie and signs in as a tourist again. Tabs switch by hiding the current
 * fragment and showing or adding the chosen one by class-name tag.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.dialog.NoticeDialog
import com.galsatix.vpn.ui.fragment.LinkFragment
import com.galsatix.vpn.ui.fragment.MineFragment
import com.galsatix.vpn.ui.shop.fragment.ShopFragment
import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.builder.UIData
import com.galsatix.vpn.bean.UpdateMo
import com.galsatix.vpn.repository.AppRepository
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.dialog.OnMsgBoxListener
import com.galsatix.vpn.ui.fragment.SplashFragment
import com.galsatix.vpn.ui.util.Utils
import com.valvavio.jiasu.http.ApiManager
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.ApiManager3
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.immersion.SaveCookiesInterceptor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.Response
import java.io.IOException

class MainActivity : BaseActivity(), View.OnClickListener {
    /**
     * Class name of the shown fragment, which is also its fragment manager tag; it finds the
     * fragment to hide and makes re-selecting the same tab do nothing.
     */
    private var currentFragmentTag: String? = null

    /**
     * Time of the last back press that showed the exit toast; starting at 0, the first press
     * always toasts.
     */
    private var exitTime: Long = 0
    /**
     * Set by the stub's inflate listener; initMainView inflates and wires clicks only while it is
     * false.
     */
    var isInflate = false
    var noticeDialog: NoticeDialog? = null

    /**
     * buttonList, buttonVgaList, fragmentList and animationList are parallel by index (0 link, 1
     * shop, 2 mine), and switchFragment(i) reads all four at i.
     */
    val buttonList =
        arrayListOf<TextView>()
    val buttonVgaList = arrayListOf<SVGAImageView>()
    val fragmentList = arrayListOf<Class<*>>()
    val animationList = arrayListOf(
        "main_menu/tabbarHome",
        "main_menu/tabbarStore", "main_menu/tabbarMyCenter"
    )
    /**
     * Created on the first playSVGA call and reused for every later decode.
     */
    var mFSVGAParse: SVGAParser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_new)

        // The listener is set before initMainView inflates the stub, so the flag flips during that
        // inflation.
        findViewById<ViewStub>(R.id.main_view).setOnInflateListener { stub, inflated -> isInflate = true }

        initMainView()
        initEvent()
        checkNotice()
        // The splash and the tabs read the saved user, so a device with none signs in first.
        if (PrefersUtil.getUserInfo() == null) {
            // The splash appears only once tourist sign-in succeeds; a failure leaves the retry
            // box instead.
            signInTourist { showSplash() }
        } else {
            showSplash()
            // Lines load from the cached subscription link before the refreshed profile returns.
            loadLines()
            // The saved user is fetched again with its session, so the screens show the server's figures.
            compositeDisposable?.add(ApiManager2.getInstance().getService(UserApiService::class.java).userInfo()
                .compose(RxSchedulers.io_main()).compose(bindToLife())
                .subscribe({ if (it.isSuccess) PrefersUtil.saveUserInfo(it.data) }, {}))
        }
    }

    private fun showSplash() {
        // Committed at once over android.R.id.content, so the splash covers the whole layout, and
        // state loss is allowed so it works even after state is saved.
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, SplashFragment.newInstance()).commitNowAllowingStateLoss()
    }

    /**
     * Signs this device in as the tourist account (the sign-in saves the session cookie), saves the
     * user, then loads the lines of its subscription.
     */
    private fun signInTourist(next: () -> Unit) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("device", Utils.getUniqueId(this)).build()
        // The client is pointed at the first URL of the list before use, so an empty list throws
        // here.
        ApiManager.getInstance().init(this, AppRepository.getUrlList()[0])
        compositeDisposable?.add(
            ApiManager.getInstance().getService(UserApiService::class.java).deviceLogin(body)
                .flatMap { ApiManager2.getInstance().getService(UserApiService::class.java).userInfo() }
                .compose(RxSchedulers.io_main())
                .compose(bindToLife())
                .subscribe({
                    if (it.isSuccess) {
                        // The user is saved before next() and loadLines, since loadLines returns
                        // early without a saved user.
                        PrefersUtil.saveUserInfo(it.data)
                        next()
                        loadLines()
                    } else {
                        // A server refusal shows its message only: no retry, and next never runs.
                        ToastUtils.showShort(it.msg)
                    }
                }, {
                    // A network error offers a retry that calls this again with the same next;
                    // cancel does nothing.
                    MsgBox.start(this).setTitle("提示").setContent("登录失败，请检查网络后重试")
                        .setButtonSure("重试").setOnMsgBoxListener(object : OnMsgBoxListener {
                            override fun onSureClick() = signInTourist(next)
                            override fun onCancelClick() {}
                        })
                })
        )
    }

    /**
     * Loads the lines of the saved user's subscription and picks one; LinkFragment shows it when
     * LINK is posted.
     */
    private fun loadLines() {
        // No request is made when no user is saved or the subscription lacks an ssr link.
        val userInfo = PrefersUtil.getUserInfo() ?: return
        val link = userInfo.subLink?.ssr ?: return
        PrefersUtil.save(PrefersUtil.V2ray_link, link)
        showLoading()
        ApiManager3.getAsync(link, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // On failure the existing lines stay as they were.
                runOnUiThread { hideLoading() }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's callback thread; only the repository update and
                // loading change go to the UI thread.
                val string = response.body!!.string()
                runOnUiThread {
                    // An empty body skips updateLines, but checkLastLine still picks from the
                    // existing lines by vip_level.
                    if (string.isNotEmpty()) LineRepository.updateLines(string)
                    LineRepository.checkLastLine(userInfo.vip_level)
                    hideLoading()
                }
            }
        })
    }

    /** Below the minimum version the update is forced, below the maximum it may be cancelled. */
    private fun checkUpdate(updateMo: UpdateMo) {
        val versionCode = Utils.getAppVersionCode()
        // With min 10 and max 12: version 9 gets a forced dialog, 11 an optional one, 12 no
        // dialog.
        if (versionCode < updateMo.max) {
            AllenVersionChecker.getInstance()
                .downloadOnly(UIData.create().setTitle("发现新版本").setContent(updateMo.info)
                    .setDownloadUrl(updateMo.download))
                .setCustomVersionDialogListener(Utils.createCustomDialog(versionCode < updateMo.min))
                .executeMission(this)
        }
        // While the splash ad shows, its skip label ends the splash.
        if (findViewById<View>(R.id.tv_enter)?.visibility != View.VISIBLE)
            LiveEventBus.get().with(LEventBus.Remove_Splash, Boolean::class.java).post(true)
    }

    private fun initMainView() {
        if (!isInflate) {
            findViewById<ViewStub>(R.id.main_view).inflate()
            findViewById<TextView>(R.id.tv_main_mine).setOnClickListener(this)
            findViewById<TextView>(R.id.tv_main_link).setOnClickListener(this)
            findViewById<TextView>(R.id.tv_main_shop).setOnClickListener(this)
        }

        // initMainView runs once from onCreate; another call would append duplicate entries.
        buttonList.add(findViewById<TextView>(R.id.tv_main_link) )
        buttonList.add(findViewById<TextView>(R.id.tv_main_shop))
        buttonList.add(findViewById<TextView>(R.id.tv_main_mine))

        buttonVgaList.add(findViewById<SVGAImageView>(R.id.svga_link))
        buttonVgaList.add(findViewById<SVGAImageView>(R.id.svga_shop))
        buttonVgaList.add(findViewById<SVGAImageView>(R.id.svga_mine))
        fragmentList.add(LinkFragment::class.java)
        fragmentList.add(ShopFragment::class.java)
        fragmentList.add(MineFragment::class.java)
        // The link tab is the starting screen.
        switchFragment(0)


    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_main_link -> {
                switchFragment(0)
            }
            R.id.tv_main_shop -> {
                switchFragment(1)
            }
            R.id.tv_main_mine -> {
                switchFragment(2)
            }
        }
    }


    fun initEvent() {
        LiveEventBus.get().with(LEventBus.HIDE_LODING, Boolean::class.java)
            .observe(this, Observer { hideLoading() })
        LiveEventBus.get().with(LEventBus.Load_Config, UpdateMo::class.java)
            .observe(this, Observer { checkUpdate(it) })
        LiveEventBus.get().with(LEventBus.LOGIN, Boolean::class.java)
            .observe(this, Observer { loadLines() })
        // The stored cookie is overwritten with an empty value before the tourist sign-in, and
        // LOG_OUT_Y is posted only after that sign-in succeeds.
        LiveEventBus.get().with(LEventBus.LOG_OUT, Boolean::class.java).observe(this, Observer {
            SaveCookiesInterceptor(this).saveCookie("cookie", "cookie", "")
            signInTourist { LiveEventBus.get().with(LEventBus.LOG_OUT_Y, Boolean::class.java).post(true) }
        })
    }


    fun checkNotice() {
        // The dialog shows only for a saved notice with non-empty content.
        if (PrefersUtil.getNotice() != null && PrefersUtil.getNotice().content.length > 0) {
            noticeDialog =
                NoticeDialog(
                    this,
                    PrefersUtil.getNotice().content
                )
            noticeDialog?.show()
        }
    }

    fun switchFragment(index: Int) {
        // The chosen tab swaps its text for its playing animation; every other tab shows its text
        // and stops its animation.
        for (i in 0..buttonList.size - 1) {
            if (i == index) {
                buttonList[i].visibility = View.INVISIBLE
                buttonVgaList[i].visibility = View.VISIBLE
                playSVGA(buttonVgaList[i], animationList[i])
                // This starts whatever drawable the view already has; playSVGA's decode also
                // starts it when it completes.
                buttonVgaList[i].startAnimation()
            } else {
                buttonList[i].visibility = View.VISIBLE
                buttonVgaList[i].visibility = View.INVISIBLE
                buttonVgaList[i].stopAnimation()

            }
        }

        // background_1 shows only behind the link tab, background_2 behind the other two.
        if (index != 0) {
            findViewById<ConstraintLayout>(R.id.background_1).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.background_2).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.background_1).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.background_2).visibility = View.INVISIBLE
        }
        switchFragment(fragmentList[index])
    }

    fun playSVGA(svgaView: SVGAImageView, animation: String){
        if (null == mFSVGAParse){
            mFSVGAParse = SVGAParser(this)
        }
        // For index 1 this reads assets/svga/main_menu/tabbarStore.svga.
        mFSVGAParse?.decodeFromAssets(
            "svga/"+animation+".svga",
            object : SVGAParser.ParseCompletion {
                // On a decode error the view keeps its previous drawable.
                override fun onError() {}
                override fun onComplete(svgaVideoEntity: SVGAVideoEntity) {
                    val drawable = SVGADrawable(svgaVideoEntity)
                    svgaView.setImageDrawable(drawable)


                    svgaView.startAnimation()
                }
            }
        )
    }

    private fun switchFragment(fragment: Class<*>) {

        if (currentFragmentTag != null) {
            if (fragment.name.equals(currentFragmentTag)) return
        }
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()//开启一个Fragment事务
        if (currentFragmentTag != null) {//如果当前fragment标记不为空
            val currentFragment = fm.findFragmentByTag(currentFragmentTag)
            if (currentFragment != null) {
                fragmentTransaction.hide(currentFragment)//隐藏当前的fragment
            }
        }
        // An existing fragment is found by tag and shown, so each tab keeps its state across
        // switches.
        var fragment2 = fm.findFragmentByTag(fragment.name)
        if (fragment2 == null) {
            try {
                // newInstance needs a public no-argument constructor; if it throws, the trace is
                // printed and the commit goes ahead with only the hide.
                fragment2 = fragment.newInstance() as Fragment
                fragmentTransaction.add(R.id.fragment_group, fragment2, fragment.name)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            fragmentTransaction.show(fragment2)
        }
        currentFragmentTag = fragment.name//把切换的fragment标记
        // The tag is recorded even when adding failed, so tapping that tab again returns early.
        fragmentTransaction.commitNowAllowingStateLoss()//提交事务
    }

    override fun onResume() {

        // Portrait is forced unless landscape was requested.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onResume()
    }

    override fun onBackPressed() {
        if (System.currentTimeMillis() - exitTime > 2000) {
            // The toast text nests the left_right format twice around the app name.
            var string =
                this.getString(
                    R.string.left_right,
                    "再按就退出",
                    this.getString(
                        R.string.left_right,
                        this.getString(com.lu.lulib.R.string.app_name),
                        "了!"
                    )
                )
            ToastUtils.showShort(string)
            exitTime = System.currentTimeMillis()
        } else {

            // Listeners are told to stop the service before the process exits.
            LiveEventBus.get().with(LEventBus.STOP_SERVICE).post(true)
            System.exit(0)
            moveTaskToBack(false)
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Shared tag string other code can read.
         */
        var tag: String = "VPN"
        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

}

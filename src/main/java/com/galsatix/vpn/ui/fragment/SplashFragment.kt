/*
 * Runs the startup splash: it loads candidate API base URLs from AppRepository and requests the
 * app config from the first one. On a failed request it moves that URL to a failed list and
 * retries with the next, until the retry counter reaches 3 or the device is offline, when a
 * retry-or-exit dialog appears. A successful config fetches the notice, may show an ad image with
 * a five-second skip countdown, posts update info on the event bus, saves the config and returns
 * both URL lists to AppRepository. The fragment removes itself when the enter text is tapped or a
 * Remove_Splash event arrives.
 */
package com.galsatix.vpn.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.NetworkUtils
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.base.BaseFragment
import com.galsatix.vpn.bean.ConfigMo
import com.galsatix.vpn.bean.UpdateMo
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.AppRepository
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.dialog.OnMsgBoxListener
import com.galsatix.vpn.ui.util.GlideApp

class SplashFragment : BaseFragment() {
    /**
     * Loaded from PrefersUtil in initView; checkAds reads vip_level from it.
     */
    var userInfo: UserInfoMo? = null
    /**
     * Candidate API base URLs still to try; getUrl always returns the first entry.
     */
    var urlList = ArrayList<String>()
    /**
     * URLs whose config request failed; getUrl moves them back into urlList once it is empty.
     */
    var url_list_failed = ArrayList<String>()
    /**
     * Set by checkAds only when an ad is shown; while empty, tapping the splash image does
     * nothing.
     */
    var ad_link = ""
    /**
     * Retries after failed config requests; once it reaches 3, getConfigFailed shows the error
     * dialog instead of retrying.
     */
    var retry_count = 0

    companion object {
        fun newInstance(): SplashFragment {
            val bundle = Bundle()
            val currentFragment = SplashFragment()
            currentFragment.arguments = bundle
            return currentFragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initView(view: View?) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        requireView().findViewById<TextView>(R.id.tv_enter).setOnClickListener {
            FragmentUtils.remove(this)
        }
        requireView().findViewById<ImageView>(R.id.img_splash).setOnClickListener {
            if (!TextUtils.isEmpty(ad_link)) {
                val webUrl: Uri = Uri.parse(ad_link)
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    webUrl
                )
                mActivity.startActivity(intent)
            }
        }
        userInfo = PrefersUtil.getUserInfo()
    }

    override fun initData() {
        // Must run before getConfig, which reads urlList through getUrl.
        urlList.addAll(AppRepository.getUrlList())
        // When offline, no request is made and the retry dialog appears at once.
        if (NetworkUtils.isConnected()){
            getConfig()
        }else{
            showGetConfigError()
        }
    }

    override fun initEvent() {
        // Any Remove_Splash event removes the splash whatever its Boolean value; observing with
        // this fragment ties the subscription to its lifecycle.
        LiveEventBus.get()
            .with(LEventBus.Remove_Splash, Boolean::class.java)
            .observe(this, object :Observer<Boolean?>{
                override fun onChanged(b: Boolean?) {
                    FragmentUtils.remove(this@SplashFragment)
                }
            })
    }

    @SuppressLint("CheckResult")
    private fun getConfig() {
        // The chosen url is captured so the error callback can pass exactly the address that
        // failed to getConfigFailed.
        val url = getUrl()
        ApiManager.getInstance().init(mActivity, url)
        if (compositeDisposable != null) {
            compositeDisposable!!.add(
                ApiManager.getInstance().getService(UserApiService::class.java)?.config()
                    ?.compose(RxSchedulers.io_main())?.compose(bindToLife())?.subscribe(
                        {
                            // A reply that is not a success, or has no data, only shows its
                            // message and is not retried.
                            if (it.isSuccess && it.data != null) {
                                getConfigSuccess(it.data!!)
                            } else {
                                Toast.makeText(requireActivity(), "${it.msg}", Toast.LENGTH_SHORT).show()
                            }

                        },
                        {
                            getConfigFailed(url)
                        }
                    )!!
            )
        }

    }

    /**
     * Example: urlList [A, B] and A fails, so urlList becomes [B], failed becomes [A], and the
     * next getConfig uses B.
     */
    fun getConfigFailed(url:String){
        urlList.remove(url)
        url_list_failed.add(url)
        if (retry_count >=3){
            showGetConfigError()
        }else{
            getConfig()
            retry_count++
        }
    }

    /**
     * The checks run first, then the config is saved and the URL lists go back to AppRepository
     * with the api value from the config.
     */
    fun getConfigSuccess(data: ConfigMo){
        checkNotice(data)
        checkAds(data)
        checkUpdate(data)
        PrefersUtil.saveConfig(data)
        AppRepository.updateUrlList(urlList,data.api!!,url_list_failed)
    }

    fun checkNotice(data: ConfigMo){
        if (data.notice == 1){
            getNotice()
        }
    }

    fun checkAds(data: ConfigMo){
        // No ad is shown when the image is empty or the user's vip_level is above 2.
        if (data.ad!!.img!!.isEmpty() || userInfo!!.vip_level > 2) {
            return
        }
        ad_link = data.ad!!.link!!
        requireView().findViewById<TextView>(R.id.tv_enter).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textView).visibility = View.VISIBLE

        GlideApp.with(this)
            .load(data.ad!!.img)
            .error(R.drawable.splash)
            .placeholder(R.drawable.splash)
            .apply(RequestOptions().dontAnimate().skipMemoryCache(true).centerCrop().diskCacheStrategy(
                DiskCacheStrategy.ALL))
            .into(requireView().findViewById<ImageView>(R.id.img_splash))

        // Counts down five seconds in one-second ticks; the enter text stays unclickable until
        // onFinish.
        object :CountDownTimer(5000,1000){
            override fun onTick(millisUntilFinished: Long) {
                // the splash view may already be gone when the timer fires
                if (view?.findViewById<TextView>(R.id.tv_enter) == null)
                    return
                // Example: millisUntilFinished 3999 gives 3 seconds, which timeFormat shows as 4.
                requireView().findViewById<TextView>(R.id.tv_enter).text = timeFormat(millisUntilFinished/1000)
                requireView().findViewById<TextView>(R.id.tv_enter).isClickable = false
            }

            override fun onFinish() {
                if (view?.findViewById<TextView>(R.id.tv_enter) == null)
                    return
                requireView().findViewById<TextView>(R.id.tv_enter).text = "点击跳过广告"
                requireView().findViewById<TextView>(R.id.tv_enter).isClickable = true
            }

        }.start()

    }

    fun checkUpdate(data: ConfigMo){
        val updateMo = UpdateMo()
        // The Android version fields are copied into an UpdateMo and posted on Load_Config for
        // whichever observer handles updates.
        updateMo.max = data.version?.android?.max!!
        updateMo.min = data.version?.android?.min!!
        updateMo.download = data.version?.android?.down!!
        updateMo.info = data.version?.android?.info!!
        LiveEventBus.get()
            .with(LEventBus.Load_Config, UpdateMo::class.java)
            .post(updateMo)
    }

    fun getUrl():String{
        // Once every URL has failed, the failed ones are tried again in the order they failed.
        if (urlList.size==0){
            urlList.addAll(url_list_failed)
            url_list_failed.clear()
        }
        return urlList[0]
    }


    fun showGetConfigError(){
        // Retry calls getConfig with the current URL lists; cancel posts STOP_SERVICE and then
        // exits the process.
        MsgBox.start(context!!).setTitle("提示")
            .setContent("应用配置信息请求失败，请检查网络后重试")
            .setButtonSure("重试")
            .setOnMsgBoxListener(object : OnMsgBoxListener {
                override fun onSureClick() {
                    getConfig()
                }

                override fun onCancelClick() {
                    LiveEventBus.get()
                        .with(LEventBus.STOP_SERVICE)
                        .post(true)
                    System.exit(0)
                }
            })
    }


    fun timeFormat(time: Long): String {
        // Shows time % 60 + 1, so 4 whole seconds left displays 5.
        return "可在" + (time % 60+1).toString() + "s后跳过"
    }

    @SuppressLint("CheckResult")
    private fun getNotice() {
        if (compositeDisposable != null) {
            compositeDisposable!!.add(
                ApiManager.getInstance().getService(UserApiService::class.java)
                    ?.notice?.compose(RxSchedulers.io_main())?.compose(bindToLife())?.subscribe(
                        {
                            // The notice is saved only on a successful reply.
                            if (it.isSuccess) {
                                PrefersUtil.saveNotice(it.data)
                            }
                        },
                        { Log.e("tags", it.toString()) }
                    )!!
            )
        }

    }
}

/*
 * Shows the user's gift-money balance, a list of banners and a grid of shop items bought with that
 * balance, and lets the user redeem an item. onCreate attaches the adapters to two backing lists,
 * reads the cached user info, then starts two requests whose results fill those lists in place and
 * notify the adapters. Tapping an item opens a buy dialog; on confirm the cached balance is
 * compared with the price. A successful purchase refetches the user info, caches it, redraws the
 * balance and posts a recharge-success event.
 */
package com.galsatix.vpn.ui.welfare

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import com.valvavio.jiasu.util.immersion.SaveCookiesInterceptor
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.bean.BannerMo
import com.galsatix.vpn.bean.BannerNavigationType
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.activity.AdExChangeActivity
import com.galsatix.vpn.ui.activity.ShareActivity
import com.galsatix.vpn.ui.activity.Web2Activity
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.extends_.WrapContentGridView
import com.galsatix.vpn.ui.util.ShopUtils
import com.galsatix.vpn.ui.util.Utils
import com.galsatix.vpn.ui.welfare.adapter.WelfareAdapter
import com.galsatix.vpn.ui.welfare.adapter.WelfareBannerAdapter
import com.galsatix.vpn.ui.welfare.dialog.WelfareBuyDialog

import okhttp3.MultipartBody

class WelfareActivity : BaseActivity() {
    /**
     * Set by refreshUI from the cached user info and read by the item click listener, so refreshUI
     * must run in onCreate before any tap can reach it.
     */
    lateinit var userInfo: UserInfoMo
    /**
     * Backing list shared with exchangeAdapter; getList clears and refills this same instance, so
     * replacing the reference would leave the adapter showing a stale list.
     */
    val exchangeList = ArrayList<ShopMo>()
    lateinit var exchangeAdapter: WelfareAdapter

    /**
     * Backing list of welfareBannerAdapter, filled in place by getBannerList.
     */
    val bannerList = ArrayList<BannerMo>()
    lateinit var welfareBannerAdapter: WelfareBannerAdapter

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, WelfareActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welfare)
        initView()
        initEvent()
        // Loads userInfo before the requests start, so the balance label shows the cached value
        // until getUserInfo replaces it after a purchase.
        refreshUI()
        getList()
        getBannerList()
    }

    fun initView() {

        welfareBannerAdapter =
            WelfareBannerAdapter(
                this,
                bannerList
            )
        findViewById<ListView>(R.id.lv_banners).adapter =
            welfareBannerAdapter
        findViewById<ListView>(R.id.lv_banners)
            .setOnItemClickListener { parent, view, position, id ->
                val bannerMo = bannerList[position]
                onBannerClick(bannerMo)
            }


        exchangeAdapter =
            WelfareAdapter(this, exchangeList)
        findViewById<WrapContentGridView>(R.id.gv_exchange).adapter =
            exchangeAdapter
        findViewById<WrapContentGridView>(R.id.gv_exchange)
            .setOnItemClickListener { parent, view, position, id ->
                val shopMo = exchangeList[position]
                // Price and balance are parsed to Double when the item is tapped; a non-numeric
                // string throws NumberFormatException here.
                val price = shopMo.price.toDouble()
                val money = userInfo.gift_money.toDouble()
                // Highlights the tapped item while its dialog is open; the confirm handler clears
                // the highlight again by passing -1.
                exchangeAdapter.selectPosition(position)
                WelfareBuyDialog.start(this, exchangeList[position])
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            exchangeAdapter.selectPosition(-1)
                            // Compares the values captured at tap time, e.g. price "100" with
                            // balance "80.5" gives 80.5 < 100, so the shortage message is shown
                            // instead of a buy request.
                            if (money >= price) {
                                buy(shopMo.id)
                            } else {
                                showNoMoneyTips(
                                    shopMo.price,
                                    userInfo.gift_money
                                )
                            }
                        }
                    })
            }

        findViewById<ImageView>(R.id.tv_toolbar_return).setOnClickListener {
            finish()
        }
    }

    //刷新页面数据
    fun refreshUI() {
        userInfo = PrefersUtil.getUserInfo()
        // The label uses the cached balance string formatted through Utils.getNum.
        findViewById<TextView>(R.id.tv_xb).text = "持有星币:  ${Utils.getNum(userInfo.gift_money)}"

    }

    fun initEvent() {

    }

    /**
     * Both amounts go through Utils.getNum so the message shows them in the same format as the
     * balance label.
     */
    fun showNoMoneyTips(price: String, money: String) {
        val needMoney = Utils.getNum(price)
        val hadMoney = Utils.getNum(money)
        MsgBox.start(this).setTitle("提示")
            .setContent(
                "兑换失败，将扣除星币${needMoney}个，目前拥有${hadMoney}个。请再去推广几个好友吧！"
            ).setButtonSure("确定")
    }

    fun onBannerClick(bannerMo: BannerMo) {
        // Only the three navigation types listed are handled; a banner with any other value does
        // nothing on click.
        if (bannerMo.navigation == BannerNavigationType.WebUrl) {
            Web2Activity.start(this, bannerMo.title, bannerMo.url)
        } else if (bannerMo.navigation == BannerNavigationType.AD) {
            AdExChangeActivity.start(this)
        } else if (bannerMo.navigation == BannerNavigationType.Share) {
            ShareActivity.start(this)
        }
    }

    override fun onResume() {
        // Leaves landscape alone if it was requested, otherwise forces portrait on every resume.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onResume()
    }

    private fun getList() {
        // The loading indicator shown here is hidden on every path below: success, an unsuccessful
        // result and a request error.
        showLoading()
        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)
                ?.shop(1)
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({
                    Log.e("tags", it.toString())
                    if (it.isSuccess) {
                        exchangeList.clear()
                        // The result data is treated as non-null; !! throws if a successful
                        // response carries null data.
                        for (shopMo in it.data!!) {
                            // Only items of type XB are kept, so the grid lists just the items
                            // bought with this balance.
                            if (shopMo.type == Constants.ShopType.XB) {
                                exchangeList.add(shopMo)
                            }
                        }
                        // Sorting happens before notifyDataSetChanged so the grid is drawn in the
                        // sorted order.
                        ShopUtils.sortShopList(exchangeList)
                        exchangeAdapter.notifyDataSetChanged()
                        hideLoading()
                    } else {
                        hideLoading()
                    }
                }, {
                    Log.e("tags", it.toString())
                    hideLoading()
                    SaveCookiesInterceptor(this).saveCookie("cookie", "cookie", "")
                })!!
        )
    }


    fun buy(shopId: Int) {
        // The purchase is sent as a multipart form with a single field, shop, holding the item id
        // as text.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("shop", shopId.toString())
            .build()
        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)
                ?.buy(requestBody)
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({
                    Log.e("tags", it.toString())
                    if (it.isSuccess) {
                        Toast.makeText(this, it.msg.toString(), Toast.LENGTH_SHORT).show()
                        // On success the balance is reloaded from the server instead of being
                        // reduced locally, so the label matches the server's figure.
                        getUserInfo()
                    } else {
                        Toast.makeText(this, it.msg.toString(), Toast.LENGTH_SHORT).show()
                    }
                }, {
                    hideLoading()
                    Log.e("tags", it.toString())
                })!!
        )
    }

    override fun onDestroy() {
        // Hides any indicator still showing so it does not outlive the activity.
        hideLoading()
        super.onDestroy()
    }

    private fun getUserInfo() {
        showLoading()
        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)
                ?.userInfo()
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({
                    if (it.isSuccess) {
                        hideLoading()
                        // Caches the new user info first, because refreshUI reads it back from
                        // PrefersUtil to update userInfo and the balance label.
                        PrefersUtil.saveUserInfo(it.data)
                        refreshUI()
                        // Posts true on RECHARGE_SUCCESS so other screens observing that key can
                        // react to the changed balance.
                        LiveEventBus.get().with(LEventBus.RECHARGE_SUCCESS, Boolean::class.java)
                            .post(true)
                    } else {
                        Toast.makeText(this, it.msg.toString(), Toast.LENGTH_SHORT).show()
                        hideLoading()
                        Log.e("tagUser", it.toString())

                    }
                }, {
                    hideLoading()
                    Log.e("tagUser", it.toString())
                })!!
        )
    }


    private fun getBannerList() {
        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)
                ?.getBanner(1)
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({
                    if (it.isSuccess) {
                        // Appends without clearing, which yields no duplicates only because this
                        // is called once, from onCreate; on failure the list stays empty and no
                        // message is shown.
                        bannerList.addAll(it.data!!)
                        welfareBannerAdapter.notifyDataSetChanged()
                    }
                }, {
                    // banner load errors are ignored
                })!!
        )
    }
}

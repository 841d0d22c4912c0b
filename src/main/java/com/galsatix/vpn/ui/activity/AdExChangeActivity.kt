/*
 * Runs the points exchange screen: it lists shop items of the Ads type, lets the user redeem one
 * with points, and links to ad playback and the VIP shop. onCreate wires the views, subscribes to
 * the ad-success event, paints the cached user info, then fetches the list. A finished ad or a
 * successful purchase ends in getUserInfo, which reloads user info from the server, posts
 * AD_Exchange, saves the data and repaints through refreshUI. Each request is added to
 * compositeDisposable and composed with bindToLife. curPositon carries the clicked row from the
 * click handler into buy.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.adapter.AdExchangeAdapter
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.bean.ConfigMo
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.dialog.OnMsgBoxListener
import com.galsatix.vpn.ui.util.ShopUtils

import okhttp3.MultipartBody
import okhttp3.RequestBody

class AdExChangeActivity: BaseActivity() {
    /**
     * The adapter gets this same list by reference, so getList clears and refills it in place and
     * the adapter shows the new rows after notifyDataSetChanged.
     */
    val shopList = arrayListOf<ShopMo>()
    lateinit var adExchangeAdapter: AdExchangeAdapter
    /**
     * Reassigned from PrefersUtil before each use, so it holds whatever was last saved, for
     * example by getUserInfo.
     */
    lateinit var userInfoMo: UserInfoMo
    lateinit var configMo: ConfigMo

    companion object{
        /**
         * Launches the screen with a plain intent and no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, AdExChangeActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad)

        // initView must run before getList, because getList's callback uses the lateinit
        // adExchangeAdapter that initView assigns.
        initView()
        initEvent()
        refreshUI()
        getList()
    }

    fun initView() {
        adExchangeAdapter = AdExchangeAdapter(this, shopList)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_list).adapter = adExchangeAdapter

        adExchangeAdapter.setOnItemClickListener(object : OnRecyMItemClickListener{
            override fun onClick(position: Int, price: String) {

                userInfoMo = PrefersUtil.getUserInfo()
                // Stored before buy so the success callback knows which row to decrement.
                curPositon = position

                if( userInfoMo.ad_money >= shopList[position].price.toDouble()){
                    buy( shopList[position].id )
                }else{
                    showNoMoneyTips()
                }

            }
        })

        findViewById<TextView>(R.id.tv_btn_buy_vip).setOnClickListener {
            ShopActivity.start(this)
        }

        findViewById<ImageView>(R.id.tv_toolbar_return).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.tv_rule).setOnClickListener {
            showHelp()
        }


        // Uses the cached last_day_ad value. For example, 20 gives 0 and shows the limit toast,
        // while 19 opens AdPlayActivity.
        findViewById<ImageView>(R.id.iv_ad_play).setOnClickListener {
            userInfoMo = PrefersUtil.getUserInfo()
            if( userInfoMo!= null ){
                // at most 20 ads can be watched per day
                if( 20 - userInfoMo.last_day_ad <= 0){
                    Toast.makeText(this, "今日观看次数已用完", Toast.LENGTH_SHORT).show()
                }else{
                    AdPlayActivity.start(this)
                }
            }

        }

    }

    /**
     * Static help dialog with left-aligned rule text and a single confirm button.
     */
    fun showHelp(){
        MsgBox.start(this).setTitle("提示")
            .setContent("1、看视频广告可获得积分，积分可用于兑换加速时长。\n" +
                    "2、兑换的免费加速时间不能和购买的VIP时间叠加使用，VIP生效期间内请勿兑换免费加速。\n" +
                    "3、本积分仅可在飞鸽回国使用，本页面解释权归飞鸽回国所有。\n" +
                    "* 友情提示：请兑换足够的时长后再开始加速，以防止免费加速时间到期造成掉线。")
            .setButtonSure("确定").setGravity(Gravity.LEFT)

    }



    fun showNoMoneyTips(){
        // Both listener callbacks are empty, so this code adds no action to either button.
        MsgBox.start(this).setTitle("提示").setContent("兑换失败，您的积分不足，快去看视频吧").setButtonSure("确定").setOnMsgBoxListener(object : OnMsgBoxListener{
            override fun onCancelClick() {

            }

            override fun onSureClick() {

            }
        })
    }

    /**
     * Stays -1 until the first item click; buy copies it into a local when it is called.
     */
    var curPositon: Int = -1

    fun initEvent() {

        LiveEventBus.get().with(LEventBus.AD_SUCCESS, Boolean::class.java).observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                // When an ad succeeds, a true event triggers getData, and a false event is
                // ignored. A null event makes t!! throw.
                if(t!!){
                    getData()
                }
            }
        })

    }

    fun refreshUI() {

        // Repaints only from saved preferences, with no network call.
        userInfoMo = PrefersUtil.getUserInfo()
        configMo = PrefersUtil.getConfig()

        findViewById<TextView>(R.id.tv_jifen).text = userInfoMo.ad_money.toString()
        // Remaining views are 20 minus today's count, e.g. 7 watched shows 13.
        findViewById<TextView>(R.id.tv_ad_times).text = "今日还可以观看${20 - userInfoMo.last_day_ad}个视频"
        // A vip_level below 2 shows the bottom VIP purchase area; a level of 2 or higher hides it.
        if( userInfoMo.vip_level < 2 ){
            findViewById<ConstraintLayout>(R.id.cl_bottom).visibility = View.VISIBLE
        }else{
            findViewById<ConstraintLayout>(R.id.cl_bottom).visibility = View.GONE
        }
        // Exchangeable time is points times the config's ad_time. For example, 30 points with an
        // ad_time of 10 shows 300.
        findViewById<TextView>(R.id.tv_exchange_times).text =  (userInfoMo.ad_money * configMo.ad_time).toString()
    }


    /**
     * Reports the finished ad to the server and reloads user info for any emitted result; errors
     * are ignored. Nothing is sent when compositeDisposable is null.
     */
    fun getData() {
        if (compositeDisposable != null) {
            compositeDisposable?.add(
                ApiManager2.getInstance().getService(UserApiService::class.java)
                    ?.Ad()
                    ?.compose(RxSchedulers.io_main())
                    ?.compose(bindToLife())
                    ?.subscribe({
                        getUserInfo()
                    }, {
                    })!!
            )
        }
    }

    /**
     * Shows the loading indicator first, and every branch hides it: success, failure, error and a
     * null disposable.
     */
    private fun getUserInfo() {
        showLoading()
        if (compositeDisposable != null) {
            compositeDisposable?.add(
                ApiManager2.getInstance().getService(UserApiService::class.java)
                    ?.userInfo()
                    ?.compose(RxSchedulers.io_main())
                    ?.compose(bindToLife())
                    ?.subscribe({ mo ->
                        if (mo.isSuccess){
                            hideLoading()
                            // Notifies bus subscribers of AD_Exchange, then saves mo.data and
                            // repaints from it.
                            LiveEventBus.get().with(LEventBus.AD_Exchange, Boolean::class.java).post(true)
                            PrefersUtil.saveUserInfo(mo.data)
                            refreshUI()
                        }else{
                            hideLoading()
                            Log.e("tagUser", mo.toString())
                        }
                    }, {
                        hideLoading()
                    })!!
            )
        } else {
            hideLoading()
        }
    }


    /**
     * Calls shop with 1 and keeps only items whose type is Constants.ShopType.Ads.
     */
    private fun getList() {
        showLoading()

        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)
                ?.shop(1)
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({ mo ->
                    Log.e("tags", mo.toString())
                    if (mo.isSuccess) {
                        // Clearing first means a successful load replaces the rows instead of
                        // appending them. On failure or error, the old list stays.
                        shopList.clear()
                        for(shopMo in mo.data!!){
                            if (shopMo.type == Constants.ShopType.Ads){
                                shopList.add(shopMo)
                            }
                        }

                        // Sorts in place before the notify, so the adapter shows the sorted order.
                        ShopUtils.sortShopList(shopList)

                        adExchangeAdapter.notifyDataSetChanged()
                        hideLoading()

                    } else {
                        hideLoading()
                    }
                }, { e ->
                    Log.e("tags", e.toString())
                    hideLoading()
                })!!
        )

    }

    private fun buy(shopId: Int) {
        // Captures curPositon now, so the callback uses the row that was clicked for this
        // purchase.
        val position = curPositon
        // The shop id is sent as the multipart form field "shop".
        val bodyParam: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("shop", shopId.toString())
            .build()

        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)
                ?.buy(bodyParam)
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({ mo ->
                    Log.e("tags", mo.toString())
                    if (mo.isSuccess) {

                        // Reloads points from the server after it accepts the exchange, which also
                        // repaints the header.
                        getUserInfo()
                        // Decrements the remaining count only on the locally held item so the row
                        // updates without reloading the list. position is the curPositon that the
                        // click handler set for this purchase.
                        shopList[position].can_num--

                        adExchangeAdapter.notifyDataSetChanged()

                        Toast.makeText(this, "兑换成功", Toast.LENGTH_SHORT).show()

                    } else {
                        // Shows the server's message, and the list and points stay unchanged.
                        Toast.makeText(this, mo.msg.toString(), Toast.LENGTH_SHORT).show()
                    }
                }, { e ->
                    hideLoading()
                    // Network errors are only logged.
                    Log.e("tags", e.toString())
                })!!
        )
    }


}

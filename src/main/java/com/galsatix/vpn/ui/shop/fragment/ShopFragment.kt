/*
 * Shows the shop screen: the signed-in user's plan summary, two grids of RMB-priced shop items
 * split by is_top, and a bottom panel with the price and coupon for the selected item. Shop items,
 * coupons and user info come from UserApiService through RxJava; each reply is handled on the main
 * thread and added to compositeDisposable. Tapping an item runs selectPosition, which picks the
 * best coupon through UserRepository, expands the panel and fills cur_shopInfo and cur_crashInfo.
 * buyShop and buy read those two fields to place the order and open the payment URL. The login,
 * logout, payment and recharge events from LiveEventBus reload data or refresh the header.
 */
package com.galsatix.vpn.ui.shop.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.transition.TransitionManager
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import com.valvavio.jiasu.util.immersion.SaveCookiesInterceptor
import com.google.gson.Gson
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.base.BaseFragment
import com.galsatix.vpn.bean.CrashMo
import com.galsatix.vpn.bean.RechargeMo
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.UserRepository
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.dialog.OnMsgBoxListener
import com.galsatix.vpn.ui.extends_.WrapContentGridView
import com.galsatix.vpn.ui.shop.adapter.ShopAdapter
import com.galsatix.vpn.ui.shop.dialog.OnChooseCrashListener
import com.galsatix.vpn.ui.shop.dialog.ShopChooseCrashDialog
import com.galsatix.vpn.ui.shop.dialog.ShopChooseWayDialog
import com.galsatix.vpn.ui.util.CallBack
import com.galsatix.vpn.ui.util.ShopUtils
import com.galsatix.vpn.ui.util.Utils
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MultipartBody
import java.util.ArrayList

/**
 * Fragment for the shop page; every UI helper below looks views up through requireView(), so they
 * must only run while the fragment has a view.
 */
class ShopFragment : BaseFragment() {
    // Shop items grouped by their is_top value: 0 = normal, 1 = senior
    var shopListMap: Map<Int, ArrayList<ShopMo>> = mapOf(
        Constants.Shop_Level.NORMAL to arrayListOf(),
        Constants.Shop_Level.SENIOR to arrayListOf()
    )

    lateinit var shopAdapter_normal: ShopAdapter
    lateinit var shopAdapter_senior: ShopAdapter

    /**
     * True while the expanded layout (set2) is applied; it lets showCouponGroupAnim skip
     * transitions that would not change anything.
     */
    var couponGroupState = false
    var set1 = ConstraintSet()
    var set2 = ConstraintSet()

    /**
     * Currently selected item and coupon. showCouponGroupInfo writes them, and buyShop and the
     * coupon dialog read them. A null item means nothing is selected.
     */
    var cur_shopInfo: ShopMo? = null
    var cur_crashInfo: CrashMo? = null

    var userInfo:UserInfoMo? = null

    override fun getLayoutId(): Int = R.layout.fragment_shop

    /**
     * Paints the header from the cached user first, then requests the shop list and the coupons
     * separately; the two replies can arrive in either order.
     */
    override fun initData() {
        refreshUserUI(PrefersUtil.getUserInfo())
        getList()
        getCrash()

    }

    /**
     * Observers are bound to this fragment's lifecycle. Login and logout both repeat the full
     * initData load so the header, items and coupons match the new account.
     */
    override fun initEvent() {
        LiveEventBus.get().with(LEventBus.LOG_OUT_Y, Boolean::class.java).observe(this, Observer {
            refreshUserUI(PrefersUtil.getUserInfo())
            getList()
            getCrash()
        })

        LiveEventBus.get().with(LEventBus.LOGIN, Boolean::class.java).observe(this, Observer {
            refreshUserUI(PrefersUtil.getUserInfo())
            getList()
            getCrash()
        })

        LiveEventBus.get().with(LEventBus.PAY_SUCCESS, Boolean::class.java).observe(this, Observer {
            if (it!!) {
                showTips()
            }
        })

        // getUserInfo saves fresh user data to PrefersUtil before it posts this event, so reading
        // from prefs here picks up the new values.
        LiveEventBus.get().with(LEventBus.RECHARGE_SUCCESS, Boolean::class.java).observe(this, Observer {
            refreshUserUI(PrefersUtil.getUserInfo())
        })
    }

    override fun initView(view: View?) {
        // set1 captures the layout as inflated (collapsed), and set2 is loaded from
        // fragment_shop_2 (expanded); showCouponGroupAnim switches between them.
        set1.clone(requireView().findViewById<ConstraintLayout>(R.id.root))
        set2.clone(context!!, R.layout.fragment_shop_2)

        // The adapters are created here, and getList's reply calls notifyDataSetChanged on them,
        // so this must run before that reply arrives.
        shopAdapter_normal = ShopAdapter(context!!, shopListMap[Constants.Shop_Level.NORMAL]!!)
        requireView().findViewById<WrapContentGridView>(R.id.gv_normal).adapter = shopAdapter_normal
        requireView().findViewById<WrapContentGridView>(R.id.gv_normal).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d("VPN", "onItemClickListener!!!")
                // Passing -1 for the senior grid clears any senior selection, so at most one item
                // is selected across both grids.
                selectPosition(position, -1)
            }

        }

        shopAdapter_senior = ShopAdapter(context!!, shopListMap[Constants.Shop_Level.SENIOR]!!)
        requireView().findViewById<WrapContentGridView>(R.id.gv_senior).adapter = shopAdapter_senior
        requireView().findViewById<WrapContentGridView>(R.id.gv_senior).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d("VPN", "onItemClickListener!!!")
                selectPosition(-1, position)
            }
        }

        requireView().findViewById<TextView>(R.id.tv_buy).setOnClickListener { buyShop() }

        // Opens the coupon picker only when an item is selected; the current coupon id, or -1 if
        // there is none, tells the dialog which entry to mark. The chosen coupon replaces the
        // current one through showCouponGroupInfo.
        requireView().findViewById<View>(R.id.tv_coupon_discount_click).setOnClickListener {
            cur_shopInfo?.let { ShopChooseCrashDialog.start(context!!, it, cur_crashInfo?.id ?: -1).setOnChooseCrashListener(object : OnChooseCrashListener {
                override fun OnChooseCrash(crashInfo: CrashMo) {
                    showCouponGroupInfo(cur_shopInfo, crashInfo)
                }
            }) }
        }
    }

    // Selecting an already selected item deselects it
    fun selectPosition(position1: Int, position2: Int) {
        var normalPosition = position1
        var seniorPosition = position2
        // Tapping the item that is already selected turns into -1. For example, with normal item 2
        // selected, tapping it again gives normalPosition -1. The senior side was passed -1 and no
        // senior item is selected, so it stays -1 and the panel collapses.
        if (normalPosition == shopAdapter_normal.selectPosition) {
            normalPosition = -1
        }

        if (seniorPosition == shopAdapter_senior.selectPosition) {
            seniorPosition = -1
        }

        shopAdapter_normal.selectPosition(normalPosition)
        shopAdapter_senior.selectPosition(seniorPosition)

        showCouponGroupAnim(normalPosition != -1 || seniorPosition != -1)

        // The normal grid takes priority, though in practice only one side can be non-negative
        // after the checks above.
        if (normalPosition != -1) {
            val shopInfo = shopListMap[Constants.Shop_Level.NORMAL]!![normalPosition]
            showCouponGroupInfo(shopInfo, UserRepository.getTheBestCrash(shopInfo))
        } else if (seniorPosition != -1) {
            val shopInfo = shopListMap[Constants.Shop_Level.SENIOR]!![seniorPosition]
            showCouponGroupInfo(shopInfo, UserRepository.getTheBestCrash(shopInfo))
        } else {
            showCouponGroupInfo(null, null)
        }
    }

    // Animates between the collapsed (set1) and expanded (set2) layout
    fun showCouponGroupAnim(state: Boolean) {
        if (couponGroupState == state)
            return

        couponGroupState = state

        // beginDelayedTransition must run before applyTo so the constraint change is animated
        // instead of jumping.
        TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(R.id.root))
        if (state) {
            set2.applyTo(requireView().findViewById<ConstraintLayout>(R.id.root))
        } else {
            set1.applyTo(requireView().findViewById<ConstraintLayout>(R.id.root))
        }
    }

    /**
     * Stores the pair even when shopInfo is null, which is how deselection clears the purchase
     * state. With a null item the labels keep their last text, because the collapsed layout is
     * what hides the panel.
     */
    fun showCouponGroupInfo(shopInfo: ShopMo?, crashInfo: CrashMo?) {
        cur_shopInfo = shopInfo
        cur_crashInfo = crashInfo
        shopInfo?.let {
            var discountNum: Float = 0f

            // There are three coupon cases: null means no usable coupon, id -1 means the user
            // chose none, and anything else shows its title and discount.
            if (crashInfo == null) {
                requireView().findViewById<TextView>(R.id.tv_coupon).setText("无可用优惠券")
                requireView().findViewById<TextView>(R.id.tv_coupon_discount).setText("")
            } else if (crashInfo.id == -1) {
                requireView().findViewById<TextView>(R.id.tv_coupon).setText("未选择优惠券")
                requireView().findViewById<TextView>(R.id.tv_coupon_discount).setText("")
            } else {
                requireView().findViewById<TextView>(R.id.tv_coupon).setText(crashInfo.title)
                discountNum = UserRepository.getDiscountNum(crashInfo, shopInfo)
                requireView().findViewById<TextView>(R.id.tv_coupon_discount).setText("-¥" + Utils.formatNum(discountNum))
            }

            // The final price subtracts the discount. For example, price_yuan 30 and a discount of
            // 5 show ¥25. If fake_price_yuan is 40, the saved amount shown is 40 - 30 + 5 = 15, so
            // the saving counts both the list-price cut and the coupon.
            requireView().findViewById<TextView>(R.id.tv_price).setText("¥" + Utils.formatNum(shopInfo.price_yuan - discountNum))
            if (shopInfo.content_2.fake_price != "") {
                requireView().findViewById<TextView>(R.id.tv_price_discount).setText("已优惠¥" + Utils.formatNum(shopInfo.fake_price_yuan - shopInfo.price_yuan + discountNum))
            } else {
                requireView().findViewById<TextView>(R.id.tv_price_discount).setText("")
            }
        }
    }

    /**
     * Does nothing visible when userInfoMo is null (logged out), but still clears the stored
     * userInfo.
     */
    fun refreshUserUI(userInfoMo: UserInfoMo?) {
        userInfo = userInfoMo
        userInfo?.let {
            requireView().findViewById<TextView>(R.id.tv_user_name).setText(it.user_name)
            requireView().findViewById<TextView>(R.id.tv_user_id).setText("ID:" + it.id)

            // vip_level 2 gets the free-expiry label; every other level gets the membership-expiry
            // label.
            if (it.vip_level != 2) {
                requireView().findViewById<TextView>(R.id.tv_line_time).setText("会员到期时间:" + it.class_expire)
            } else {
                requireView().findViewById<TextView>(R.id.tv_line_time).setText("免费到期时间:" + it.class_expire)
            }

            // 100 GB or more counts as unlimited. Between 1 and 100 GB the value shows in GB with
            // one decimal, for example 12.3GB. Below 1 GB it switches to MB, for example 512.0MB.
            if (it.availableTransferGB >= 100) {
                requireView().findViewById<TextView>(R.id.tv_transfer).setText("无限流量")
            } else if (it.availableTransferGB >= 1) {
                requireView().findViewById<TextView>(R.id.tv_transfer).setText("剩余流量:" + String.format("%.1f", it.availableTransferGB) + "GB")
            } else {
                requireView().findViewById<TextView>(R.id.tv_transfer).setText("剩余流量:" + String.format("%.1f", it.availableTransferMB) + "MB")
            }

            // vip_level is 1-based, while the config arrays are indexed from 0; vipIndex maps it.
            val vipIndex = it.vipIndex
            requireView().findViewById<TextView>(R.id.tv_line_type).setText(Constants.VipConfig.vip_line_type_configs[vipIndex])
            // Users with remaining time get the _1 label and background set, and others get the _2
            // set, both indexed by the same vipIndex.
            if (it.availableTime > 0) {
                requireView().findViewById<TextView>(R.id.tv_vip_type).setText(Constants.VipConfig.vip_vip_type_configs_1[vipIndex])
                requireView().findViewById<TextView>(R.id.tv_vip_type).setBackground(ContextCompat.getDrawable(
                    context!!, Constants.VipConfig.vip_vip_type_back_configs_1[vipIndex]))
            } else {
                requireView().findViewById<TextView>(R.id.tv_vip_type).setText(Constants.VipConfig.vip_vip_type_configs_2[vipIndex])
                requireView().findViewById<TextView>(R.id.tv_vip_type).setBackground(ContextCompat.getDrawable(
                    context!!, Constants.VipConfig.vip_vip_type_back_configs_2[vipIndex]))
            }
        }
    }

    /**
     * Both buttons run the same refresh, so closing the dialog either way reloads the user's plan
     * after a possible payment.
     */
    fun showTips() {
        MsgBox.start(context!!).setTitle("提示").setContent("是否完成订单支付").setButtonSure("确定").setOnMsgBoxListener(object : OnMsgBoxListener {
            override fun onCancelClick() {
                getUserInfo()
            }

            override fun onSureClick() {
                getUserInfo()
            }
        })
    }

    /**
     * Does nothing until an item is selected. The dialog receives the item id and calls back when
     * the user proceeds; buy then takes the coupon's coupon_id, or -1 for none.
     */
    fun buyShop() {
        if (cur_shopInfo != null) {
            ShopChooseWayDialog.start(
                context!!, this, mActivity,
                cur_shopInfo?.id!!,
                object : CallBack {
                    override fun OnClick() {
                        buy(cur_shopInfo?.id!!, cur_crashInfo?.coupon_id ?: -1)
                    }
                })
        }
    }

    @SuppressLint("CheckResult")
    private fun buy(shop_id:Int, discount_id:Int) {
        showLoading()

        val builder: MultipartBody.Builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("shop", shop_id.toString())
        if (discount_id != -1) {
            builder.addFormDataPart("discount_id", discount_id.toString())
        }
        val body = builder.build()

        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)?.buy(body)
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({
                    Log.e("tags", it.toString())
                    if (it.isSuccess) {
                        hideLoading()

                        // data is a JSON string parsed into RechargeMo by getRecharge. On success
                        // the coupon is marked used locally, the best coupon for the same item is
                        // chosen again, the returned url opens in an external viewer, and the
                        // payment-confirmation dialog appears.
                        if (it.data?.let { it1 -> getRecharge(it1) } != null) {
                            cur_crashInfo?.is_use = 1
                            cur_shopInfo?.let {
                                showCouponGroupInfo(
                                    cur_shopInfo,
                                    UserRepository.getTheBestCrash(cur_shopInfo!!)
                                )
                            }
                            val uri = Uri.parse(it.data?.let { it1 -> getRecharge(it1) }!!.url)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            startActivity(intent)
                            showTips()
                        }

                    } else {

                        // A server-side failure shows the server message; a network error only
                        // clears the loading state and logs.
                        hideLoading()
                        Toast.makeText(requireActivity(), it.msg.toString(), Toast.LENGTH_SHORT).show()
                    }
                }, {
                    hideLoading()
                    Log.e("tags", it.toString())
                })!!
        )
    }

    @SuppressLint("CheckResult")
    private fun getList() {
        showLoading()

        // Requests the list with argument 1 and rebuilds both groups from the reply.
        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)?.shop(1)
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({
                    Log.e("tags", it.toString())
                    if (it.isSuccess) {
                        shopListMap[Constants.Shop_Level.NORMAL]?.clear()
                        shopListMap[Constants.Shop_Level.SENIOR]?.clear()
                        // Only RMB-type items are kept. Each item goes to the list keyed by its
                        // is_top; an is_top value that is not a map key finds no list and the item
                        // is dropped.
                        for (shopMo in it.data!!) {
                            if (shopMo.type == Constants.ShopType.RMB) {
                                shopListMap[shopMo.is_top]?.add(shopMo)
                            }
                        }

                        // Each group is sorted by ShopUtils before the grids refresh.
                        for (entry in shopListMap.entries) {
                            ShopUtils.sortShopList(entry.value)
                        }
                        shopAdapter_normal.notifyDataSetChanged()
                        shopAdapter_senior.notifyDataSetChanged()

                        hideLoading()
                    } else {
                        hideLoading()
                    }
                }, {
                    Log.e("tags", it.toString())
                    hideLoading()
                    // On a request error, the stored "cookie" entry is also overwritten with an
                    // empty value through SaveCookiesInterceptor.
                    SaveCookiesInterceptor(context).saveCookie("cookie", "cookie", "")
                })!!
        )
    }

    @SuppressLint("CheckResult")
    private fun getUserInfo() {
        showLoading()

        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)?.userInfo()
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({
                    // Refreshes the header directly, persists the data, and then posts
                    // RECHARGE_SUCCESS so other observers, including this fragment's, update from
                    // the saved copy.
                    if (it.isSuccess) {
                        refreshUserUI(it.data)
                        PrefersUtil.saveUserInfo(it.data)
                        LiveEventBus.get().with(LEventBus.RECHARGE_SUCCESS, Boolean::class.java).post(true)
                        hideLoading()
                    } else {
                        Toast.makeText(requireActivity(), it.msg.toString(), Toast.LENGTH_SHORT).show()
                        hideLoading()
                        Log.e("tagUser", it.toString())
                    }
                }, {
                    hideLoading()
                    Log.e("tagUser", it.toString())
                })!!
        )
    }

    @SuppressLint("CheckResult")
    private fun getCrash() {
        // Loads coupons with no loading indicator and passes them to UserRepository.updateCrashs;
        // a failure is only logged.
        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)?.getCrash(1)
                ?.compose(RxSchedulers.io_main())
                ?.compose(bindToLife())
                ?.subscribe({
                    if (it.isSuccess) {
                        UserRepository.updateCrashs(it.data!!)
                    } else {
                        Log.e("tagUser", it.toString())
                    }
                }, {
                    Log.e("tagUser", it.toString())
                })!!
        )
    }

    /**
     * Builds a new Gson instance for each call and maps the JSON onto RechargeMo's fields.
     */
    fun getRecharge(str: String): RechargeMo {
        return Gson().fromJson(str, RechargeMo::class.java)
    }

    fun getCompositeDisposable(): CompositeDisposable {
        return compositeDisposable
    }
}

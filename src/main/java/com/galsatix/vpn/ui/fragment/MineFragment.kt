/*
 * Shows the stored user's profile, a banner pager filled from the server, and rows that open
 * account screens. initView wires the pager and click listeners and draws the profile from
 * PrefersUtil; initData fetches banners; initEvent subscribes to six LiveEventBus keys, each of
 * which re-fetches user info, saves it and redraws. Requests join the base compositeDisposable,
 * are bound to the lifecycle, and their errors are ignored. onResume redraws from stored data, so
 * anything saved elsewhere shows when the tab returns.
 */
package com.galsatix.vpn.ui.fragment

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.base.BaseFragment
import com.galsatix.vpn.bean.BannerMo
import com.galsatix.vpn.bean.BannerNavigationType
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.activity.*
import com.galsatix.vpn.ui.mine.Adapter.MineViewPagerAdapter
import com.galsatix.vpn.ui.mine.util.ViewPagerTransformer
import com.galsatix.vpn.ui.util.Utils
import com.galsatix.vpn.ui.welfare.WelfareActivity

/**
 * The third tab: the user's id, account, VIP type and expiry, a looping banner pager and the
 * entries to the account screens.
 */
class MineFragment : BaseFragment(), View.OnClickListener {
    /**
     * The same list object is handed to the adapter; getBanner replaces its contents and then
     * notifies.
     */
    private val bannerList = ArrayList<BannerMo>()
    /**
     * Set in initView, which the base class runs before initData, so getBanner's callback finds it
     * set.
     */
    private lateinit var bannerAdapter: MineViewPagerAdapter

    override fun getLayoutId(): Int = R.layout.fragment_mine

    override fun initView(view: View?) {
        // requireView works here because initView runs from onViewCreated, after the view exists;
        // the view argument is not used.
        val viewPager = requireView().findViewById<ViewPager>(R.id.vp_mine_banner)
        bannerAdapter = MineViewPagerAdapter(mActivity, bannerList, viewPager)
        bannerAdapter.setCallBack(object : MineViewPagerAdapter.CallBack {
            override fun OnClick(bannerMo: BannerMo) {
                onBannerClick(bannerMo)
            }
        })
        viewPager.adapter = bannerAdapter
        viewPager.setPageTransformer(false, ViewPagerTransformer())
        arrayOf(
            R.id.tv_mine_login, R.id.tv_mine_bind_phone, R.id.tv_mine_bind_email,
            R.id.tv_mine_invite_code, R.id.tv_mine_orders, R.id.tv_mine_coupons,
            R.id.tv_mine_share, R.id.tv_mine_welfare
        ).forEach { requireView().findViewById<View>(it).setOnClickListener(this) }
        refreshUserUI()
    }

    override fun initData() {
        getBanner()
    }

    override fun initEvent() {
        arrayOf(
            LEventBus.LOGIN, LEventBus.LOG_OUT_Y, LEventBus.BIND_SUCCESS,
            LEventBus.BIND_INVITE_CODE_SUCCESS, LEventBus.AD_Exchange, LEventBus.RECHARGE_SUCCESS
        ).forEach { key ->
            LiveEventBus.get().with(key, Boolean::class.java).observe(this) { getUserInfo() }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshUserUI()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_mine_login -> LoginActivity.start(mActivity)
            R.id.tv_mine_bind_phone -> BindPhoneActivity.start(mActivity)
            R.id.tv_mine_bind_email -> BindEmailActivity.start(mActivity)
            R.id.tv_mine_invite_code -> InviteCodeActivity.start(mActivity)
            R.id.tv_mine_orders -> OrderRecordActivity.start(mActivity)
            R.id.tv_mine_coupons -> CrashActivity.start(mActivity)
            R.id.tv_mine_share -> ShareActivity.start(mActivity)
            R.id.tv_mine_welfare -> WelfareActivity.start(mActivity)
        }
    }

    /** The same destinations as WelfareActivity.onBannerClick. */
    fun onBannerClick(bannerMo: BannerMo) {
        // Any navigation value other than these three does nothing.
        when (bannerMo.navigation) {
            BannerNavigationType.WebUrl -> Web2Activity.start(mActivity, bannerMo.title, bannerMo.url)
            BannerNavigationType.AD -> AdExChangeActivity.start(mActivity)
            BannerNavigationType.Share -> ShareActivity.start(mActivity)
        }
    }

    fun refreshUserUI() {
        // Leaves the screen unchanged when no user is stored or the view is gone.
        val userInfo = PrefersUtil.getUserInfo() ?: return
        val view = view ?: return
        view.findViewById<TextView>(R.id.tv_mine_id).text = "ID:${userInfo.id}"
        // A bound phone is shown in preference to an email; with neither, the fixed guest label is
        // shown.
        view.findViewById<TextView>(R.id.tv_mine_account).text = when {
            userInfo.isBindPhone() -> Utils.settingPhone(userInfo.phone)
            userInfo.isBindEmail() -> Utils.settingEmail(userInfo.email)
            else -> "游客账户"
        }
        val index = userInfo.vipIndex
        // vipIndex must be a valid index into whichever array availableTime picks: the first when
        // availableTime is positive, the second otherwise.
        view.findViewById<TextView>(R.id.tv_mine_vip).text =
            if (userInfo.availableTime > 0) Constants.VipConfig.vip_vip_type_configs_1[index]
            else Constants.VipConfig.vip_vip_type_configs_2[index]
        view.findViewById<TextView>(R.id.tv_mine_expire).text = "到期时间:${userInfo.class_expire}"
    }

    private fun getUserInfo() {
        // Nothing is sent when compositeDisposable is null, that is, when there is no view.
        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)
                .userInfo()
                .compose(RxSchedulers.io_main())
                .compose(bindToLife())
                .subscribe({
                    // A response that is not a success leaves both the stored user and the screen
                    // as they were.
                    if (it.isSuccess) {
                        PrefersUtil.saveUserInfo(it.data)
                        refreshUserUI()
                    }
                }, {})
        )
    }

    private fun getBanner() {
        compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)
                .getBanner(1)
                .compose(RxSchedulers.io_main())
                .compose(bindToLife())
                .subscribe({
                    if (it.isSuccess) {
                        // Clearing first means repeated fetches replace the banners rather than
                        // adding duplicates.
                        bannerList.clear()
                        bannerList.addAll(it.data!!)
                        bannerAdapter.notifyDataSetChanged()
                    }
                }, {})
        )
    }
}

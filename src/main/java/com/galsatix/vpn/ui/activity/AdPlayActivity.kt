/*
 * Shows a rewarded video ad and reports its outcome to the rest of the app through LiveEventBus
 * under the LEventBus.AD_SUCCESS key. onCreate shows a loading state, builds the ad and its
 * listener in init, then either shows the ad at once or starts a load. The listener shows the ad
 * once loading ends, and on failure or close posts a Boolean and finishes the activity.
 * Subscribers receive false when loading or playback fails and true when the ad is closed.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.valvavio.jiasu.R
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.eventBus.LEventBus

class AdPlayActivity : BaseActivity() {

    companion object {
        /**
         * Starts the activity from the given Context with no extras, so all behaviour comes from
         * onCreate.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, AdPlayActivity::class.java))
        }
    }

    /**
     * Set only in init; reading it before init runs throws, which is why onCreate calls init
     * before checking isAdReady.
     */
    lateinit var mRewardVideoAd: ATRewardVideoAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_play)
        showLoading()
        init()
        if (mRewardVideoAd.isAdReady) {
            mRewardVideoAd.show(this)
        } else {
            // When the ad is not ready, display is left to onRewardedVideoAdLoaded, which fires
            // after this load.
            mRewardVideoAd.load()
        }
    }

    private fun init() {
        mRewardVideoAd = ATRewardVideoAd(this, "YOUR_REWARD_PLACEMENT_ID")
        //设置用户ID
        mRewardVideoAd.setUserData("test_userid_001", "")
        mRewardVideoAd.setAdListener(object : ATRewardVideoListener {
            override fun onRewardedVideoAdLoaded() {
                //视频加载成功
                Log.i("tag", "onRewardedVideoAdLoaded")
                // The loading indicator is hidden only here and in the load-failure callback.
                hideLoading()
                mRewardVideoAd.show(this@AdPlayActivity)
            }

            override fun onRewardedVideoAdFailed(errorCode: AdError) {
                //视频加载失败
                Log.i("tag", "onRewardedVideoAdFailed error:" + errorCode.printStackTrace())
                hideLoading()
                LiveEventBus.get().with(LEventBus.AD_SUCCESS, Boolean::class.java).post(false)
                finish()
            }

            override fun onRewardedVideoAdPlayStart(entity: ATAdInfo) {
                //视频播放开始时回调
                Log.i("tag", "onRewardedVideoAdPlayStart:\n$entity")
            }

            override fun onRewardedVideoAdPlayEnd(entity: ATAdInfo) {
                //视频播放结束时回调
            }

            override fun onRewardedVideoAdPlayFailed(errorCode: AdError, entity: ATAdInfo) {
                //视频播放失败时回调
                Log.i("tag", "onRewardedVideoAdPlayFailed error:" + errorCode.printStackTrace())
                LiveEventBus.get().with(LEventBus.AD_SUCCESS, Boolean::class.java).post(false)
                finish()
            }

            override fun onRewardedVideoAdClosed(entity: ATAdInfo) {
                //视频播放被关闭时回调
                LiveEventBus.get().with(LEventBus.AD_SUCCESS, Boolean::class.java).post(true)
                finish()
            }

            override fun onRewardedVideoAdPlayClicked(entity: ATAdInfo) {
                //点击时回调
                Log.i("tag", "onRewardedVideoAdPlayClicked:\n$entity")
            }

            override fun onReward(entity: ATAdInfo) {
                //给予奖励时的回调
                Log.e("tag", "onReward:\n$entity")
            }
        })
    }
}

// A stand-in for the AnyThink reward-video listener (com.anythink.rewardvideo.api), not the real SDK.
package com.anythink.rewardvideo.api

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError

interface ATRewardVideoListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdFailed(errorCode: AdError)
    fun onRewardedVideoAdPlayStart(entity: ATAdInfo)
    fun onRewardedVideoAdPlayEnd(entity: ATAdInfo)
    fun onRewardedVideoAdPlayFailed(errorCode: AdError, entity: ATAdInfo)
    fun onRewardedVideoAdClosed(entity: ATAdInfo)
    fun onRewardedVideoAdPlayClicked(entity: ATAdInfo)
    fun onReward(entity: ATAdInfo)
}

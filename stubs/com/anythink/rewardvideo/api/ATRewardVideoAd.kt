// A stand-in for the AnyThink reward-video ad (com.anythink.rewardvideo.api.ATRewardVideoAd), not the
// real SDK: no real ad. load() makes a placeholder ad ready and reports loaded on the main thread,
// or, with no network connected, reports the load failed. show(activity) shows the placeholder (a
// full-screen coloured dialog reading "AD") and reports play start; after PLAY_MILLIS of "play" it
// reports play end and the reward, closes the placeholder and reports closed. Every report is posted
// on the main thread, so a test drives an ad to its reward by idling the main looper for PLAY_MILLIS.
// A tap on the placeholder reports a click.
package com.anythink.rewardvideo.api

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError

class ATRewardVideoAd(private val context: Context, private val placementId: String) {

    companion object {
        const val PLAY_MILLIS = 3000L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: ATRewardVideoListener? = null
    private var ready = false

    val isAdReady: Boolean
        get() = ready

    /** The real SDK passes these on to a server-side reward check, which the stand-in does not have. */
    fun setUserData(userId: String, customData: String) {
    }

    fun setAdListener(listener: ATRewardVideoListener) {
        this.listener = listener
    }

    fun load() {
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        mainHandler.post {
            if (network?.isConnected != true) {
                listener?.onRewardedVideoAdFailed(AdError("2001", "no network"))
                return@post
            }
            ready = true
            listener?.onRewardedVideoAdLoaded()
        }
    }

    fun show(activity: Activity) {
        val info = ATAdInfo(placementId)
        if (!ready) {
            mainHandler.post { listener?.onRewardedVideoAdPlayFailed(AdError("4001", "no ad is ready; call load() first"), info) }
            return
        }
        ready = false
        val placeholder = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        placeholder.setContentView(TextView(activity).apply {
            text = "AD"
            textSize = 48f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0x1E, 0x63, 0xC8))
            setOnClickListener { listener?.onRewardedVideoAdPlayClicked(info) }
        })
        placeholder.setCancelable(false)
        placeholder.show()
        mainHandler.post { listener?.onRewardedVideoAdPlayStart(info) }
        mainHandler.postDelayed({
            listener?.onRewardedVideoAdPlayEnd(info)
            listener?.onReward(info)
            if (placeholder.isShowing) placeholder.dismiss()
            listener?.onRewardedVideoAdClosed(info)
        }, PLAY_MILLIS)
    }
}

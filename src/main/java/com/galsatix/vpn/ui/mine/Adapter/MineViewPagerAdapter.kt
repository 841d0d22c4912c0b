/*
 * Feeds banner images to a looping ViewPager, mapping each pager position onto dataList and
 * reporting taps on a banner through an optional callback.
 */
package com.galsatix.vpn.ui.mine.Adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.jalderio.svpn.utils.loadImage
import com.galsatix.vpn.bean.BannerMo

class MineViewPagerAdapter(
    private val context: Context,
    private val dataList: ArrayList<BannerMo>,
    private val viewPager: ViewPager
) : AbsLoopPagerAdapter(viewPager) {

    override fun getRealCount(): Int {
        return dataList.size
    }

    override fun getView(container: ViewGroup?, position: Int): View {
        val imageView = ImageView(context)
        // Positions past the end of the list wrap around, so with 3 banners position 7 shows
        // dataList[1].
        val realPosition = position % realCount
        imageView.loadImage(dataList[realPosition].banner)
        imageView.setOnClickListener {
            // Taps do nothing until setCallBack has been called.
            mCallback?.let {
                it.OnClick(dataList[realPosition])
            }
        }
        return imageView
    }

    private var mCallback: CallBack? = null

    fun setCallBack(callBack: CallBack) {
        mCallback = callBack
    }

    interface CallBack {
        fun OnClick(bannerMo: BannerMo)
    }
}

package com.galsatix.vpn.ui.mine.util

import android.view.View
import androidx.viewpager.widget.ViewPager

class ViewPagerTransformer : ViewPager.PageTransformer {

    private val MIN_SCALE = 0.85f
    private val MIN_ALPHA = 0.5f

    /**
     * Pages within one width of centre shrink to MIN_SCALE and fade to MIN_ALPHA. For example,
     * position 0.1 gives scale 0.9 and alpha 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67.
     */
    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        val pageHeight = view.height
        if (position < -1) { // [-Infinity,-1)
            // 这个范围应该是页面完全看不见 是屏幕左边
            // This page is way off-screen to the left.
            view.alpha = 0f;
        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            // 缩放比例系数
            val scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // 用来调整x y的偏移 让page居中
            val vertMargin = pageHeight * (1 - scaleFactor) / 2;
            val horzMargin = pageWidth * (1 - scaleFactor) / 2;
            // Pages left of centre move right and pages right of centre move left, so shrunk pages
            // keep close to the current one.
            if (position < 0) {
                view.translationX = horzMargin - vertMargin / 2;
            } else {
                view.translationX = -horzMargin + vertMargin / 2;
            }
            // Scale the page down (between MIN_SCALE and 1)
            // 确定缩放后的大小
            view.scaleX = scaleFactor;
            view.scaleY = scaleFactor;
            // Fade the page relative to its size.
            // 透明度
            view.alpha = (MIN_ALPHA +
                    (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            // 不可见了
            view.alpha = 0f;
        }
    }

}

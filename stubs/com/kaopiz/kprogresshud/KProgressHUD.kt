// A small replacement for KProgressHUD (com.kaopiz.kprogresshud), not the real library: a dialog
// holding a spinning ProgressBar on a dark rounded panel, its views built in code.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ProgressBar

class KProgressHUD private constructor(private val context: Context) {

    enum class Style {
        SPIN_INDETERMINATE
    }

    companion object {
        @JvmStatic
        fun create(context: Context): KProgressHUD = KProgressHUD(context)
    }

    private var cancellable = false
    private var animationSpeed = 1
    private var dimAmount = 0f
    private var dialog: Dialog? = null

    /** SPIN_INDETERMINATE, an endless spinner, is the only style. */
    fun setStyle(style: Style): KProgressHUD {
        return this
    }

    fun setCancellable(cancellable: Boolean): KProgressHUD {
        this.cancellable = cancellable
        return this
    }

    /** The spinner is also turned once every 1000 / scale ms, so a higher scale spins faster. */
    fun setAnimationSpeed(scale: Int): KProgressHUD {
        animationSpeed = scale
        return this
    }

    fun setDimAmount(dimAmount: Float): KProgressHUD {
        this.dimAmount = dimAmount
        return this
    }

    fun show(): KProgressHUD {
        if (dialog?.isShowing == true) return this
        val density = context.resources.displayMetrics.density
        val spinner = ProgressBar(context).apply { isIndeterminate = true }
        val size = (64 * density).toInt()
        val padding = (16 * density).toInt()
        val panel = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(204, 0, 0, 0))
                cornerRadius = 10 * density
            }
            setPadding(padding, padding, padding, padding)
            addView(spinner, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        }
        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(panel, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            setCancelable(cancellable)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setDimAmount(dimAmount)
            show()
        }
        spinner.startAnimation(RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 1000L / animationSpeed.coerceAtLeast(1)
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        })
        return this
    }

    fun dismiss() {
        dialog?.let { if (it.isShowing) it.dismiss() }
        dialog = null
    }
}

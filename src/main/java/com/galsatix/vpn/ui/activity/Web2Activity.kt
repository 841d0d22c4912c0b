/*
 * Shows a web page under a title bar: start passes a title and URL to the activity, onCreate sets
 * the layout and makes the back arrow finish it, and initView reads those extras, configures the
 * WebView and loads the URL. onDestroy tears the WebView down, then clears a static callback field
 * by reflection.
 */
package com.galsatix.vpn.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.LogUtils
import com.valvavio.jiasu.R
import com.galsatix.vpn.base.BaseActivity

/**
 * 通用的Web加载界面
 */
class Web2Activity: BaseActivity() {

    companion object {
        fun start(context: Context, title: String, url: String) {
            // An empty URL returns without launching anything, but an empty title is still passed
            // on.
            if (TextUtils.isEmpty(url)) {
                return
            }
            val intent = Intent(context, Web2Activity::class.java)
            // These keys must match the ones initView reads back.
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        findViewById<ImageView>(R.id.tv_toolbar_return).setOnClickListener {
            finish()
        }
        initView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initView() {
        val url = intent.getStringExtra("url")
        val title = intent.getStringExtra("title")
        findViewById<WebView>(R.id.webview).settings.setJavaScriptEnabled(true)
        findViewById<TextView>(R.id.iv_toolbar_title).setText(title)
        // Wide viewport with overview mode zooms a page laid out wider than the screen out to fit
        // it, and single column reflows text to the view width.
        findViewById<WebView>(R.id.webview).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        findViewById<WebView>(R.id.webview).settings.useWideViewPort = true  //设置此属性，可任意比例缩放
        findViewById<WebView>(R.id.webview).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webview).settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webview).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.webview).loadUrl(url)
    }

    /**
     * On back key-down, steps back through the WebView history while any remains and consumes the
     * event; otherwise it returns false so the key is handled normally.
     */
    private val OnKeyEvent: View.OnKeyListener = View.OnKeyListener { view, keyCode, event ->
        val webView = view as WebView
        if (event.action == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode && webView.canGoBack()) {
            webView.goBack()
            true
        } else false
    }

    override fun onDestroy() {
        // Loading stops and a blank page replaces the content before destroy, which comes last
        // because a destroyed WebView must not be called again; all of this runs before
        // super.onDestroy.
        if (findViewById<WebView>(R.id.webview) != null) {
            findViewById<WebView>(R.id.webview).stopLoading()
            findViewById<WebView>(R.id.webview).settings.setJavaScriptEnabled(false)
            findViewById<WebView>(R.id.webview).removeAllViews()
            findViewById<WebView>(R.id.webview).loadUrl("about:blank")
            findViewById<WebView>(R.id.webview).destroy()
            releaseAllWebViewCallback()
        }
        super.onDestroy()
    }

    @SuppressLint("PrivateApi")
    fun releaseAllWebViewCallback() {
        // The three caught reflection failures, such as the class not existing on the running
        // platform, are only logged.
        try {
            var sConfigCallback =
                Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
            if (sConfigCallback != null) {
                sConfigCallback.setAccessible(true);
                sConfigCallback.set(null, null);
            }
        } catch (e: NoSuchFieldException) {
            LogUtils.e("ActivityWebView.class::$e");
        } catch (e: ClassNotFoundException) {
            LogUtils.e("ActivityWebView.class::$e");
        } catch (e: IllegalAccessException) {
            LogUtils.e("ActivityWebView.class::$e");
        }
    }

}

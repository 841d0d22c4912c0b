package com.galsatix.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.repository.AppRepository
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.util.Utils
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.valvavio.jiasu.http.ApiManager
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import okhttp3.MultipartBody
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubApiServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Base of the app's tests: one stub API server on a free port for the whole run, reached through
 * the saved base_url_list setting, and the activities a test starts, closed after it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: StubApiServer by lazy { StubApiServer.start(0) }
    }

    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun pointAppAtServer() {
        // utilcode keeps the first test's app, whose prefs AddCookiesInterceptor would read
        com.blankj.utilcode.util.Utils.init(RuntimeEnvironment.getApplication())
        PrefersUtil.saveList(PrefersUtil.BASE_URL_LIST, arrayListOf(server.baseUrl()))
        ApiManager.getInstance().init(RuntimeEnvironment.getApplication(), server.baseUrl())
        // the line an earlier test picked must not count as this test's pick
        LineRepository::class.java.getDeclaredField("curProfile").apply { isAccessible = true }.set(LineRepository, null)
    }

    @After
    fun closeActivities() {
        controllers.reversed().forEach { it.pause().stop().destroy() }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val controller = if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)
        controllers.add(controller)
        return controller.setup().get()
    }

    /** Runs the main looper until [done] holds; answers from the server come on other threads. */
    fun waitUntil(millis: Long = 10000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("condition not met in ${millis}ms")
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A server on a free loopback port whose every path [handler] answers; stop(0) it when done. */
    fun loopbackServer(handler: HttpHandler): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { createContext("/", handler); start() }

    fun HttpServer.url() = "http://127.0.0.1:${address.port}/"

    /** Runs [block] with the app's URL list set to [urls], then points the app back at the stub server. */
    fun <T> withUrls(vararg urls: String, block: () -> T): T = try {
        AppRepository.updateUrlList(arrayListOf(*urls), arrayListOf(), arrayListOf())
        block()
    } finally {
        AppRepository.updateUrlList(arrayListOf(server.baseUrl()), arrayListOf(), arrayListOf())
    }

    /** Signs this device in as its tourist account, as MainActivity does at the first start. */
    fun signIn(): UserInfoMo {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("device", Utils.getUniqueId(RuntimeEnvironment.getApplication())).build()
        ApiManager.getInstance().getService(UserApiService::class.java).deviceLogin(body).blockingFirst()
        val user = ApiManager2.getInstance().getService(UserApiService::class.java).userInfo().blockingFirst().data!!
        PrefersUtil.saveUserInfo(user)
        return user
    }
}

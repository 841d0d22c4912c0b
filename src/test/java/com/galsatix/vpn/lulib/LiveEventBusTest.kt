/*
 * Checks three behaviours of LiveEventBus: an observer gets only values posted after it
 * subscribed, a post from a worker thread arrives on the main thread, and an ACTION_LEB_IPC
 * broadcast is reposted under its key. Every observer is bound to one lazily launched
 * ComponentActivity, and the main looper is idled so queued deliveries run before asserting.
 */
package com.galsatix.vpn.lulib

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.Observer
import com.galsatix.vpn.AppTest
import com.lu.lulib.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LiveEventBusTest : AppTest() {
    /**
     * Launched on first use and shared by every observer in a test, so they stay active together.
     */
    private val owner by lazy { launch(ComponentActivity::class.java) }

    /**
     * Subscribes, then returns the list the observer keeps appending to.
     */
    private fun <T> heard(key: String, type: Class<T>): MutableList<T> {
        val values = ArrayList<T>()
        LiveEventBus.get().with(key, type).observe(owner, Observer { values.add(it) })
        return values
    }

    @Test
    fun observerHearsOnlyValuesPostedAfterItSubscribed() {
        LiveEventBus.get().with("leb_sticky", String::class.java).post("before")
        val first = heard("leb_sticky", String::class.java)
        // before is not replayed to an observer that subscribes later.
        assertEquals(emptyList<String>(), first)
        // with(key) and with(key, type) are the same channel
        LiveEventBus.get().with("leb_sticky").post("one")
        val second = heard("leb_sticky", String::class.java)
        LiveEventBus.get().with("leb_sticky", String::class.java).post("two")
        // first heard both posts; second subscribed after one, so it only got two.
        assertEquals(listOf("one", "two"), first)
        assertEquals(listOf("two"), second)
    }

    @Test
    fun postFromAnotherThreadReachesObserverOnMainThread() {
        val heard = ArrayList<Pair<Int, Boolean>>()
        LiveEventBus.get().with("leb_thread", Int::class.javaObjectType)
            .observe(owner, Observer { heard.add(it to (Looper.myLooper() == Looper.getMainLooper())) })
        // join makes sure the post has happened before the main looper is idled.
        Thread { LiveEventBus.get().with("leb_thread", Int::class.javaObjectType).post(7) }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(7 to true), heard)
    }

    @Test
    fun ipcBroadcastIsRepostedUnderItsKey() {
        val values = heard("leb_ipc", Any::class.java)
        val app = RuntimeEnvironment.getApplication()
        fun send(intent: Intent) {
            // setPackage limits the broadcast to the app itself.
            app.sendBroadcast(intent.setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(Intent("intent.action.ACTION_LEB_IPC").putExtra("key", "leb_ipc").putExtra("value", 42))
        // a broadcast without a value is dropped
        send(Intent("intent.action.ACTION_LEB_IPC").putExtra("key", "leb_ipc"))
        // Only the broadcast that carries a value reaches the observer.
        assertEquals(listOf<Any>(42), values)
    }
}

/*
 * Keeps the base server URLs in memory, backed by preferences. getUrlList fills the shared list
 * lazily, first from the saved copy and then from the built-in default. updateUrlList rebuilds the
 * list in place and saves it again. In debug builds both methods skip this and the test list is
 * used unchanged.
 */
package com.galsatix.vpn.repository

import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.valvavio.jiasu.util.PrefersUtil

object AppRepository {


    val TAG = "AppRepository"

    private val defaultUrlList = arrayListOf("http://www.vpn-host.example/")
    private val testUrlList = arrayListOf("http://www.vpn-host.example/")
    /**
     * getUrlList returns this list directly, so a caller holding it sees every later clear and
     * refill.
     */
    private val urlList = ArrayList<String>()

    fun getUrlList(): ArrayList<String> {
        if (AppUtils.isAppDebug())
            return testUrlList
        if (urlList.size == 0) {
            PrefersUtil.getList("base_url_list")?.apply { urlList.addAll(this) }
        }
        if (urlList.size == 0) {
            urlList.addAll(defaultUrlList)
        }
        return urlList
    }

    /**
     * The final order is leftList, then the server URLs not already present and not in failedList,
     * then failedList last. Example: leftList=[a], serverList=[a,b,c], failedList=[c] gives [a,b,c].
     */
    fun updateUrlList(leftList: ArrayList<String>, serverList: ArrayList<String>, failedList: ArrayList<String>) {
        if (AppUtils.isAppDebug())
            return
        urlList.run {
            clear()
            addAll(leftList)
            serverList.forEach {
                // A server URL already in leftList, or added earlier in this loop, is skipped, so
                // each server URL is added at most once. Repeats inside leftList or failedList are
                // kept.
                if (failedList.contains(it) || contains(it)) {
                } else {
                    add(it)
                }

            }
            addAll(failedList)
            PrefersUtil.saveList(PrefersUtil.BASE_URL_LIST, urlList)
        }

        Log.d(TAG, "updateUrlList->left:${leftList}")
        Log.d(TAG, "updateUrlList->server:${serverList}")
        Log.d(TAG, "updateUrlList->failed:${failedList}")
        Log.d(TAG, "updateUrlList->final:${urlList}")
    }

    /**
     * A stored 0 means first start: setFirstStartApp(true) writes 0 and false writes 1.
     */
    fun isFirstStartApp() = PrefersUtil.getInt("isFirst", 0) == 0

    fun setFirstStartApp(value: Boolean) {
        PrefersUtil.save("isFirst", if (value) 0 else 1)
    }
}

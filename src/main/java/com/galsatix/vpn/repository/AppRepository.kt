package com.galsatix.vpn.repository

import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.valvavio.jiasu.util.PrefersUtil

object AppRepository {


    val TAG = "AppRepository"

    private val defaultUrlList = arrayListOf("http://www.vpn-host.example/")
    private val testUrlList = arrayListOf("http://www.vpn-host.example/")
    private val urlList = ArrayList<String>()

    fun getUrlList(): ArrayList<String> {
        // Debug builds always get testUrlList and skip both the saved list and the cached list.
        if (AppUtils.isAppDebug())
            return testUrlList
        // The saved list is loaded only while the cache is empty, so later saves reach callers
        // through urlList, not through another read.
        if (urlList.size == 0) {
            PrefersUtil.getList("base_url_list")?.apply { urlList.addAll(this) }
        }
        if (urlList.size == 0) {
            urlList.addAll(defaultUrlList)
        }
        return urlList
    }

    /**
     * The final order is list1, then the server URLs not already present and not in list3, then
     * list3 last. Example: list1=[a], list2=[a,b,c], list3=[c] gives [a,b,c].
     */
    fun updateUrlList(list1: ArrayList<String>, list2: ArrayList<String>, list3: ArrayList<String>) {
        if (AppUtils.isAppDebug())
            return
        urlList.run {
            clear()
            addAll(list1)
            list2.forEach {
                if (list3.contains(it) || contains(it)) {
                } else {
                    add(it)
                }

            }
            addAll(list3)
            // The merged list is saved, so the next cold start restores this order.
            PrefersUtil.saveList("base_url_list", urlList)
        }

        Log.d(TAG, "updateUrlList->left:${list1}")
        Log.d(TAG, "updateUrlList->server:${list2}")
        Log.d(TAG, "updateUrlList->failed:${list3}")
        Log.d(TAG, "updateUrlList->final:${urlList}")
    }

    fun isFirstStartApp() = PrefersUtil.getInt("isFirst", 0) == 0

    fun setFirstStartApp(value: Boolean) {
        PrefersUtil.save("isFirst", if (value) 0 else 1)
    }
}

/*
 * Lists CrashMo entries in a RecyclerView, loading them from UserApiService.getCrash(1) on every
 * onResume and showing tv_crash_no when the result is empty. mList is the list handed to
 * CrashAdapter, so it is refilled in place and the adapter is then notified. Tapping an item marks
 * it selected and opens ShopActivity.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.galsatix.vpn.adapter.CrashAdapter
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.bean.CrashMo

class CrashActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, CrashActivity::class.java))
        }
    }

    /**
     * Created in initUI, and setClickListener dereferences it with !!, so initUI has to run first,
     * as it does in onCreate.
     */
    var crashAdapter: CrashAdapter? = null
    /**
     * Handed to CrashAdapter in initUI, and getCrash changes its contents in place.
     */
    val mList = ArrayList<CrashMo>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crash)
        initUI()
        setClickListener()
    }

    fun setClickListener() {
        findViewById<ImageView>(R.id.tv_toolbar_return).setOnClickListener {
            finish()
        }
        crashAdapter!!.setOnItemClickListener(
                object : OnRecyclerItemClickListener3 {
                    override fun onClick(position: Int, price: String, status: Int) {
                        // The adapter is told to redraw every row after the selected position
                        // changes.
                        crashAdapter!!.selectPosition(position)
                        crashAdapter!!.notifyDataSetChanged()
                        ShopActivity.start(this@CrashActivity)
                    }

                }
        )
    }

    fun initUI() {
        crashAdapter = CrashAdapter(this, mList)
        findViewById<RecyclerView>(R.id.crash_recycle).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.crash_recycle).adapter = crashAdapter
    }

    override fun onResume() {
        // Forces portrait unless landscape was already requested, and does so before
        // super.onResume.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onResume()
        // Fetching on every resume reloads the list whenever the user comes back, for example from
        // ShopActivity.
        getCrash()
    }


    private fun getCrash() {
        compositeDisposable?.add(
                ApiManager2.getInstance().getService(UserApiService::class.java)
                        ?.getCrash(1)
                        ?.compose(RxSchedulers.io_main())
                        ?.compose(bindToLife())
                        ?.subscribe({
                            if (it.isSuccess) {
                                // Clearing and then adding all replaces the old entries in the
                                // same list object.
                                mList.clear()
                                mList.addAll(it.data!!)
                                crashAdapter!!.notifyDataSetChanged()
                                // An empty result shows tv_crash_no, and a single entry or more
                                // hides it.
                                if (mList.size > 0) {
                                    findViewById<TextView>(R.id.tv_crash_no).visibility = View.GONE
                                } else {
                                    findViewById<TextView>(R.id.tv_crash_no).visibility = View.VISIBLE
                                }
                            } else {
                                // Failures leave the previous list on screen and are only logged
                                // under tagUser.
                                Log.e("tagUser", it.toString())
                            }
                        }, {
                            Log.e("tagUser", it.toString())
                        })!!
        )
    }
}

/*
 * Shows a list of orders fetched from a remote service in a vertical RecyclerView, with a back
 * arrow that closes the screen. onCreate creates an empty list and hands that same list object to
 * the adapter before starting the request. On success, getOrder adds the returned rows to that
 * list and tells the adapter to redraw. A failed or unsuccessful response is only logged.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.galsatix.vpn.adapter.OrderRecordAdapter
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.bean.BaseMo
import com.galsatix.vpn.bean.OrderMo

class OrderRecordActivity  : BaseActivity() {
    var mList: ArrayList<OrderMo>? = null
    var orderRecordAdapter: OrderRecordAdapter? = null
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, OrderRecordActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        findViewById<ImageView>(R.id.tv_toolbar_return).setOnClickListener(View.OnClickListener {
            finish()
        })


        mList = ArrayList()

        // The adapter holds this same list object rather than a copy, so adding to mList later is
        // how rows reach the screen. The let always runs here because mList was set on the line
        // above.
        orderRecordAdapter = mList?.let { OrderRecordAdapter(this,it) }
        findViewById<RecyclerView>(R.id.order_recycle).layoutManager= LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.order_recycle).adapter= orderRecordAdapter
        // The request starts only after the adapter is set, because the success branch calls
        // orderRecordAdapter!!.
        getOrder()
    }

    override fun onResume() {
        // Only an explicit landscape request is kept. Any other value, including unspecified, is
        // replaced with portrait before super.onResume runs.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT //强制为竖屏
        }
        super.onResume()
    }

    private fun getOrder(){
        // The subscription is added to compositeDisposable from BaseActivity, so it is tracked
        // with the activity's other subscriptions.
        compositeDisposable?.add(ApiManager2.getInstance().getService(UserApiService::class.java)?.payOrder()
            ?.compose(RxSchedulers.io_main())
            ?.compose(this.bindToLife())
            ?.subscribe({ mo: BaseMo<ArrayList<OrderMo>> ->
                if (mo.isSuccess) {
                    // Rows are appended, never replacing earlier ones. data must be non-null when
                    // isSuccess holds.
                    mList!!.addAll(mo.data!!)
                    orderRecordAdapter!!.notifyDataSetChanged()
                } else {
                    // An unsuccessful response leaves the list and screen unchanged and shows
                    // nothing to the user.
                    Log.e("tagUser", mo.toString())
                }
            }) { e: Throwable -> Log.e("tagUser", e.toString()) }!!)
    }
}

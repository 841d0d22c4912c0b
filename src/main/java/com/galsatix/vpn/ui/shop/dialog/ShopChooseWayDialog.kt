/*
 * Shows a dialog that lists payment channels fetched from the server, hands non-Google channels to
 * the caller's callback and runs a Google Play in-app purchase for pay_type 3. A Google purchase
 * runs through these steps in order: startConnectionGoogle, getLTOrderID (the server issues an
 * order), recharge (looks up the product and launches the billing flow),
 * mPurchasesUpdatedListener, uploadToServer (server verification) and consume, which posts
 * PAY_SUCCESS and dismisses the dialog. An ITEM_ALREADY_OWNED result takes a different path:
 * showResponseError calls queryHistory, which settles earlier purchases through uploadToServer2 or
 * consume2, and those then call recharge again. getLTOrderID sets the shared fields sku, mOrderID,
 * mUserID and uploadUrl, and the purchase and upload steps read them afterwards.
 */
package com.galsatix.vpn.ui.shop.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.AdapterView
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.ApiManager3
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import com.valvavio.jiasu.util.immersion.SaveCookiesInterceptor
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.bean.GooglePayMo
import com.galsatix.vpn.bean.PayChannelMo
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.shop.adapter.PayChannelAdapter
import com.galsatix.vpn.ui.shop.fragment.ShopFragment
import com.galsatix.vpn.ui.util.CallBack
import com.galsatix.vpn.ui.util.Utils

import java.io.IOException

import kotlinx.android.synthetic.main.dialog_shop_choose_way.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Response

/**
 * shopFragment supplies the loading indicator, the disposable container and the lifecycle binding
 * for requests; activity is required by launchBillingFlow; shop_id is sent when an order is
 * requested; callBack is used only for channels that are not Google Play.
 */
class ShopChooseWayDialog(context: Context, val shopFragment: ShopFragment, val activity: Activity, val shop_id: Int, val callBack:CallBack) :
        Dialog(context,R.style.dialog) {
    /**
     * The adapter gets this same list instance, so the list is changed in place with clear and
     * addAll and then notifyDataSetChanged is called; assigning a new list would leave the adapter
     * showing the old one.
     */
    private var channelList: ArrayList<PayChannelMo> = arrayListOf()
    lateinit var payChannelAdapter: PayChannelAdapter
    /**
     * Set in onChannelClick before startConnectionGoogle reads its pay_server, so it must be
     * assigned before any Google purchase starts.
     */
    lateinit var curPayChannelMo:PayChannelMo
    companion object {
        /**
         * Construction and show happen together; show() triggers onCreate, which builds the view
         * and starts the channel request.
         */
        fun start(
            context: Context, shopFragment: ShopFragment, activity: Activity, shop_id: Int, callBack:CallBack
        ): ShopChooseWayDialog {
            val dialog = ShopChooseWayDialog(context, shopFragment, activity, shop_id,callBack)
            dialog.show()
            return dialog
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_shop_choose_way)

        // initView must run first because it creates payChannelAdapter, which the channel-list
        // callback and the final notifyDataSetChanged both use; initBillingClient must run before
        // any click, since startConnectionGoogle dereferences mBillingClient with !!.
        initView()
        getChannelList()
        initBillingClient()
        payChannelAdapter.notifyDataSetChanged()
    }
    fun initView(){
        payChannelAdapter = PayChannelAdapter(context,channelList)
        lv_channels.adapter = payChannelAdapter
        // position can index channelList directly because the adapter displays that same list.
        lv_channels.onItemClickListener = AdapterView.OnItemClickListener { _, _, position,_ ->
            onChannelClick(channelList[position])
            payChannelAdapter.selectPosition(position)
        }
        iv_dialog_close.setOnClickListener {
            release()
            dismiss()
        }
    }

    fun getChannelList(){
        shopFragment.showLoading()
        // The request is added to the fragment's composite disposable and bound to its lifecycle,
        // so it ends with the fragment; if compositeDisposable is null, the safe call skips the
        // whole argument, including the request.
        shopFragment.compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)
                ?.getChannelList(1,Utils.getAppVersionCode())
                ?.compose(RxSchedulers.io_main())
                ?.compose(shopFragment.bindToLife())
                ?.subscribe({ it ->
                    Log.e("tags",it.toString())
                    // On success the list contents are replaced by the server data; both branches
                    // hide the loading indicator.
                    if (it.isSuccess) {
                        channelList.clear()
                        channelList.addAll(it.data!!)
                        payChannelAdapter.notifyDataSetChanged()
                        shopFragment.hideLoading()
                    } else {
                        shopFragment.hideLoading()
                    }
                }, {
                    shopFragment.hideLoading()
                    // The error path hides loading and then writes an empty value for the "cookie"
                    // key through SaveCookiesInterceptor.
                    SaveCookiesInterceptor(context).saveCookie("cookie", "cookie","")
                })!!)
    }

    fun onChannelClick(payChannelMo:PayChannelMo){
        curPayChannelMo = payChannelMo
        // Only pay_type 3 starts Google Play billing; any other value, for example 1, goes to
        // callBack.OnClick.
        if (payChannelMo.pay_type == 3){
            startConnectionGoogle()
        } else {
            callBack.OnClick()
        }
    }
    ////////////////Google支付///////////////////////////////////////////////////////////////

    private var mBillingClient: BillingClient? = null
    //    Google 商品 ID
    private var sku: String? = null
    /**
     * Server trade number from getLTOrderID; recharge passes it as the profile id of the billing
     * flow, which ties the Google purchase to the server order.
     */
    private var mOrderID = ""
    /**
     * Starts as the locally stored user id and is replaced by the server's userid once an order is
     * issued.
     */
    private var mUserID: String? = null
    private var googlePayMo: GooglePayMo? = null
    /**
     * notify_url from the order response; both upload methods post to it.
     */
    private var uploadUrl:String? = null
    private var mPayTest = 0
    /**
     * "1" is set on ITEM_ALREADY_OWNED and "2" after a successful purchase callback;
     * uploadToServer2 starts a new purchase only when the value is "1".
     */
    private var mConsume = "0" //消耗状态：1 为重复购买未消耗，2 为购买成功
    fun initBillingClient(){
        // The client reports every purchase result to mPurchasesUpdatedListener;
        // enablePendingPurchases is set on the builder before build().
        mBillingClient = BillingClient.newBuilder(context).setListener(mPurchasesUpdatedListener)
            .enablePendingPurchases().build()
        mUserID = PrefersUtil.getUserInfo().id.toString()

    }

    fun startConnectionGoogle(){

        // When the client is not connected, the order request waits for a successful setup; a
        // failed setup shows a toast. A connected client goes straight to the order request.
        if (!mBillingClient!!.isReady) {
            mBillingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        getLTOrderID(shop_id,curPayChannelMo.pay_server)
                    } else {
                        showResponseError(billingResult.responseCode)
                    }
                }

                // A disconnect is not handled here; isReady then turns false, so the next Google
                // click reconnects.
                override fun onBillingServiceDisconnected() {

                }
            })
        } else {
            getLTOrderID(shop_id,curPayChannelMo.pay_server)
        }


    }

    //    监听购买回调
    private val mPurchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, list ->
            if (list != null && list.size > 0) {
                // The outer check sends a null or empty list to showResponseError whatever the
                // code, so a cancel with no purchases shows the cancel toast; a non-empty list
                // with a code other than OK does nothing.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (purchase in list) {
                        mConsume ="2"
                        Log.e("GooglePay","购买回调,成功,orderId:${purchase.orderId}")
                        // Every purchase in the list is uploaded under the current sku, which
                        // comes from the latest server order.
                        uploadToServer(purchase.purchaseToken, sku!!)
                        Log.e(
                            "purchase",
                            "orderId:" + purchase.orderId +
                                    "-productId" + sku +
                                    "-packageName:" + purchase.packageName +
                                    "-purchaseTime：" + purchase.purchaseTime +
                                    "-purchaseState:" + purchase.purchaseState +
                                    "-purchaseToken:" + purchase.purchaseToken +
                                    "-signature:" + purchase.signature
                        )

                    }
                }
            } else {
                showResponseError(billingResult.responseCode)
            }
        }

    //    根据返回码提示错误
    fun showResponseError(result: Int) {
        // Codes not listed in the when, OK among them, leave msg empty, and a toast with no text
        // is still shown.
        var msg = ""
        when (result) {
            BillingClient.BillingResponseCode.ERROR -> msg = "错误"
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> msg = "服务连接超时"
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> msg = "不支持"
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> msg = "服务未连接"
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> msg = "服务不可用"
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> msg = "购买不可用"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> msg = "商品不存在"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> msg = "提供给 API 的无效参数"
            // An owned but unconsumed item blocks buying it again, so queryHistory settles the
            // existing purchase before another attempt.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->{ //重复购买--未消耗
                mConsume ="1"
                msg = "未消耗掉"
                queryHistory()
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> msg = "不可购买"
            BillingClient.BillingResponseCode.USER_CANCELED -> msg = "取消"
            else -> {
            }
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }


    //    商品购买 server 端获取订单号，client 端购买商品
    private fun recharge() {
        // Does nothing if the client is not connected; callers such as getLTOrderID and consume2
        // rely on an earlier connection.
        if (mBillingClient!!.isReady) {
            //            server 端获取订单号，client 端购买商品
            val skuDetailParamsBuilder = SkuDetailsParams.newBuilder()
            val skuList: MutableList<String?> = ArrayList()
            skuList.add(sku)
            skuDetailParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            // Queries details for the single sku; only the entry whose sku matches launches the
            // flow, and the result comes back through mPurchasesUpdatedListener, not this
            // callback.
            mBillingClient!!.querySkuDetailsAsync(
                skuDetailParamsBuilder.build()
            ) { billingResult, list ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    if (list.size > 0) {
                        for (skuDetails in list) {
                            if (sku == skuDetails.sku) {
                                val billingFlowParams =
                                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                                        .setObfuscatedAccountId(mUserID!!)
                                        .setObfuscatedProfileId(mOrderID).build()
                                mBillingClient!!.launchBillingFlow(activity, billingFlowParams)

                            }
                        }
                    } else {
                        Toast.makeText(context, "商品列表为空", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    showResponseError(billingResult.responseCode)
                }
            }
        }
    }
    //    消耗商品
    private fun consume(purchaseToken: String) {
        if (mBillingClient!!.isReady) {
            val consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
            Log.e("GooglePay","消耗商品")
            // The consume result is ignored; the success event is posted and the dialog closed
            // right after the request, without waiting for Google's reply.
            mBillingClient!!.consumeAsync(consumeParams) { billingResult, s -> }
            LiveEventBus.get().with(LEventBus.PAY_SUCCESS, Boolean::class.java).post(true)
dismiss()
        } else {
            // Not connected: it connects first and then runs the same steps; if setup fails, no
            // event is posted and the dialog stays open.
            mBillingClient!!.startConnection(object :
                BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val consumeParams =
                            ConsumeParams.newBuilder().setPurchaseToken(purchaseToken)
                                .build()
                        mBillingClient!!.consumeAsync(consumeParams) { billingResult, s -> }
                        LiveEventBus.get().with(LEventBus.PAY_SUCCESS, Boolean::class.java).post(true)
                        dismiss()
                    }
                }

                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    //    消耗商品
    private fun consume2(purchaseToken: String) {
        // Consumes a leftover purchase and then calls recharge, so the current sku is offered
        // again.
        if (mBillingClient!!.isReady) {
            val consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
            mBillingClient!!.consumeAsync(consumeParams) { billingResult, s -> }
        recharge()
        } else {
            mBillingClient!!.startConnection(object :
                BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val consumeParams =
                            ConsumeParams.newBuilder().setPurchaseToken(purchaseToken)
                                .build()
                        mBillingClient!!.consumeAsync(consumeParams) { billingResult, s -> }
                    }
                }

                override fun onBillingServiceDisconnected() {}
            })
            recharge()
        }
    }


    //    查询商品购买信息
    private fun queryHistory() {
        // queryPurchases answers at once from the purchases Google Play has cached for this user;
        // unacknowledged ones are reported to the server with status 1, and acknowledged ones are
        // consumed through consume2.
        val purchasesResult = mBillingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
        for (index in 0 until purchasesResult.purchasesList!!.size) {
            if (!purchasesResult.purchasesList!![index].isAcknowledged) {
                uploadToServer2(purchasesResult.purchasesList!![index].purchaseToken,purchasesResult.purchasesList!![index].orderId,1)
            } else {
                consume2(purchasesResult.purchasesList!![index].purchaseToken)
            }
        }
    }

    //    断开 Google 支付连接
    fun release() {
        // The connection is ended only when it is open.
        if (mBillingClient!!.isReady) {
            mBillingClient!!.endConnection()
        }
    }

    //    client 请求服务器订单号
    private fun getLTOrderID(shop_id:Int,pay_server:String) {
        // Multipart form with fields shop and pay_server. The string templates below turn a null
        // field into the text "null", so a missing tradeno gives mOrderID "null".
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("shop", shop_id.toString())
            .addFormDataPart("pay_server",pay_server)
            .build()
        shopFragment.compositeDisposable?.add(
            ApiManager2.getInstance().getService(UserApiService::class.java)?.googleBuy(requestBody)
                ?.compose(RxSchedulers.io_main())
                ?.compose(shopFragment.bindToLife())
                ?.subscribe({ it ->
                    Log.e("tags",it.toString())
                    if (it.isSuccess) {
                        googlePayMo = it.data
                        mOrderID = "${googlePayMo?.tradeno}"
                        sku = "${googlePayMo?.shop_id}"
                        mUserID = "${googlePayMo?.userid}"
                        uploadUrl = googlePayMo?.notify_url
                        // The purchase starts only after the order fields are stored, because
                        // recharge and the uploads read them.
                        recharge()
                    } else {
                        Toast.makeText(context, it.msg, Toast.LENGTH_SHORT).show()
                    }
                }, {

                })!!)
    }

    //    client 端把本地交易信息上传到客户服务器，然后服务器在去验证购买是否有效
    private fun uploadToServer(purchaseToken: String, productId: String) {
        // Sends the current sku, a fixed package name and the token. Any non-empty body counts as
        // verified, and its content is not examined before consume.
        val requestBody = FormBody.Builder()
        requestBody.add("product_id", sku!!)
            .add("package_name", "com.valvavio.jiasu")
            .add("purchase_token", purchaseToken)
        shopFragment.showLoading()
        ApiManager3.getAsyncWithParams(uploadUrl,requestBody.build(), object :Callback{
            override fun onResponse(call: Call, response: Response) {
                Log.e("GooglePay","上传到服务器验证接口,请求成功")
                val result = response.body!!.string()
                if (!TextUtils.isEmpty(result)) {
                    consume(purchaseToken)
                    shopFragment.hideLoading()
                }
            }

            // A network failure hides loading and sends the same token again.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("GooglePay","上传到服务器验证接口,请求失败")
                shopFragment.hideLoading()
                uploadToServer(purchaseToken,sku!!)
            }

        })
    }
    private fun uploadToServer2(purchaseToken: String, mOrderID:String,status:Int) {
        Log.e("GooglePay", "uploadToServer2:$mOrderID")
        // The sign is the MD5 of trade_no, status, timestamp (milliseconds) and server, joined in
        // that fixed order; the same timestamp value goes in the form.
        val timestamp = System.currentTimeMillis().toString()
        val signStr =
            "trade_no=$mOrderID&status=$status&timestamp=$timestamp&server=YOUR_SERVER_KEY"
        val sign: String = Utils.toMD5(signStr)
        val requestBody = FormBody.Builder()
        requestBody.add("trade_no", mOrderID)
            .add("status", status.toString())
            .add("timestamp", timestamp)
            .add("sign", sign)
        shopFragment.showLoading()
        ApiManager3.getAsyncWithParams(uploadUrl,requestBody.build(), object : Callback {
            override fun onResponse(call: Call, response: Response) {
                Log.e("GooglePay", "上传到服务器验证接口(补单),请求成功")
                val result = response.body!!.string()
                // Only a non-empty body leads to consume2; a purchase is started again only when
                // mConsume is "1", set by the ITEM_ALREADY_OWNED path.
                if (!TextUtils.isEmpty(result)) {
                    consume2(purchaseToken)
                    if (mConsume == "1") {
                        recharge()
                    }
                    shopFragment.hideLoading()
                }
            }

            // On failure the identical order, status and token are sent again.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("GooglePay", "上传到服务器验证接口(补单),请求失败")
                uploadToServer2(purchaseToken, mOrderID, status)
                shopFragment.hideLoading()
            }
        })
    }
    private fun uploadToServer3(purchaseToken: String, mGoogleOrder:String,mOrderID:String?,mPayTest:Int) {
    }

    /**
     * Builds a new client in place of mBillingClient, connects it and goes through cached
     * purchases: unacknowledged ones go to uploadToServer3 with their Google order id, the profile
     * id set at launch (the server trade number) and mPayTest, and acknowledged ones go to
     * consume2.
     */
    fun addOrder() {
        mBillingClient = BillingClient.newBuilder(context!!).setListener(mPurchasesUpdatedListener)
            .enablePendingPurchases().build()
        mBillingClient?.startConnection(object :
            BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val purchasesResult =
                        mBillingClient?.queryPurchases(BillingClient.SkuType.INAPP)
                    for (index in 0 until purchasesResult?.purchasesList!!.size) {
                        if (!purchasesResult.purchasesList!![index].isAcknowledged) {
                            uploadToServer3(
                                purchasesResult.purchasesList!![index].purchaseToken,
                                purchasesResult.purchasesList!![index].orderId,
                               purchasesResult.purchasesList!![index].accountIdentifiers!!.obfuscatedProfileId,mPayTest
                            )
                        } else {
                            consume2(purchasesResult.purchasesList!![index].purchaseToken)
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

}

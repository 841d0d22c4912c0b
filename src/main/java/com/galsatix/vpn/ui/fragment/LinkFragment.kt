/*
 * Shows a VPN connect button with a status animation, plus the user's ID, remaining time, traffic
 * and membership level, and starts or stops a bound background service from that button. The
 * service's state reaches refreshLinkState through the binder callback, which records the state
 * and plays or queues animations. A tap while stopped runs checkStartVPN, may re-fetch account
 * data, asks for VPN consent, and ends in serviceLoad, which sets the route and calls
 * use(profileId); stopping calls use(-1). Account data from preferences or the network feeds
 * refreshUserUI, which restarts a countdown. Bus events from other screens stop the connection or
 * refresh the panel. mServiceBoundContext is created in onAttach and must exist before initView
 * attaches the service.
 */
package com.galsatix.vpn.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.android.vending.billing.IShadowsocksServiceCallback
import com.blankj.utilcode.util.NetworkUtils
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.RxSchedulers
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import com.jalderio.svpn.ServiceBoundContext
import com.jalderio.svpn.ShadowsocksApplication
import com.jalderio.svpn.database.Profile
import com.jalderio.svpn.job.SSRSubUpdateJob
import com.lu.lulib.liveeventbus.LiveEventBus
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import com.galsatix.vpn.base.BaseFragment
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.dialog.AllQukDialog
import com.galsatix.vpn.ui.dialog.VipTimeOutDialog
import com.galsatix.vpn.ui.lineselect.activity.LineSelectActivity
import com.galsatix.vpn.ui.welfare.WelfareActivity

/**
 * Also handles clicks for the line picker, the mode dialog, the welfare screen and the animated
 * connect button.
 */
class LinkFragment : BaseFragment(), View.OnClickListener {
	var allQuk: AllQukDialog? = null

	private lateinit var mServiceBoundContext: ServiceBoundContext

	/**
	 * The service calls stateChanged off the UI thread, so the new state is posted to handler
	 * before it touches views; traffic updates are ignored.
	 */
	private val callback by lazy {
		object : IShadowsocksServiceCallback.Stub() {
			override fun trafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {}

			override fun stateChanged(state: Int, profileName: String?, m: String?) {
				handler.post {
					refreshLinkState(state)
				}
			}
		}
	}

	var mFSVGAParse: SVGAParser? = null


	var userInfoMo: UserInfoMo? = null
	/**
	 * Keyed by asset path, for example "svga/connecting.svga". cachedSvga fills it and onDestroy
	 * clears it.
	 */
	val cachedSVGADrawables: MutableMap<String, SVGADrawable> = mutableMapOf()
	var countDownTimer: CountDownTimer? = null
	/**
	 * Holds animations that wait for the current one to finish a loop; onSVGARepeat takes them
	 * from the front.
	 */
	val animationList: MutableList<String> = mutableListOf()
	var handler: Handler = Handler()

	// Link state: 1 connecting, 2 connected, 3 stopping, 4 stopped
	private var state = 4
	/**
	 * Set at the end of initView and not reset in this class, so every onResume after the first
	 * view setup re-reads the user from preferences.
	 */
	var isFirstin = false
	val isRunning: Boolean
		get() = state == 2

	companion object {
		const val REQUEST_CODE_VPN_PREPARE = 0

		private const val TAG = "Shadowsocks"
		private const val TAG1 = "VPN"

		private const val REQUEST_CONNECT = 1
		private const val REQUEST_SCAN = 1
		private const val REQUEST_FILE_CHOOSER = 2
		private const val REQUEST_SCAN_URL = 3
	}

	/**
	 * Each value is the base name of an asset file under svga/, for example IDLE loads
	 * svga/awaiting.svga.
	 */
	object SVGAAnimation {
		const val IDLE = "awaiting"
		const val CONNECTING = "connecting"
		const val Connected = "connected"
		const val SUCCESS = "successfully"
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		mServiceBoundContext = object : ServiceBoundContext(context) {
			override fun onServiceConnected() {
				updateState()
			}

			override fun onServiceDisconnected() {}

			// The remote process died, so the binding is dropped, the app recovers, and the same
			// callback is bound again, which leads back to onServiceConnected and updateState.
			override fun binderDied() {
				detachService()
				ShadowsocksApplication.apps.crashRecovery()
				attachService()
			}
		}
	}

	private fun attachService() {
		mServiceBoundContext.attachService(callback)
	}



	override fun initView(view: View?) {
		requireView().findViewById<ConstraintLayout>(R.id.ll_line_change).setOnClickListener(this)
		requireView().findViewById<ConstraintLayout>(R.id.ll_line_mode).setOnClickListener(this)
		requireView().findViewById<TextView>(R.id.tv_fuli).setOnClickListener(this)
		requireView().findViewById<SVGAImageView>(R.id.svga_link).setOnClickListener(this)
		// Decodes all four animations ahead of time, so later playSvga calls usually hit the cache
		// and start right away.
		cachedSvgas()
		requireView().findViewById<SVGAImageView>(R.id.svga_link).callback = object : SVGACallback {
			override fun onFinished() {}
			override fun onPause() {}
			override fun onRepeat() {
				onSVGARepeat()
			}

			override fun onStep(frame: Int, percentage: Double) {}
		}
		SSRSubUpdateJob.schedule()
		attachService()
		// Shows the idle state until the bound service reports its real state through updateState.
		refreshLinkState(4)


		userInfoMo = UserInfoMo()
		refreshUserUI(PrefersUtil.getUserInfo())
		refreshCurLine()
		isFirstin = true

		sendMsg(1, 500)

	}


	/**
	 * Message 1 refreshes the mode label and message 2 re-fetches the user; getUserInfo schedules
	 * message 2 after a failed request.
	 */
	override fun msgManagement(msg: Message?) {
		when (msg?.what) {
			1 -> {
				refreshAutoMode()
			}

			2 -> {
				getUserInfo()
			}
		}

	}

	//点击事件
	override fun onClick(v: View?) {
		when (v?.id) {
			R.id.ll_line_change -> {
				LineSelectActivity.start(context!!)
			}
			R.id.ll_line_mode -> {
				allQuk = activity?.let { AllQukDialog(it) }
				allQuk!!.show()
			}

			R.id.tv_fuli -> {
				WelfareActivity.start(context!!)
			}

			R.id.svga_link -> {
				// Only connected (stop) and stopped (start) act; taps while connecting or stopping
				// only log, so a start or stop is never sent twice.
				when (state) {
					2 -> {
						serviceStop()
					}

					4 -> {
						checkStartVPN()
					}

					1 -> {
						Log.d(TAG, "CONNECTING")
					}

					3 -> {
						Log.d(TAG, "STOPPING")
					}
				}
			}
		}
	}

	@SuppressLint("CheckResult")
	override fun initEvent() {

		// The route is written only in serviceLoad, so a running connection is stopped, and the
		// new mode applies on the next connect.
		LiveEventBus.get().with(LEventBus.QUICK_CHANGE, Boolean::class.java)
			.observe(this) {
				if (isRunning) {
					serviceStop()
				}
				refreshAutoMode()
			}

		// Replaces every stored profile with the received one and switches to it, so the store
		// holds a single profile for serviceLoad to use.
		LiveEventBus.get().with(LEventBus.LINK, Profile::class.java).observe(this) {
			if (it != null) {
				ShadowsocksApplication.apps.profileManager.deleteAllProfiles()
				ShadowsocksApplication.apps.profileManager.createProfile(it)
				ShadowsocksApplication.apps.switchProfile(it.id)
				LiveEventBus.get().with(LEventBus.HIDE_LODING, Boolean::class.java).post(true)
				refreshUserUI(PrefersUtil.getUserInfo())
				refreshCurLine()
			}
		}

		LiveEventBus.get().with(LEventBus.CHANGE_LINE).observe(this) {
			Toast.makeText(
				this.requireActivity(), "节点已切换，请重新连接",
				Toast.LENGTH_SHORT
			).show()
			if (state == 2) {
				serviceStop()
			}
		}

		LiveEventBus.get().with(LEventBus.Run_Out, Boolean::class.java).observe(this) {
			if (it) {
				serviceStop()
			}
		}

		LiveEventBus.get().with(LEventBus.RECHARGE_SUCCESS, Boolean::class.java).observe(this) {
			if (it) {
				userInfoMo = PrefersUtil.getUserInfo()
				refreshUserUI(userInfoMo)
			}
		}

		LiveEventBus.get().with(LEventBus.LOGIN, Boolean::class.java).observe(this) {
			refreshUserUI(PrefersUtil.getUserInfo())
			if (isRunning) {
				serviceStop()
			}
		}

		LiveEventBus.get().with(LEventBus.LOG_OUT_Y, Boolean::class.java).observe(this) {
			refreshUserUI(PrefersUtil.getUserInfo())
			if (isRunning) {
				serviceStop()
			}
		}

		// refreshLinkState posts LINK_OK on every transition to connected, so each connect
		// re-fetches the user's quota.
		LiveEventBus.get().with(LEventBus.LINK_OK, Boolean::class.java).observe(this) {
			if (it) {
				getUserInfo()
			}
		}

		LiveEventBus.get().with(LEventBus.STOP_SERVICE, Boolean::class.java).observe(this) {
			serviceStop()
		}
	}

	override fun onStart() {
		super.onStart()
		mServiceBoundContext.registerCallback()
	}

	override fun onResume() {
		super.onResume()
		ShadowsocksApplication.apps.refreshContainerHolder()
		if (isFirstin) {
			refreshUserUI(PrefersUtil.getUserInfo())
		}
		if (isRunning) {
			refreshUserUI(PrefersUtil.getUserInfo())
		}
		if (isRunning) {
			// When a non-VIP user is connected and still has nonzero traffic, fresh data is
			// fetched with run=false, which only updates the panel or shows the quota dialog.
			if (userInfoMo != null && userInfoMo!!.availableTransfer != 0L) {
				if (!userInfoMo!!.isVIP) {
					getNewUserInfo(false)
				}
			}
		}
	}

	/**
	 * The callback is unregistered before detaching, and pending handler messages and the timer
	 * are cancelled, so no posted work touches the destroyed view.
	 */
	override fun onDestroy() {
		super.onDestroy()
		mServiceBoundContext.unregisterCallback()
		mServiceBoundContext.detachService()
		BackupManager(mActivity).dataChanged()
		handler.removeCallbacksAndMessages(null)
		cachedSVGADrawables.clear()
		countDownTimer?.cancel()
	}

	override fun getLayoutId(): Int {
		return R.layout.fragment_link
	}

	override fun initData() {
	}


	/**
	 * Reads the live state from the bound service. If the service is absent or the remote call
	 * fails, the shown state stays as it was.
	 */
	private fun updateState(resetConnectionTest: Boolean = true) {
		if (mServiceBoundContext.bgService != null) {
			try {
				refreshLinkState(mServiceBoundContext.bgService!!.state)
			} catch (e: RemoteException) {
				e.printStackTrace()
			}

		}
	}


	/**
	 * Any previous timer is cancelled, so only one runs. It ticks every second for availableTime
	 * ms. If availableTime is zero or negative, CountDownTimer calls onFinish at once, and if
	 * connected, Run_Out makes its observer stop the service.
	 */
	fun startUserTimer(availableTime: Long) {
		countDownTimer?.cancel()
		refreshUserTime()

		countDownTimer = object : CountDownTimer(availableTime, 1000) {
			override fun onFinish() {
				refreshUserTime()
				if (isRunning) LiveEventBus.get().with(LEventBus.Run_Out, Boolean::class.java).post(true)
			}

			override fun onTick(millisUntilFinished: Long) {
				refreshUserTime()
			}
		}
		countDownTimer!!.start()
	}


	/**
	 * Splits availableTime into whole days, hours and minutes, leaving out zero parts. For
	 * example, 90,061,000 ms is 90,061 s, which gives day 1, hour 25 − 24 = 1 and minute 1501 −
	 * 1440 − 60 = 1, shown as "1天1时1分". Under one minute leaves only the prefix.
	 */
	fun refreshUserTime() {
		userInfoMo?.let {
			if (it.availableTime > 0) {
				val day = (it.availableTime / 1000 / 60 / 60 / 24)
				val hour = (it.availableTime / 1000 / 60 / 60 - 24 * day)
				val minute = (it.availableTime / 1000 / 60 - 24 * 60 * day - 60 * hour)
				var time = if (day > 0) {
					"${day}天"
				} else {
					""
				}
				if (hour > 0) {
					time += "${hour}时"
				}
				if (minute > 0) {
					time += "${minute}分"
				}
				requireView().findViewById<TextView>(R.id.tv_line_time).text =
					"剩余时长:${time}"
			} else {
				requireView().findViewById<TextView>(R.id.tv_line_time).text =
					"加速时长已用完"
			}
			// Integer division, so anything below one full day, including zero or negative time,
			// gets the highlight color.
			if ((it.availableTime / 1000 / 60 / 60 / 24) < 1) {
				this.requireView().findViewById<TextView>(R.id.tv_line_time)
					.setTextColor(ContextCompat.getColor(this.requireContext(), R.color.color_ffea00))
			} else {
				this.requireView().findViewById<TextView>(R.id.tv_line_time)
					.setTextColor(ContextCompat.getColor(this.requireContext(), R.color.white))
			}
		}
	}

	/**
	 * A null user is stored but leaves the labels as they were. A non-null user restarts the
	 * countdown each time.
	 */
	fun refreshUserUI(userInfo: UserInfoMo?) {
		userInfoMo = userInfo
		Log.d(TAG1, "refreshUserUI--------->")
		if (userInfoMo != null) {
			Log.d(TAG1, "refreshUserUI,userInfoMo=${userInfoMo.toString()}")
			requireView().findViewById<TextView>(R.id.tv_user_id).text =
				"ID:${userInfoMo!!.id}"
			startUserTimer(userInfoMo!!.availableTime)
			// Thresholds: 100 GB or more shows the unlimited text, 1 to 100 GB shows one decimal
			// in GB (12.34 becomes "12.3GB"), and below 1 GB switches to the MB value.
			if (userInfoMo!!.availableTransferGB >= 100) {
				requireView().findViewById<TextView>(R.id.tv_transfer).text =
					"无限流量"
			} else if (userInfoMo!!.availableTransferGB >= 1) {
				requireView().findViewById<TextView>(R.id.tv_transfer).text =
					"剩余流量:${String.format("%.1f", userInfoMo!!.availableTransferGB)}GB"
			} else {
				requireView().findViewById<TextView>(R.id.tv_transfer).text =
					"剩余流量:${String.format("%.1f", userInfoMo!!.availableTransferMB)}MB"
			}
			// vipIndex must be a valid index into each VipConfig table. The second set of text and
			// background is chosen once the time has run out.
			val index = userInfoMo!!.vipIndex
			requireView().findViewById<TextView>(R.id.tv_line_type).text =
				Constants.VipConfig.vip_line_type_configs[index]

			if (userInfoMo!!.availableTime > 0) {
				requireView().findViewById<TextView>(R.id.tv_vip_type).text =
					Constants.VipConfig.vip_vip_type_configs_1[index]
				requireView().findViewById<TextView>(R.id.tv_vip_type).background =
					ContextCompat.getDrawable(
						requireContext(),
						Constants.VipConfig.vip_vip_type_back_configs_1[index]
					)
			} else {
				requireView().findViewById<TextView>(R.id.tv_vip_type).text =
					Constants.VipConfig.vip_vip_type_configs_2[index]
				requireView().findViewById<TextView>(R.id.tv_vip_type).background =
					ContextCompat.getDrawable(
						requireContext(),
						Constants.VipConfig.vip_vip_type_back_configs_2[index]
					)
			}

		}
	}

	/**
	 * Mode 0 is global and any other value is smart; serviceLoad maps the same values to the "all"
	 * and "bypass-lan-china" routes.
	 */
	fun refreshAutoMode() {
		if (PrefersUtil.getAutoMode() == 0) {
			requireView().findViewById<TextView>(R.id.tv_mode_value).text =
				"全局加速"
		} else {
			requireView().findViewById<TextView>(R.id.tv_mode_value).text =
				"智能加速"
		}


	}

	fun refreshCurLine() {
		requireView().findViewById<TextView>(R.id.tv_line_text).text =
			LineRepository.curLine?.ssr_name
	}

	/**
	 * State 2 queues SUCCESS and then Connected, so they play after the current loop ends. State 3
	 * only records the state. State 4 clears the queue and shows idle at once.
	 */
	fun refreshLinkState(state: Int) {
		this.state = state
		when (state) {
			1 -> {
				addAnimation(SVGAAnimation.CONNECTING)

			}

			2 -> {
				addAnimation(SVGAAnimation.SUCCESS)
				addAnimation(SVGAAnimation.Connected)
				LiveEventBus.get().with(LEventBus.LINK_OK, Boolean::class.java).post(true)
			}

			4 -> {
				animationList.clear()
				requireView().findViewById<SVGAImageView>(R.id.svga_link).apply {
					playSvga(this, SVGAAnimation.IDLE)
				}
			}
		}
	}

	/**
	 * IDLE and CONNECTING interrupt right away and drop anything queued. Other animations are
	 * queued once each, so repeated connected reports don't stack duplicates.
	 */
	fun addAnimation(animation: String) {
		when (animation) {
			SVGAAnimation.IDLE, SVGAAnimation.CONNECTING -> {
				animationList.clear()
				requireView().findViewById<SVGAImageView>(R.id.svga_link).apply {
					playSvga(this, animation)
				}
			}

			else -> {
				if (!animationList.contains(animation)) {
					animationList.add(animation)
				}
			}
		}
	}

	/**
	 * Runs at the end of each loop. Connecting repeats until it sees SUCCESS queued, plays it, and
	 * on SUCCESS's next loop end switches to Connected. An empty queue changes nothing.
	 */
	fun onSVGARepeat() {
		if (animationList.size > 0) {
			val animation = animationList.removeAt(0)
			requireView().findViewById<SVGAImageView>(R.id.svga_link).apply {
				playSvga(this, animation)
			}
		}
	}

	fun playSvga(svgaView: SVGAImageView, animation: String) {
		svgaView.let {
			cachedSvga(animation) { drawable ->
				it.setImageDrawable(drawable)
				it.startAnimation()
			}
		}
	}

	fun cachedSvgas() {
		cachedSvga(SVGAAnimation.IDLE)
		cachedSvga(SVGAAnimation.CONNECTING)
		cachedSvga(SVGAAnimation.Connected)
		cachedSvga(SVGAAnimation.SUCCESS)
	}

	/**
	 * The parser is created lazily from the activity. A cache hit calls back right away. On a
	 * miss, the callback runs only after decoding completes; decode errors are ignored, so then it
	 * never runs.
	 */
	fun cachedSvga(animation: String, callBack: ((SVGADrawable) -> Unit)? = null) {
		if (mFSVGAParse == null) {
			mFSVGAParse = activity?.let { SVGAParser(it) }
		}
		val name = "svga/${animation}.svga"
		if (cachedSVGADrawables.containsKey(name)) {
			callBack?.invoke(cachedSVGADrawables[name]!!)
			return
		}
		mFSVGAParse!!.decodeFromAssets(name, object : SVGAParser.ParseCompletion {
			override fun onComplete(svgaVideoEntity: SVGAVideoEntity) {
				cachedSVGADrawables[name] = SVGADrawable(svgaVideoEntity)
				callBack?.invoke(cachedSVGADrawables[name]!!)
			}

			override fun onError() {}
		})
	}

	/**
	 * Start is refused with the expiry dialog when there is no user, VIP level 0, or no traffic or
	 * time left. Non-VIP users re-check their quota on the server through getNewUserInfo(true)
	 * before starting; others start directly.
	 */
	public fun checkStartVPN() {
		if (NetworkUtils.isConnected()) {
			if (userInfoMo == null || userInfoMo!!.vip_level == 0 || userInfoMo!!.availableTransfer <= 0 || userInfoMo!!.availableTime <= 0) {
				VipTimeOutDialog.start(
					context!!, "会员到期提示",
					"    会员已到期，如需续期VIP和兑换月卡，请前往个人中心进行兑换和购买"
				)
			} else {
				if (userInfoMo != null && !userInfoMo!!.isVIP) {
					getNewUserInfo(true)
				}else{
					startVPN()
				}
			}
		} else {
			Toast.makeText(
				this.activity, "请连接网络",
				Toast.LENGTH_SHORT
			).show()
		}


	}

	/**
	 * VpnService.prepare returns an Intent when the user must still grant VPN consent; that result
	 * comes back through onActivityResult. Null means consent is already held.
	 */
	fun startVPN() {
		val intent = VpnService.prepare(mServiceBoundContext)
		if (intent != null) {
			startActivityForResult(intent, REQUEST_CONNECT)
		} else {
			startSSR()
		}
	}

	/**
	 * Posts a synthetic OK result, so both consent paths end in serviceLoad. Nothing happens while
	 * the service is unbound.
	 */
	fun startSSR() {
		if (mServiceBoundContext.bgService != null) {
			handler.post {
				onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
			}
		}
	}

	/**
	 * A failed response or error schedules message 2, which routes back here, so the fetch keeps
	 * retrying until it succeeds.
	 */
	@SuppressLint("CheckResult")
	private fun getUserInfo() {
		compositeDisposable?.add(
			ApiManager2.getInstance().getService(
				UserApiService::class.java
			)
				.userInfo()
				.compose(RxSchedulers.io_main())
				.compose(bindToLife())
				.subscribe({
					if (it.isSuccess) {
						val userInfoMo = it.data!!
						PrefersUtil.saveUserInfo(userInfoMo)
						refreshUserUI(userInfoMo)
					} else {
						sendMsg(2, 15000)
					}
				}, {
					sendMsg(2, 15000)
				})
		)
	}

	/**
	 * With fresh data, only a non-VIP with negative traffic is blocked by the dialog. With run
	 * set, every other successful or unsuccessful response starts the VPN, while a network error
	 * does nothing.
	 */
	@SuppressLint("CheckResult")
	private fun getNewUserInfo(run: Boolean) {
		compositeDisposable?.add(
			ApiManager2.getInstance().getService(
				UserApiService::class.java
			)
				.userInfo()
				.compose(RxSchedulers.io_main())
				.compose(bindToLife())
				.subscribe({
					if (it.isSuccess) {
						val userInfoMo = it.data!!
						PrefersUtil.saveUserInfo(userInfoMo)
						refreshUserUI(userInfoMo)
						if (!userInfoMo.isVIP) {
							if (userInfoMo.availableTransfer < 0) {
								VipTimeOutDialog.start(
									context!!, "提示",
									"    免费流量已用尽，充值或兑换VIP可解锁无限流量"
								)
							}else if (run){
								startVPN()
							}
						}else if (run){
							startVPN()
						}
					}else if (run){
						startVPN()
					}
				}, {
				})
		)
	}

	/**
	 * Any RESULT_OK, whatever the request code, leads to serviceLoad.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (resultCode == Activity.RESULT_OK) {
			serviceLoad()
		}
	}

	/**
	 * The route is written into every profile before use, so the current mode is the one the
	 * service starts with.
	 */
	private fun serviceLoad() {
		try {
			Log.d(TAG1, "serviceLoad.profileId:${ShadowsocksApplication.apps.profileId()}")
			Log.d(TAG1, "serviceLoad.AutoMode:${PrefersUtil.getAutoMode()}")

			if (PrefersUtil.getAutoMode() == 0) {
				ShadowsocksApplication.apps.profileManager.updateAllProfileByString(
					"route",
					"all"
				)
			} else {
				ShadowsocksApplication.apps.profileManager.updateAllProfileByString(
					"route",
					"bypass-lan-china"
				)
			}
			mServiceBoundContext.bgService?.use(
				ShadowsocksApplication.apps.profileId()
			)
		} catch (e: RemoteException) {
			e.printStackTrace()
		}
	}

	/**
	 * use(-1) asks the service to stop. It is skipped when no service is bound, and remote
	 * failures are only logged.
	 */
	private fun serviceStop() {
		if (mServiceBoundContext.bgService != null) {
			try {
				mServiceBoundContext.bgService!!.use(-1)
			} catch (e: RemoteException) {
				e.printStackTrace()
			}
		}
	}

}

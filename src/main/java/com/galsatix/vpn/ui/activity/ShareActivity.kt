/*
 * Shows the user's referral details (coin balance, invite count, first invite code) and a QR code
 * for the site link with that code. The user can copy the link, open a help dialog, or save the QR
 * image once storage write permission is granted. initData loads userInfoMo and config from
 * PrefersUtil before initUI reads them. userInfoMo is loaded again on every resume and on login
 * and logout events, and the labels are refreshed each time. The QR bitmap is drawn only once, in
 * onCreate.
 */
package com.galsatix.vpn.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.bean.ConfigMo
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.dialog.ShareHelpDialog
import com.galsatix.vpn.ui.util.QRCodeUtil
import com.galsatix.vpn.ui.util.Utils

class ShareActivity : BaseActivity(), View.OnClickListener {
    var userInfoMo: UserInfoMo? = null
    /**
     * This flag is set to true in initData and is never set to false in this class, so every
     * onResume reloads the user info.
     */
    var isFirstin: Boolean = false
    var helpDialog: ShareHelpDialog? = null
    var config: ConfigMo? = null
    /**
     * Holds the QR image from initErWeiMa. It stays null when the config or invite code was
     * missing at creation, and saveImageToGallery passes it on as it is.
     */
    var bitmap: Bitmap? = null

    companion object {
        public fun start(context: Context) {
            val intent = Intent(context, ShareActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        // initData must come first because initUI reads userInfoMo and config, and config!! is
        // used in updateShareInfo.
        initData()
        initUI()
        initEvent()
        setClickListener()
    }

    open fun initData() {
        // The stored user info, which may be null; updateShareInfo guards its first labels on that.
        userInfoMo = PrefersUtil.getUserInfo()
        isFirstin = true
        config = PrefersUtil.getConfig()
    }

    open fun setClickListener() {
        findViewById<ImageView>(R.id.tv_toolbar_return).setOnClickListener(View.OnClickListener {
            finish()
        })
        findViewById<TextView>(R.id.btn_copy_share_link).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_share_help_tips).setOnClickListener(this)

        findViewById<TextView>(R.id.tv_share_save_erweima).setOnClickListener(this)
    }

    open fun initUI() {
        updateShareInfo()
        initErWeiMa()
    }

    open fun updateShareInfo() {
        if (userInfoMo != null) {
            findViewById<TextView>(R.id.tv_share_xb).text =
                "我的星币：" +
                        Utils.getNum(userInfoMo!!.gift_money)
            findViewById<TextView>(R.id.tv_share_invite_people).text = "邀请人数：" + userInfoMo!!.child_count
        }
        // This check is separate from the null check above. Only the first code is shown: with
        // codes [A, B], the label reads 邀请码：A.
        if (userInfoMo?.code != null && userInfoMo?.code!!.size > 0) {
            findViewById<TextView>(R.id.tv_share_code).text = "邀请码：" + userInfoMo!!.code!![0].code
        }
        // This line needs config to be non-null. The help tip shows only when is_open_share_send
        // is true; otherwise it is removed from layout.
        findViewById<TextView>(R.id.tv_share_help_tips).visibility =
            if (config!!.is_open_share_send) View.VISIBLE else View.GONE
    }

    fun initErWeiMa() {
        if (config != null && userInfoMo?.code != null && userInfoMo?.code!!.size > 0) {
        // This encodes website + "?code=" + first invite code as a 500x500 bitmap, only when
        // config, userInfoMo and a non-empty code list are all there.
        bitmap =
                QRCodeUtil.createQRCodeBitmap(config!!.website + "?code=" + userInfoMo!!.code!![0].code, 500, 500)
            findViewById<ImageView>(R.id.iv_share_erweima).setImageBitmap(bitmap)
        }
    }

    open fun initEvent() {
        // Login and logout take the same path: reload the stored user and refresh the labels.
        // Neither path redraws the QR bitmap or re-reads config.
        LiveEventBus.get().with(LEventBus.LOGIN, Boolean::class.java).observe(this,
            Observer<Boolean?> { aBoolean ->
                userInfoMo = PrefersUtil.getUserInfo()
                updateShareInfo()
            })
        LiveEventBus.get().with(LEventBus.LOG_OUT_Y, Boolean::class.java).observe(this,
            Observer<Boolean?> { aBoolean ->
                userInfoMo = PrefersUtil.getUserInfo()
                updateShareInfo()
            })
    }

    override fun onResume() {
        super.onResume()
        // The first resume repeats the refresh that onCreate just did, and every later resume
        // refreshes again.
        if (isFirstin) {
            userInfoMo = PrefersUtil.getUserInfo()
            updateShareInfo()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_copy_share_link -> {
                // The copied text is built the same way as the QR text. For example, website W and
                // first code A1 give W?code=A1. With no code or no config, the tap does nothing.
                if (userInfoMo?.code != null && userInfoMo?.code!!.size > 0 && config!=null) {
                    Utils.setClipboard(this, config!!.website+ "?code=" + userInfoMo!!.code!![0].code)
                    MsgBox.start(this).setTitle("提示").setContent("分享链接已复制").setButtonSure("确定")
                }
            }
            R.id.tv_share_help_tips -> {
                showHelp()
            }
            R.id.tv_share_save_erweima -> {
                requestPermission()
            }
        }
    }

    private fun showHelp() {
        // The dialog is built on first use and the same instance is shown again later.
        if (helpDialog == null) {
            helpDialog = ShareHelpDialog(this)
        }
        helpDialog!!.show()
    }

    fun saveImageToGallery() {
        // The boolean result only chooses which toast to show; the method does not retry.
        val success = Utils.saveImageToGallery(this, bitmap, "valvavio_qrcode.png")
        if (success) {
            Toast.makeText(this, "保存二维码成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "保存二维码失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun requestPermission() {
        // If permission is already granted, the image is saved at once. Otherwise request code 1
        // is sent, and onRequestPermissionsResult matches on that code to resume the save.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
            )
        } else {
            saveImageToGallery()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                // An empty grantResults, as after an interrupted request, is treated the same as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImageToGallery()
                } else {
                    Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}

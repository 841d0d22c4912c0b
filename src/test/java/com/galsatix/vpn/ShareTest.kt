/*
 * Walks the share screen for an account with one invite: the coin and invite figures, the QR code
 * decoded back to the invite link, copying the link, the help dialog, and saving the QR image,
 * which waits on the storage permission. invite gives the account 10 coins and one invitee before
 * the screen opens. The last step saves a user with no invite code and checks that the screen then
 * builds no bitmap.
 */
package com.galsatix.vpn

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.widget.ImageView
import android.widget.TextView
import com.galsatix.vpn.ui.activity.ShareActivity
import com.galsatix.vpn.ui.dialog.ShareHelpDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class ShareTest : OwnAccountTest() {
    @Test
    fun shareShowsCoinsInvitesCodeAndQrOfInviteLinkCopiesItHelpsAndSavesQrOnlyWithPermission() {
        val user = invite(phoneSignIn())
        val code = user.code!![0].code
        // The QR content and the copied text are both the config's website with the first invite
        // code as a query.
        val link = PrefersUtil.getConfig().website + "?code=" + code
        val activity = launch(ShareActivity::class.java)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("我的星币：10", text(R.id.tv_share_xb))
        assertEquals("邀请人数：1", text(R.id.tv_share_invite_people))
        assertEquals("邀请码：$code", text(R.id.tv_share_code))

        // bitmap is the activity's QR image; decoding it with ZXing proves it holds exactly the
        // link.
        val qr = activity.bitmap!!
        assertNotNull(activity.findViewById<ImageView>(R.id.iv_share_erweima).drawable)
        val pixels = IntArray(qr.width * qr.height)
        qr.getPixels(pixels, 0, qr.width, 0, 0, qr.width, qr.height)
        val source = RGBLuminanceSource(qr.width, qr.height, pixels)
        // PURE_BARCODE tells the reader the image is only the code, so it does not search for it
        // inside a larger picture.
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text)

        click(activity, R.id.btn_copy_share_link)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The copy confirmation is a dialog, read through dialogText, not a toast.
        assertEquals("分享链接已复制", dialogText())

        click(activity, R.id.tv_share_help_tips)
        val help = ShadowDialog.getLatestDialog() as ShareHelpDialog
        help.findViewById<ImageView>(R.id.iv_share_dialog_close).performClick()
        // The close image alone dismisses the help dialog.
        assertFalse(help.isShowing)

        // saving asks for the storage permission; refused, nothing is saved
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        click(activity, R.id.tv_share_save_erweima)
        // Robolectric records the permission request instead of prompting, so the test answers it
        // by calling onRequestPermissionsResult itself.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(permission), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast())
        val saved = File(Environment.getExternalStorageDirectory(), "valvavio_qrcode.png")
        // After the refusal no file exists at the fixed name in external storage.
        assertFalse(saved.exists())

        // Granted up front, the second tap saves at once without asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        click(activity, R.id.tv_share_save_erweima)
        assertEquals("保存二维码成功", ShadowToast.getTextOfLatestToast())
        assertTrue(saved.length() > 0)

        // a saved user without an invite code: the screen opens with no code and no QR code
        PrefersUtil.saveUserInfo(user.copy(code = arrayListOf()))
        // An empty code list yields no QR bitmap, yet the screen still opens.
        assertNull(launch(ShareActivity::class.java).bitmap)
    }
}

/*
 * Checks the permission manager's two paths on Robolectric activities. In the reflective path,
 * PermissionMagager calls an activity's @OnPermission method with a CallType and, for a hint, a
 * PermissionRequest. In the other path, PermissionMagager_APT hands requests and results to the
 * activity's nested Permissions class. Each test activity forwards onRequestPermissionsResult to
 * the matching manager, so calling that method by hand stands in for the system's answer. The
 * shadow's lastRequestedPermission shows whether, and with what code, the system was asked.
 */
package com.galsatix.vpn.lulib

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.core.app.ActivityCompat
import com.galsatix.vpn.AppTest
import com.lu.lulib.permissionmanager.PermissionMagager
import com.lu.lulib.permissionmanager.PermissionMagager_APT
import com.lu.lulib.permissionmanager.annotation.OnPermission
import com.lu.lulib.permissionmanager.annotation.OnPermissionFail
import com.lu.lulib.permissionmanager.annotation.OnPermissionSuccess
import com.lu.lulib.permissionmanager.listener.PermissionRequest
import com.lu.lulib.permissionmanager.listener.RequestPermission
import com.lu.lulib.permissionmanager.type.CallType
import com.lu.lulib.permissionmanager.utils.PermissionUtils
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A one-element array shared by all tests, which compare requested permissions against it with
 * assertArrayEquals.
 */
private val CAMERA = arrayOf(Manifest.permission.CAMERA)

class AskActivity : Activity() {
    val heard = ArrayList<CallType>()
    // Holds the PermissionRequest from the last callback; it is null after YES and
    // NO_NEVER_ASK_AGAIN in these tests.
    var request: PermissionRequest? = null

    @OnPermission
    fun onPermission(type: CallType, request: PermissionRequest?) {
        heard.add(type)
        this.request = request
    }

    // The permission names are not passed on, so the manager sees only the request code and the
    // grant results.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        PermissionMagager.onRequsetPermissionsResult(this, requestCode, grantResults)
}

/** Its `$Permissions` class is written here as the annotation processor would generate it. */
class AptActivity : Activity() {
    val heard = ArrayList<String>()

    @OnPermissionSuccess
    fun granted() { heard.add("granted") }

    @OnPermissionFail
    fun refused() { heard.add("refused") }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        PermissionMagager_APT.onRequsetPermissionsResult(this, requestCode, grantResults)

    /**
     * A request calls granted() at once when the permission is already held; otherwise it asks
     * with request code 7, and only answers carrying 7 reach granted() or refused().
     */
    class Permissions : RequestPermission<AptActivity> {
        override fun requestPermission(target: AptActivity, perssion: Array<String>) {
            if (PermissionUtils.hasSelfPermissions(target, *perssion)) target.granted()
            else ActivityCompat.requestPermissions(target, perssion, 7)
        }

        override fun onRequestPermissionsResult(target: AptActivity, requestCode: Int, grantResults: IntArray) {
            if (requestCode != 7) return
            if (PermissionUtils.verifyPermissions(*grantResults)) target.granted() else target.refused()
        }
    }
}

class PermissionMagagerTest : AppTest() {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Sets what the rationale check answers for CAMERA; on a refusal, the manager picks NO_HINT
     * when it is true and NO_NEVER_ASK_AGAIN when it is false.
     */
    private fun rationale(show: Boolean) =
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, show)

    @Test
    fun grantedPermissionAnswersYesWithoutAsking() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch(AskActivity::class.java)
        PermissionMagager.requset(activity, CAMERA)
        // YES is heard inside requset itself, with no result call, because the grant is already
        // held.
        assertEquals(listOf(CallType.YES), activity.heard)
        assertNull(activity.request)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun refusalsAnswerNoHintWithProceedAndNeverAskAgain() {
        val activity = launch(AskActivity::class.java)
        rationale(false)
        PermissionMagager.requset(activity, CAMERA)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(CAMERA, asked.requestedPermissions)
        // Until a result comes back nothing is heard; requset has only handed the request to the
        // system.
        assertTrue(activity.heard.isEmpty())
        // another caller's request code is not ours
        activity.onRequestPermissionsResult(asked.requestCode + 1, CAMERA, intArrayOf(PERMISSION_GRANTED))
        assertTrue(activity.heard.isEmpty())
        // refused with "don't ask again"
        activity.onRequestPermissionsResult(asked.requestCode, CAMERA, intArrayOf(PERMISSION_DENIED))
        assertEquals(listOf(CallType.NO_NEVER_ASK_AGAIN), activity.heard)
        assertNull(activity.request)
        // refused once: the hint, whose proceed() asks again, and this time it is granted
        rationale(true)
        activity.onRequestPermissionsResult(asked.requestCode, CAMERA, intArrayOf(PERMISSION_DENIED))
        assertEquals(CallType.NO_HINT, activity.heard.last())
        // proceed() asks the system again with the same code and permissions; the shadow records
        // this as a new request object.
        activity.request!!.proceed()
        val again = shadowOf(activity).lastRequestedPermission
        assertNotSame(asked, again)
        assertEquals(asked.requestCode, again.requestCode)
        assertArrayEquals(CAMERA, again.requestedPermissions)
        activity.onRequestPermissionsResult(again.requestCode, CAMERA, intArrayOf(PERMISSION_GRANTED))
        assertEquals(CallType.YES, activity.heard.last())
        // a new request after an earlier refusal answers NO_HINT, whose proceed() asks again
        PermissionMagager.requset(activity, CAMERA)
        assertEquals(CallType.NO_HINT, activity.heard.last())
        // assertSame shows that requset answered NO_HINT without asking the system; only proceed()
        // below asks again.
        assertSame(again, shadowOf(activity).lastRequestedPermission)
        activity.request!!.proceed()
        assertNotSame(again, shadowOf(activity).lastRequestedPermission)
        // the process restarted while asking, so the request is lost: a refusal answers NO
        PermissionMagager::class.java.getDeclaredField("PERMISSION").apply { isAccessible = true }.set(null, null)
        activity.onRequestPermissionsResult(asked.requestCode, CAMERA, intArrayOf(PERMISSION_DENIED))
        assertEquals(CallType.NO, activity.heard.last())
    }

    @Test
    fun aptRunsTheActivityPermissionsClass() {
        val activity = launch(AptActivity::class.java)
        PermissionMagager_APT.requset(activity, CAMERA)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(CAMERA, asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, CAMERA, intArrayOf(PERMISSION_DENIED))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With the grant now held, this second request goes through hasSelfPermissions straight to
        // granted(), giving refused then granted.
        PermissionMagager_APT.requset(activity, CAMERA)
        assertEquals(listOf("refused", "granted"), activity.heard)
        // an Activity without a $Permissions class: nothing happens
        val plain = launch(AskActivity::class.java)
        PermissionMagager_APT.requset(plain, CAMERA)
        assertNull(shadowOf(plain).lastRequestedPermission)
    }
}

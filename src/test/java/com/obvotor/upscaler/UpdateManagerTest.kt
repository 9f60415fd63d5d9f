/*
 * These tests cover UpdateManager's check and dialog against the stub update JSON that launchMain
 * points the app at, which offers v1.2. The dialog that opens on launch is waited for, clicked,
 * and checked. The no-argument checkResult calls checkUpdate on the shared instance and pumps the
 * looper until the callback runs. The JSON overload serves one fixed body from a throwaway local
 * HttpServer and points updateUrl at it first. Forced and failing updates are built directly
 * through showUpdateDialog.
 */
package com.obvotor.upscaler

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {

    /**
     * Pumps the looper until the newest dialog is showing, so the check's network call has
     * finished and the dialog is up before any click.
     */
    private fun waitForDialog(): Dialog {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun checkResult(): UpdateManager.UpdateInfo? {
        var answer: UpdateManager.UpdateInfo? = null
        // A separate flag is needed because a null answer ("no update") is a valid result, so
        // waiting on answer alone could not end.
        var done = false
        UpdateManager.getInstance(RuntimeEnvironment.getApplication()).checkUpdate { answer = it; done = true }
        waitUntil { done }
        return answer
    }

    /** The check's answer when the update address serves this JSON from this machine. */
    private fun checkResult(json: String): UpdateManager.UpdateInfo? {
        // Port 0 lets the system choose a free port. The finally block stops the server even if
        // the wait times out.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = json.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); ex.close()
        }
        server.start()
        // This property stays overwritten until the next launchMain sets it back to the stub
        // server.
        System.setProperty("upscaler.updateUrl", "http://127.0.0.1:${server.address.port}/u.json")
        try {
            return checkResult()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun newerVersionOpensOneUpdateDialog() {
        launchMain()
        val dialog = waitForDialog()
        // The looper is pumped once more after the pause, so a dialog opened by a late second
        // check would be shown and counted.
        Thread.sleep(500) // time for a second check, if one ran, to open its dialog too
        waitUntil { true }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals("v1.2", dialog.text(R.id.updateVersion))
        assertEquals("超分速度提升\n修复保存失败的问题", dialog.text(R.id.updateChangelog))
    }

    @Test
    fun laterSkipsThatVersion() {
        launchMain()
        val dialog = waitForDialog()
        dialog.click(R.id.updateLater)
        assertFalse(dialog.isShowing)
        // After "later", checking again finds the same v1.2 and returns null.
        assertNull(checkResult())
    }

    @Test
    fun onlyANewerVersionWithAnApkIsOffered() {
        val activity = launchMain()
        // Version code 2 is refused, and so is a code-3 answer with an empty apkUrl. Once the
        // installed code is raised to 3, an equal code 3 is refused too, so only a strictly higher
        // code with an APK URL is offered.
        assertNull(checkResult("""{"versionCode":2,"versionName":"1.1","apkUrl":"http://127.0.0.1/a.apk"}"""))
        assertNull(checkResult("""{"versionCode":3,"versionName":"1.2","apkUrl":""}"""))
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).longVersionCode = 3
        assertNull(checkResult("""{"versionCode":3,"versionName":"1.2","apkUrl":"http://127.0.0.1/a.apk"}"""))
    }

    @Test
    fun forcedUpdateCannotBeCancelled() {
        val activity = launchMain()
        // The last argument marks the update as forced.
        UpdateManager.getInstance(activity).showUpdateDialog(activity,
            UpdateManager.UpdateInfo(3, "1.2", "http://127.0.0.1:1/a.apk", "必须更新", true))
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        // In a forced dialog the "later" button becomes an exit button, which finishes the
        // activity and shows a toast.
        assertEquals("退出应用", dialog.text(R.id.updateLater))
        dialog.click(R.id.updateLater)
        assertTrue(activity.isFinishing)
        assertEquals("请更新后使用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadAsksForNotificationsThenHandsTheApkToTheInstaller() {
        val activity = launchMain()
        waitForDialog().click(R.id.updateDownload)
        // The click asks for notification permission with request code 2001. The test then
        // delivers the grant itself.
        assertEquals(2001, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(2001, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // The APK is handed to the installer as a content URI under the app's FileProvider
        // authority, which is why launchMain clears FileProvider's cache.
        assertEquals("com.obvotor.upscaler.fileprovider", install.data!!.authority)
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "sample-upscaler-update.apk")
        // The downloaded file must match the stub's APK byte for byte.
        assertArrayEquals(File("stubs/upscaler-update.apk").readBytes(), apk.readBytes())
    }

    @Test
    fun downloadGoesStraightOnWithPermissionAndToastsFailure() {
        val activity = launchMain()
        // When the permission is already granted, no request is made and the download starts at
        // once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        waitForDialog().click(R.id.updateDownload)
        assertNull(shadowOf(activity).lastRequestedPermission)
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }

        // Nothing is expected to listen on port 1 of the loopback address, so this download fails
        // and only a toast reports it.
        UpdateManager.getInstance(activity).showUpdateDialog(activity,
            UpdateManager.UpdateInfo(3, "1.2", "http://127.0.0.1:1/a.apk", "", false))
        ShadowDialog.getLatestDialog().click(R.id.updateDownload)
        waitUntil { ShadowToast.getTextOfLatestToast() == "下载失败" }
    }
}

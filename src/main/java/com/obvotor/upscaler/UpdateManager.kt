/*
 * Checks a remote JSON manifest for a newer build, offers it in a dialog, then downloads the APK
 * and hands it to the system installer. checkUpdate runs on an IO coroutine and posts an
 * UpdateInfo or null to the main thread, and the caller passes a non-null result to
 * showUpdateDialog. On Android 13+ without notification permission, the download button parks the
 * dialog, info and activity in the pending fields and requests the permission. The host activity
 * must then call handleNotificationPermissionResult to resume; otherwise the download starts at
 * once. startDownload writes the file off the main thread and then calls installApk on it, while a
 * skipped version code stays in shared preferences so later checks ignore it.
 */
package com.obvotor.upscaler

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * getInstance always passes the application context, so appContext does not tie the singleton to
 * one activity; activities are passed per call instead.
 */
class UpdateManager(private val appContext: Context) {

    companion object {
        private const val TAG = "UpdateManager"
        private const val UPDATE_URL = "https://updates.example/upscaler-update.json"
        /**
         * Request code for the permission prompt; the host's permission-result handler has to
         * match it and then call handleNotificationPermissionResult.
         */
        const val NOTIFICATION_PERMISSION_CODE = 2001
        /**
         * Volatile so a thread taking the unlocked fast path sees a fully constructed instance.
         */
        @Volatile
        private var instance: UpdateManager? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two threads that
         * both passed the first check from each creating an instance.
         */
        fun getInstance(context: Context): UpdateManager =
            instance ?: synchronized(this) {
                instance ?: UpdateManager(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Holds values parsed from the manifest; a missing key becomes 0, an empty string or false.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val changelog: String,
        val forceUpdate: Boolean
    )

    /**
     * Stores only "skip_version", the version code the user last declined with the later button.
     */
    private val skipPrefs = appContext.getSharedPreferences("update_skip", Context.MODE_PRIVATE)

    /**
     * onResult runs on the main thread and gets null for no newer version, a skipped version, a
     * blank apkUrl or any exception, including network and JSON errors.
     */
    fun checkUpdate(onResult: (UpdateInfo?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val currentVersion = PackageInfoCompat.getLongVersionCode(
                    appContext.packageManager.getPackageInfo(appContext.packageName, 0))
                // A system property, when set, replaces UPDATE_URL as the manifest address.
                val url = URL(System.getProperty("upscaler.updateUrl", UPDATE_URL))
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                // disconnect sits in finally, so the connection is released even when reading or
                // parsing throws.
                val json = try {
                    JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                } finally {
                    conn.disconnect()
                }

                // A missing versionCode becomes 0, which is never greater than a positive
                // installed version, so nothing is offered.
                val serverVersion = json.optInt("versionCode", 0)
                val skipVersion = skipPrefs.getInt("skip_version", 0)

                // Example: installed 41, server 42, skipped 0 gives an offer; once 42 is skipped,
                // nothing is offered until the server lists 43.
                if (serverVersion > currentVersion && serverVersion != skipVersion) {
                    val info = UpdateInfo(
                        versionCode = serverVersion,
                        versionName = json.optString("versionName", ""),
                        apkUrl = json.optString("apkUrl", ""),
                        changelog = json.optString("changelog", ""),
                        forceUpdate = json.optBoolean("forceUpdate", false)
                    )
                    withContext(Dispatchers.Main) {
                        // A newer version without an apkUrl is reported as null, since there is
                        // nothing to download.
                        onResult(if (info.apkUrl.isNotBlank()) info else null)
                    }
                } else {
                    withContext(Dispatchers.Main) { onResult(null) }
                }
            } catch (e: Exception) {
                Log.w(TAG, "检查更新失败: ${e.message}")
                withContext(Dispatchers.Main) { onResult(null) }
            }
        }
    }

    /**
     * Hold a download waiting on the permission prompt; set only by the download click handler and
     * cleared by handleNotificationPermissionResult.
     */
    private var pendingDialog: Dialog? = null
    private var pendingInfo: UpdateInfo? = null
    private var pendingActivity: Activity? = null

    fun showUpdateDialog(activity: Activity, info: UpdateInfo) {
        try {
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null)
            dialog.setContentView(view)
            // A forced update cannot be closed by back or an outside touch, so only the two
            // buttons lead out.
            dialog.setCanceledOnTouchOutside(!info.forceUpdate)
            dialog.setCancelable(!info.forceUpdate)

            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.setDimAmount(0.5f)
                window.setGravity(Gravity.CENTER)
                val lp = window.attributes
                if (lp != null) {
                    // Width is 320 dp in pixels, e.g. 960 px at density 3.0.
                    lp.width = (320 * activity.resources.displayMetrics.density).toInt()
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    window.attributes = lp
                }
            }
            dialog.show()

            view.findViewById<TextView>(R.id.updateVersion)?.text = "v${info.versionName}"
            view.findViewById<TextView>(R.id.updateChangelog)?.text = info.changelog

            // For a forced update the later button becomes an exit button that finishes every
            // activity in the task affinity and records no skip.
            if (info.forceUpdate) {
                view.findViewById<TextView>(R.id.updateLater)?.apply {
                    text = "退出应用"
                    setOnClickListener {
                        Toast.makeText(activity, "请更新后使用", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        activity.finishAffinity()
                    }
                }
            } else {
                view.findViewById<TextView>(R.id.updateLater)?.setOnClickListener {
                    // Saving this version code makes checkUpdate return null for it; declining a
                    // newer version overwrites the value.
                    skipPrefs.edit().putInt("skip_version", info.versionCode).apply()
                    dialog.dismiss()
                }
            }

            view.findViewById<TextView>(R.id.updateDownload)?.setOnClickListener {
                // Android 13+ 需要通知权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val hasNotification = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                    // The download is deferred, not dropped: handleNotificationPermissionResult
                    // starts it whether or not the permission was granted.
                    if (!hasNotification) {
                        pendingDialog = dialog
                        pendingInfo = info
                        pendingActivity = activity
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            NOTIFICATION_PERMISSION_CODE
                        )
                        return@setOnClickListener
                    }
                }
                startDownload(activity, dialog, info)
            }
        } catch (e: Exception) {
            // Any failure while building the dialog is only logged, so the caller sees no dialog
            // and no error.
            Log.e(TAG, "对话框失败: ${e.message}")
        }
    }

    /**
     * Returns without action when nothing is pending. The fields are cleared before starting, so a
     * repeated result cannot start a second download.
     */
    fun handleNotificationPermissionResult() {
        val info = pendingInfo ?: return
        val act = pendingActivity ?: return
        val dlg = pendingDialog
        pendingInfo = null
        pendingActivity = null
        pendingDialog = null
        startDownload(act, dlg, info)
    }

    private fun startDownload(activity: Activity, dialog: Dialog?, info: UpdateInfo) {
        // A forced update keeps its dialog up, so the app stays blocked until it is installed.
        if (!info.forceUpdate) dialog?.dismiss()
        Toast.makeText(activity, "开始下载更新...", Toast.LENGTH_SHORT).show()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL(info.apkUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                conn.connect()

                // Prefers the app's external downloads folder and falls back to internal files
                // when getExternalFilesDir returns null.
                val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: activity.filesDir
                // The fixed name means each download overwrites the previous file.
                val file = File(dir, "sample-upscaler-update.apk")

                // use closes both streams even if copying throws, and the catch below then shows
                // the failure toast.
                conn.inputStream.use { input ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }
                conn.disconnect()

                // installApk starts an activity and shows toasts, so it runs back on the main
                // thread.
                withContext(Dispatchers.Main) {
                    installApk(activity, file)
                }
            } catch (e: Exception) {
                Log.e(TAG, "下载失败: ${e.message}")
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun installApk(activity: Activity, file: File) {
        try {
            // The authority must match a FileProvider declared for this package whose paths cover
            // the download folder; otherwise getUriForFile throws and the catch reports failure.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, and NEW_TASK launches it
                // in a task of its own.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "安装失败: ${e.message}")
            Toast.makeText(activity, "安装失败", Toast.LENGTH_SHORT).show()
        }
    }
}

/*
 * Lets the user pick an image, shows a downscaled preview, uploads it as a multipart form to a
 * remote image service for super-resolution or enhancement, downloads the returned image, shows it
 * and saves it to the shared Pictures folder. The picker callback stores selectedImageUri and
 * enables the process button. processImage reads the bytes and runs callImageApi on an IO
 * coroutine, then switches to the main thread to fill the result fields and call showResult.
 * saveToGallery writes whatever processedBytes holds at that moment. An update check also runs on
 * every onResume.
 */
package com.obvotor.upscaler

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    /**
     * Downloaded result image, null until the first successful request. It is only assigned inside
     * withContext(Dispatchers.Main), and saveToGallery does nothing while it is null.
     */
    private var processedBytes: ByteArray? = null
    private var processedUrl: String? = null
    /**
     * The server's "size" string, shown in resultInfo. It is empty when the response has no such
     * field.
     */
    private var resultSize: String? = null

    // 视图引用
    private lateinit var uploadArea: FrameLayout
    private lateinit var previewImage: ImageView
    private lateinit var emptyHint: View
    private lateinit var statusText: TextView
    private lateinit var processBtn: Button
    private lateinit var resultArea: View
    private lateinit var resultInfo: TextView
    private lateinit var saveBtn: Button
    private lateinit var radioGroup: RadioGroup

    /**
     * Set only by the picker callback. processImage returns at once while it is null.
     */
    private var selectedImageUri: Uri? = null

    /**
     * GetContent yields null when the user cancels, and then nothing changes. A new pick hides the
     * result area but leaves processedBytes in place, so the save button keeps the previous result
     * until the next one arrives.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            selectedImageUri = uri
            showPreview(uri)
            processBtn.isEnabled = true
            statusText.text = "已选择图片，点击开始处理"
            resultArea.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The light-status-bar flag makes the status icons dark, so they stay visible on the white
        // bar.
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Must come after setContentView, because findViewById only finds views once the layout is
        // inflated.
        initViews()
    }

    private fun initViews() {
        uploadArea = findViewById(R.id.uploadArea)
        previewImage = findViewById(R.id.previewImage)
        emptyHint = findViewById(R.id.emptyHint)
        statusText = findViewById(R.id.statusText)
        processBtn = findViewById(R.id.processBtn)
        resultArea = findViewById(R.id.resultArea)
        resultInfo = findViewById(R.id.resultInfo)
        saveBtn = findViewById(R.id.saveBtn)
        radioGroup = findViewById(R.id.magnifyGroup)

        uploadArea.setOnClickListener { pickImage() }
        processBtn.setOnClickListener { processImage() }
        saveBtn.setOnClickListener { saveToGallery() }
    }

    private fun pickImage() {
        pickImageLauncher.launch("image/*")
    }

    private fun showPreview(uri: Uri) {
        try {
            // A large photo is decoded at the largest power-of-two fraction that still covers the
            // screen.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth
            // and outHeight. That read consumes the stream, so the real decode below opens the URI
            // a second time.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val screen = resources.displayMetrics
            var sampleSize = 1
            // Example with a 1080x2400 screen and a 4320x9600 photo: halving gives 2160x4800,
            // which still covers the screen, so sampleSize becomes 2. Quartering gives 1080x2400,
            // so it becomes 4. An eighth would be 540 wide, so the loop stops at 4. If the bounds
            // read failed, the width stays negative and sampleSize stays 1.
            while (bounds.outWidth / (sampleSize * 2) >= screen.widthPixels &&
                bounds.outHeight / (sampleSize * 2) >= screen.heightPixels) sampleSize *= 2
            val inputStream = contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(inputStream, null,
                BitmapFactory.Options().apply { inSampleSize = sampleSize })
            inputStream?.close()
            // A null decode leaves the previous preview and hint untouched.
            if (bitmap != null) {
                previewImage.setImageBitmap(bitmap)
                previewImage.visibility = View.VISIBLE
                emptyHint.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Only the status text changes. The picker callback still enables the process button
            // after this returns.
            statusText.text = "图片加载失败"
        }
    }

    private fun processImage() {
        val uri = selectedImageUri ?: return

        // radio4x maps to super-res, radioEnhance to enhance, and any other id, including -1 when
        // nothing is checked, falls back to super-res.
        val functionType = when (radioGroup.checkedRadioButtonId) {
            R.id.radio4x -> "super-res"
            R.id.radioEnhance -> "enhance"
            else -> "super-res"
        }

        // For super-res, 4 is used only for radio4x and 2 otherwise. For enhance the value is
        // ignored, because callImageApi does not send it.
        val magnify = when (functionType) {
            "super-res" -> when (radioGroup.checkedRadioButtonId) {
                R.id.radio4x -> 4
                else -> 2
            }
            else -> 2
        }

        // The button stays disabled while the request runs. Every exit path below turns it back on
        // from the main thread.
        processBtn.isEnabled = false
        statusText.text = if (functionType == "enhance") "正在增强处理..." else "正在超分处理..."
        resultArea.visibility = View.GONE

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val inputStream = contentResolver.openInputStream(uri)
                // readBytes loads the whole file into memory. imageBytes is null when the resolver
                // returns no stream.
                val imageBytes = inputStream?.readBytes()
                inputStream?.close()

                if (imageBytes == null || imageBytes.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        statusText.text = "图片读取失败"
                        processBtn.isEnabled = true
                    }
                    return@launch
                }

                // A blocking network call, which is why this coroutine runs on Dispatchers.IO.
                val result = callImageApi(imageBytes, functionType, magnify)

                // Fields and views are touched only here on the main thread, so showResult sees
                // all three fields already set.
                withContext(Dispatchers.Main) {
                    if (result != null) {
                        processedBytes = result.bytes
                        resultSize = result.size
                        processedUrl = result.url
                        showResult()
                    } else {
                        statusText.text = if (functionType == "enhance") "增强处理失败" else "超分处理失败"
                        processBtn.isEnabled = true
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Reached only by exceptions outside callImageApi, such as reading the URI,
                    // because callImageApi catches its own exceptions.
                    statusText.text = "处理失败: ${e.message}"
                    processBtn.isEnabled = true
                }
            }
        }
    }

    data class ApiResult(val bytes: ByteArray, val size: String, val url: String)

    /**
     * Returns null on a non-2xx status, a missing body, a false or absent "success" flag, an empty
     * "url", or a failed or empty download. Any exception is printed and also turns into null. It
     * must run off the main thread, since both calls are synchronous.
     */
    private fun callImageApi(imageBytes: ByteArray, functionType: String, magnify: Int): ApiResult? {
        try {
            // A new client is built on each call. The 120-second read timeout leaves room for slow
            // server-side processing.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            // 构建 multipart 请求
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", functionType)
                .apply {
                    // Super-res sends only "magnify". Enhance instead sends fixed denoise and
                    // sharpen levels of 3.
                    if (functionType == "super-res") {
                        addFormDataPart("magnify", magnify.toString())
                    } else {
                        addFormDataPart("denoise", "3")
                        addFormDataPart("sharpen", "3")
                    }
                }
                .addFormDataPart("file", "image.jpg",
                    imageBytes.toRequestBody("image/jpeg".toMediaType()))
                .build()

            // 请求 PHP API，返回 JSON + 图片 URL
            val request = Request.Builder()
                .url(System.getProperty("upscaler.imageApi", "https://imagehost.example/ai-super-resolution.php"))
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            // The body is read before the status check, so error responses are consumed too.
            val respStr = response.body?.string()

            if (!response.isSuccessful || respStr == null) {
                return null
            }

            // JSONObject throws on a non-JSON body. The catch below turns that into null.
            val json = JSONObject(respStr)
            if (!json.optBoolean("success", false)) {
                return null
            }

            val url = json.optString("url", "")
            val size = json.optString("size", "")

            if (url.isEmpty()) return null

            // 下载结果图片
            val imgRequest = Request.Builder().url(url).build()
            // A second request on the same client fetches the image from the URL that the JSON
            // returned.
            val imgResponse = client.newCall(imgRequest).execute()
            val imgBytes = imgResponse.body?.bytes()

            if (!imgResponse.isSuccessful || imgBytes == null || imgBytes.isEmpty()) return null

            return ApiResult(imgBytes, size, url)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun showResult() {
        processedBytes?.let { bytes ->
            // 缩小预览图
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap != null) {
                // Only the on-screen copy is scaled. For example, a 4000x3000 result is drawn at
                // 1800x1350, while processedBytes keeps the full-size image for saving. The filter
                // flag smooths the downscale.
                val matrix = Matrix().apply { postScale(0.45f, 0.45f) }
                val scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                previewImage.setImageBitmap(scaled)
            }

            // The label is read from the current radio selection, not from the finished request.
            // Anything other than radio4x, enhance included, shows 2x.
            val magnifyStr = when (radioGroup.checkedRadioButtonId) {
                R.id.radio4x -> "4x"
                else -> "2x"
            }
            resultInfo.text = "放大 $magnifyStr · ${resultSize ?: ""}"

            resultArea.visibility = View.VISIBLE
            statusText.text = "✅ 处理完成"
            processBtn.isEnabled = true
        }
    }

    private fun saveToGallery() {
        processedBytes?.let { bytes ->
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Before Android Q the file goes straight into a public Pictures subfolder,
                    // and a media-scan broadcast makes it visible. Q and later go through
                    // MediaStore instead.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                        val picturesDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES + "/SampleUpscaler"
                        )
                        picturesDir.mkdirs()
                        // The timestamp has one-second resolution, so two saves within the same
                        // second reuse the name, and FileOutputStream overwrites the earlier file.
                        val fileName = "Sample_Upscaled_${
                            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                        }.png"
                        val imageFile = File(picturesDir, fileName)
                        FileOutputStream(imageFile).use { it.write(bytes) }
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)))
                    } else {
                        val contentValues = ContentValues().apply {
                            put(MediaStore.Images.Media.DISPLAY_NAME,
                                "Sample_Upscaled_${
                                    SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                                }.png")
                            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SampleUpscaler")
                            // IS_PENDING=1 keeps the new entry hidden from other apps while the
                            // bytes are written. The update below clears it to 0 to publish the
                            // image.
                            put(MediaStore.Images.Media.IS_PENDING, 1)
                        }
                        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        uri?.let {
                            contentResolver.openOutputStream(it)?.use { os -> os.write(bytes) }
                            contentValues.clear()
                            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                            contentResolver.update(it, contentValues, null, null)
                        }
                    }
                    withContext(Dispatchers.Main) {
                        statusText.text = "✅ 已保存到相册"
                        Toast.makeText(this@MainActivity, "已保存到相册", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Any failure only shows a toast, and statusText keeps its previous message.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "保存失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    // ---- 自动更新检查 ----

    private fun checkForUpdates() {
        // The callback shows the dialog only when it gets non-null update info. A null result
        // means no dialog.
        UpdateManager.getInstance(this).checkUpdate { updateInfo ->
            if (updateInfo != null) {
                UpdateManager.getInstance(this).showUpdateDialog(this, updateInfo)
            }
        }
    }

    /**
     * onResume also runs right after onCreate, so this one check covers app start and every
     * return to the foreground.
     */
    override fun onResume() {
        super.onResume()
        // 回到前台时再次检查
        checkForUpdates()
    }

    // 权限请求结果回调（通知权限）
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The notification permission request code is handed to UpdateManager; other codes are
        // ignored here.
        if (requestCode == UpdateManager.NOTIFICATION_PERMISSION_CODE) {
            UpdateManager.getInstance(this).handleNotificationPermissionResult()
        }
    }
}

package com.obvotor.upscaler

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The stand-in servers of stubs/, started once with the README's command. */
object StandIn {
    val base: String by lazy {
        val java = System.getProperty("java.home") + "/bin/java"
        val process = ProcessBuilder(java, "stubs/StubServer.java", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().removePrefix("listening on ")
    }
}

/** Runs the main looper until the condition holds, while the app's IO coroutines work. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Launches the launcher activity; statics that outlive the host's per-test app and folders are reset first. */
fun launchMain(): MainActivity {
    System.setProperty("upscaler.imageApi", "${StandIn.base}/ai-super-resolution.php")
    System.setProperty("upscaler.updateUrl", "${StandIn.base}/upscaler-update.json")
    UpdateManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun pngFile(width: Int, height: Int): File = File.createTempFile("picked", ".png").also {
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
}

/** Plays the system picker: answers the activity's GetContent launch with the file, or cancels it. */
fun answerPick(activity: AppCompatActivity, file: File?) {
    activity.findViewById<View>(R.id.uploadArea).performClick()
    val started = shadowOf(activity).nextStartedActivityForResult
    val result = if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
    shadowOf(activity).receiveResult(started.intent, result, file?.let { Intent().setData(Uri.fromFile(it)) })
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

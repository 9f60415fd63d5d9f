/*
 * These tests drive MainActivity under Robolectric only through its views. A pick is answered with
 * a temp PNG by answerPick, a mode radio is checked, the process button is clicked, and then the
 * main looper is pumped until the status text settles. launchMain points the app at the local
 * StubServer, so the tests can check real pixel sizes coming back from processing. They also cover
 * the idle layout, cancelled picks, the failure messages, and the two-step MediaStore
 * insert-then-update used for saving.
 */
package com.obvotor.upscaler

import android.content.ContentUris
import android.provider.MediaStore
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The radio is checked before the click so that the processing started by the click sees the
     * chosen mode.
     */
    private fun MainActivity.process(choice: Int) {
        findViewById<RadioGroup>(R.id.magnifyGroup).check(choice)
        findViewById<View>(R.id.processBtn).performClick()
    }

    /**
     * Pumps the looper until the status text no longer starts with 正在, then returns that final
     * text. A finished status that kept that prefix would only end at waitUntil's 20-second
     * timeout.
     */
    private fun MainActivity.waitForStatus() =
        waitUntil { !text(R.id.statusText).startsWith("正在") }.let { text(R.id.statusText) }

    @Test
    fun opensWithEmptyUploadAreaAndHiddenResult() {
        // Each test launches a fresh activity, and launchMain resets the UpdateManager singleton
        // and the FileProvider cache beforehand.
        val activity = launchMain()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyHint).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.previewImage).visibility)
        // 2x is the default choice, and processing stays disabled until a picture has been picked.
        assertEquals(R.id.radio2x, activity.findViewById<RadioGroup>(R.id.magnifyGroup).checkedRadioButtonId)
        assertFalse(activity.findViewById<View>(R.id.processBtn).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resultArea).visibility)
    }

    @Test
    fun pickShowsTheImageAndEnablesProcessingWhileCancelChangesNothing() {
        val activity = launchMain()
        // A null file answers the picker with RESULT_CANCELED and no data intent, so the empty
        // state must stay as it was.
        answerPick(activity, null)
        assertFalse(activity.findViewById<View>(R.id.processBtn).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyHint).visibility)

        answerPick(activity, pngFile(10, 8))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.previewImage).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyHint).visibility)
        assertTrue(activity.findViewById<View>(R.id.processBtn).isEnabled)
        assertEquals("已选择图片，点击开始处理", activity.text(R.id.statusText))

        // Only an upper bound is asserted: the 1280-pixel-wide source must come back narrower than
        // 1280, whatever sampling factor the activity picks.
        answerPick(activity, pngFile(1280, 960))
        val preview = (activity.findViewById<ImageView>(R.id.previewImage).drawable as BitmapDrawable).bitmap
        assertTrue("a large photo is decoded at a fraction", preview.width < 1280)
    }

    @Test
    fun upscalesByTheChosenFactorThroughTheImageServer() {
        // A new activity is launched for each factor, so no result or button state carries over
        // from the previous pass.
        for ((choice, factor) in listOf(R.id.radio2x to 2, R.id.radio4x to 4)) {
            val activity = launchMain()
            answerPick(activity, pngFile(10, 8))
            activity.process(choice)
            // This is checked before waitForStatus pumps the looper, so the button must already be
            // disabled by the click handler itself.
            assertFalse(activity.findViewById<View>(R.id.processBtn).isEnabled)
            assertEquals("✅ 处理完成", activity.waitForStatus())
            // The factor is 2 or 4, so a 10x8 source gives 20x16 or 40x32 in the label.
            assertEquals("放大 ${factor}x · ${10 * factor}x${8 * factor}", activity.text(R.id.resultInfo))
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.resultArea).visibility)
            assertTrue(activity.findViewById<View>(R.id.processBtn).isEnabled)
            val preview = (activity.findViewById<ImageView>(R.id.previewImage).drawable as BitmapDrawable).bitmap
            // The preview is 45% of the result width, rounded: 20 × 0.45 = 9 for 2x and 40 × 0.45
            // = 18 for 4x.
            assertEquals((10 * factor * 0.45f).roundToInt(), preview.width)
        }
    }

    @Test
    fun enhanceKeepsTheSize() {
        val activity = launchMain()
        answerPick(activity, pngFile(10, 8))
        activity.process(R.id.radioEnhance)
        assertEquals("✅ 处理完成", activity.waitForStatus())
        // The label still reads 2x, but the size stays 10x8 because the stub's enhance path scales
        // by 1.
        assertEquals("放大 2x · 10x8", activity.text(R.id.resultInfo))
    }

    @Test
    fun failuresShowTheirTextAndReenableTheButton() {
        // The file holds text, so the server cannot read it as an image and reports failure. The
        // expected message depends on whether the super-resolution or the enhance mode was chosen.
        val unreadable = File.createTempFile("picked", ".png").apply { writeText("not an image") }
        for ((choice, message) in listOf(R.id.radio4x to "超分处理失败", R.id.radioEnhance to "增强处理失败")) {
            val activity = launchMain()
            answerPick(activity, unreadable)
            activity.process(choice)
            assertEquals(message, activity.waitForStatus())
            assertTrue(activity.findViewById<View>(R.id.processBtn).isEnabled)
        }
        val activity = launchMain()
        // An empty file must give the picture-read failure message instead of either processing
        // failure.
        answerPick(activity, File.createTempFile("picked", ".png"))
        activity.process(R.id.radio2x)
        assertEquals("图片读取失败", activity.waitForStatus())
    }

    @Test
    fun savesTheResultToTheGalleryThroughMediaStore() {
        val activity = launchMain()
        answerPick(activity, pngFile(10, 8))
        activity.process(R.id.radio2x)
        activity.waitForStatus()
        val written = ByteArrayOutputStream()
        val resolver = shadowOf(activity.contentResolver)
        // The stream is bound to id 1, which the shadow resolver is expected to give the first
        // insert, so the PNG written there can be read back below.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written)
        activity.findViewById<View>(R.id.saveBtn).performClick()
        waitUntil { activity.text(R.id.statusText) == "✅ 已保存到相册" }
        val inserted = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserted.uri)
        with(inserted.contentValues) {
            // The name is a fixed prefix, eight digits, an underscore, six digits and .png.
            assertTrue(getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("Sample_Upscaled_\\d{8}_\\d{6}\\.png")))
            assertEquals("Pictures/SampleUpscaler", getAsString(MediaStore.Images.Media.RELATIVE_PATH))
            // The row is inserted as pending and, as asserted further down, cleared back to 0 by a
            // single update once the bytes are written.
            assertEquals(1, getAsInteger(MediaStore.Images.Media.IS_PENDING))
        }
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        val saved = ImageIO.read(written.toByteArray().inputStream())
        // A 10x8 pick processed at 2x must be saved as 20x16.
        assertEquals(20 to 16, saved.width to saved.height)
    }
}

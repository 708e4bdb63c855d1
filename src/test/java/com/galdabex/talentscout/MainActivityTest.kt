/*
 * Drives MainActivity under Robolectric through launch, camera capture, sharing and back. The test
 * plays the camera app itself: it taps takeImage, writes a JPEG with a chosen EXIF orientation to
 * the requested file, and delivers the result. Each test instance builds a fresh activity and a
 * fresh pictures folder. grantCameraApp must run before capture, or the tap asks for permission
 * instead of starting the camera.
 */
package com.galdabex.talentscout

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init { // FileProvider caches its roots per process; each test has a new external files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the cache is
     * cleared before setup() creates and resumes the activity and its FileProvider is first used.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * A var because capture(recreate = true) swaps in the recreated instance, and later lookups
     * must reach that one.
     */
    private var activity = controller.get()
    private val pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
    private val template = BitmapFactory.decodeStream(activity.assets.open("template.png"))

    /**
     * Builds the content URI the app is expected to hand out for a file in pictures, so intent
     * extras can be compared with plain equality.
     */
    private fun uriOf(name: String) =
        FileProvider.getUriForFile(activity, "com.galdabex.talentscout.fileprovider", File(pictures, name))

    /**
     * Fails with a cast error if capturedImage holds anything other than a BitmapDrawable.
     */
    private fun shown() = (activity.findViewById<ImageView>(R.id.capturedImage).drawable as BitmapDrawable).bitmap

    /**
     * Only red, green and blue are compared, each within 23, because JPEG encoding and scaling
     * shift colors. For example, FFFF0000 matches FFEE0A05, since the differences are 17, 10 and
     * 5.
     */
    private fun assertColor(expected: Int, actual: Int) =
        assertTrue("%08x ~ %08x".format(expected, actual), listOf(Color::red, Color::green, Color::blue)
            .all { abs(it(expected) - it(actual)) < 24 })

    /**
     * Without the CAMERA grant the tap only requests permission. Without a resolver for
     * ACTION_IMAGE_CAPTURE there is no camera app to start.
     */
    private fun grantCameraApp() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
    }

    /** Plays the camera app: taps takeImage, writes [photo] to the requested file and returns [result]. */
    private fun capture(photo: Bitmap, orientation: Int = ExifInterface.ORIENTATION_NORMAL, result: Int = Activity.RESULT_OK,
                        recreate: Boolean = false): IntentForResult {
        activity.findViewById<View>(R.id.takeImage).performClick()
        // Taken before any recreate, so the result can be delivered for the intent the old
        // instance started.
        val started = shadowOf(activity).nextStartedActivityForResult
        if (recreate) activity = controller.recreate().get() // the system recreates it while the camera is in front
        // Written to the file named in EXTRA_OUTPUT. The compressed JPEG carries no orientation
        // until the next step adds one.
        File(pictures, "teamScout.jpeg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(File(pictures, "teamScout.jpeg").path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()); saveAttributes()
        }
        // The result carries null data, so the activity has to read the photo from the file it
        // asked for.
        shadowOf(activity).receiveResult(started.intent, result, null)
        return started
    }

    /**
     * Draws 200x100 vertical stripes, one per color, using index x * n / 200. With two colors, x
     * 0..99 uses the first and x 100..199 the second.
     */
    private fun photo(vararg colors: Int) = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until width) for (y in 0 until height) setPixel(x, y, colors[x * colors.size / width])
    }

    @Test
    fun launchShowsTemplateHidesShareAndRequestsPermissions() {
        assertColor(template.getPixel(5, 5), shown().getPixel(5, 5))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sharePic).visibility)
        // The launch asks for camera and audio under request code 1.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
    }

    @Test
    fun captureLaysPhotoIntoTemplate() {
        grantCameraApp()
        val started = capture(photo(Color.RED))
        assertEquals(433, started.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        assertEquals(uriOf("teamScout.jpeg"), started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        val combined = BitmapFactory.decodeFile(File(pictures, "combined_image.jpeg").path)
        assertEquals(template.width to template.height, combined.width to combined.height)
        // Both the saved file and the displayed bitmap keep the template's pixels at three points
        // and carry the photo at two others.
        for (image in listOf(combined, shown())) {
            assertColor(template.getPixel(100, 100), image.getPixel(100, 100))
            assertColor(template.getPixel(900, 300), image.getPixel(900, 300))
            assertColor(template.getPixel(600, 470), image.getPixel(600, 470))
            assertColor(Color.RED, image.getPixel(520, 5))
            assertColor(Color.RED, image.getPixel(875, 440))
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sharePic).visibility)
    }

    @Test
    fun captureCases() {
        // Drains the start queue so the later null check sees only what the tap started.
        shadowOf(activity).nextStartedActivityForResult // the launch's permission request
        activity.findViewById<View>(R.id.takeImage).performClick()
        // Without the grant, the tap requests CAMERA alone under code 0 and launches no camera.
        assertEquals(0, shadowOf(activity).lastRequestedPermission.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        grantCameraApp()
        capture(photo(Color.RED), result = Activity.RESULT_CANCELED)
        // A cancelled capture leaves share hidden, writes no combined file and keeps the template
        // shown.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sharePic).visibility)
        assertFalse(File(pictures, "combined_image.jpeg").exists())
        assertColor(template.getPixel(600, 100), shown().getPixel(600, 100))

        // Stored sideways: red left, blue right; upright (turned 90 degrees clockwise) red is on top.
        capture(photo(Color.RED, Color.BLUE), ExifInterface.ORIENTATION_ROTATE_90)
        // After rotation, red is found near the top-right point and blue near the bottom-left one.
        assertColor(Color.RED, shown().getPixel(875, 10))
        assertColor(Color.BLUE, shown().getPixel(520, 440))

        capture(photo(Color.GREEN))
        // A later capture replaces the earlier photo.
        assertColor(Color.GREEN, shown().getPixel(700, 200))

        // The result arrives at a recreated instance, which must still combine the photo and show
        // share.
        capture(photo(Color.BLUE), recreate = true)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sharePic).visibility)
        assertColor(Color.BLUE, shown().getPixel(700, 200))
    }

    @Test
    fun shareSendsCombinedImage() {
        grantCameraApp()
        capture(photo(Color.RED))
        activity.findViewById<View>(R.id.sharePic).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(uriOf("combined_image.jpeg"), stream)
        // Reading the URI through the content resolver gives the same bytes as the file, so the
        // shared URI points at the combined image.
        assertArrayEquals(File(pictures, "combined_image.jpeg").readBytes(),
            activity.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
    }

    @Test
    fun backClosesTheTask() {
        // Back finishes the activity rather than leaving it open.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

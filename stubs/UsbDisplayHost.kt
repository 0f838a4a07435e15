/*
 * The start command's host: plays the system's part for the app under Robolectric and prints the
 * app's log. Run it with `mvn test -Dtest=UsbDisplayHost`; plain `mvn test` leaves it out.
 * It plugs in a display (its EDID from the hex file -Dedid=, by default the sample in stubs/),
 * launches MainActivity, opens the Version item, delivers the service's intents, grants the
 * screen-capture consent, draws the activity's screen as -Dframes= frames (3 by default), writes
 * what the display received to target/display/frame-N.jpg, then unplugs the display.
 */
package com.GaldeVia.usbdisplay.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import com.GaldeVia.usbdisplay.MainActivity
import com.GaldeVia.usbdisplay.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsbDisplayHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        val edidFile = System.getProperty("edid") ?: UsbDisplayStub.SAMPLE_EDID
        val device = UsbDisplayStub.plugIn(context, UsbDisplayStub.readEdid(edidFile))
        println("Host: display 0x%04X:0x%04X plugged in, EDID from %s".format(device.vendorId, device.productId, edidFile))
        val system = SystemStub()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_version)
        println("Host: toast: ${ShadowToast.getTextOfLatestToast()}")
        system.deliverServiceIntents()

        println("Host: screen-capture consent granted")
        ScreenCaptureStub.grant(activity)
        system.deliverServiceIntents()
        val reader = checkNotNull(ScreenFrameStub.reader()) { "the app is not capturing the screen" }
        println("Host: capturing at ${reader.width}x${reader.height}")
        repeat(System.getProperty("frames")?.toInt() ?: 3) {
            ScreenFrameStub.post(drawScreen(activity, reader.width, reader.height))
            shadowOf(Looper.getMainLooper()).idle()
        }

        val folder = File("target/display").apply { deleteRecursively(); mkdirs() }
        UsbDisplayStub.frames.forEachIndexed { i, jpeg -> File(folder, "frame-${i + 1}.jpg").writeBytes(jpeg) }
        val sizes = UsbDisplayStub.frames.map { BitmapFactory.decodeByteArray(it, 0, it.size) }
            .map { "${it.width}x${it.height}" }.distinct()
        println("Host: the display received ${UsbDisplayStub.frames.size} JPEG frames of $sizes, written to $folder")

        println("Host: unplugging the display")
        UsbDisplayStub.unplug(context)
        system.deliverServiceIntents()
        println("Host: mirroring service running: ${system.isServiceRunning()}")
    }

    /** The activity's window, scaled to fit a width x height frame. */
    private fun drawScreen(activity: MainActivity, width: Int, height: Int): Bitmap {
        // Only this activity's window is drawn, so the frame lacks the status bar and any other
        // windows a real screen capture would include.
        val decor = activity.window.decorView
        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        val scale = minOf(width.toFloat() / decor.width, height.toFloat() / decor.height)
        canvas.translate((width - decor.width * scale) / 2, (height - decor.height * scale) / 2)
        canvas.scale(scale, scale)
        decor.draw(canvas)
        return frame
    }
}

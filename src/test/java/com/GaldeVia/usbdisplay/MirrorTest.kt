/*
 * Runs the mirroring path end to end under Robolectric. UsbDisplayStub plugs in a display,
 * MainActivity starts and asks for screen-capture consent, and ScreenCaptureStub answers it.
 * SystemStub drives ScreenMirrorService, and ScreenFrameStub posts frames whose JPEGs land in
 * UsbDisplayStub.frames. Service starts, service stops and queued broadcasts take effect only when
 * deliverServiceIntents runs, so tests call it after each such step. tearDown destroys the
 * activity and delivers whatever that queues before resetting the statics.
 */
package com.GaldeVia.usbdisplay

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.GaldeVia.usbdisplay.stubs.ScreenCaptureStub
import com.GaldeVia.usbdisplay.stubs.ScreenFrameStub
import com.GaldeVia.usbdisplay.stubs.SystemStub
import com.GaldeVia.usbdisplay.stubs.UsbDisplayStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MirrorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val system = SystemStub()
    private var controller: ActivityController<MainActivity>? = null

    /** Plugs in a display with the sample EDID and lets MainActivity start and resume. */
    private fun start(productId: Int = 0x2104): MainActivity {
        // productId defaults to the device the app opens; another value lets a test check that
        // other devices are ignored.
        UsbDisplayStub.plugIn(context, UsbDisplayStub.readEdid(UsbDisplayStub.SAMPLE_EDID), productId)
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller = started
        system.deliverServiceIntents()
        return started.get()
    }

    private fun mirror(): ScreenCaptureStub {
        val projection = ScreenCaptureStub.grant(start())
        // Granting consent queues a service start, which only this call delivers.
        system.deliverServiceIntents()
        return projection
    }

    /**
     * A blank frame of the size MainActivity set from the EDID; post gives false when no capture
     * reader is open.
     */
    private fun postFrame() = ScreenFrameStub.post(
        Bitmap.createBitmap(MainActivity.screenWidth, MainActivity.screenHeight, Bitmap.Config.ARGB_8888)
    )

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        system.deliverServiceIntents()
        // The app's statics outlive the activity, as in one process
        MainActivity.mediaProjection = null
        MainActivity.screenWidth = 1920
        MainActivity.screenHeight = 1080
    }

    @Test
    fun connectReadsTheLargestEdidResolutionAndAsksConsent() {
        // Zeroing the size first proves that start sets it from the EDID rather than keeping the
        // 1920x1080 default.
        MainActivity.screenWidth = 0
        MainActivity.screenHeight = 0
        val activity = start()
        assertEquals(1920 to 1080, MainActivity.screenWidth to MainActivity.screenHeight)
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(system.isServiceRunning())
    }

    @Test
    fun anotherDeviceIsNotOpened() {
        val activity = start(productId = 0x2200)
        assertFalse(UsbHelper.checkConnection())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun grantedConsentMirrorsFramesAsJpegOfTheEdidSize() {
        mirror()
        assertTrue(ScreenMirror.isRecording)
        assertTrue(postFrame())
        val jpeg = UsbDisplayStub.frames.single()
        val frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(1920 to 1080, frame.width to frame.height)
    }

    @Test
    fun refusedConsentMirrorsNothing() {
        ScreenCaptureStub.refuse(start())
        system.deliverServiceIntents()
        assertNull(MainActivity.mediaProjection)
        assertFalse(ScreenMirror.isRecording)
        assertFalse(postFrame())
    }

    @Test
    fun projectionStoppedOutsideTheAppAsksConsentAgainOnResume() {
        val projection = mirror()
        projection.stop() // as the system or the user does, with the display still plugged in
        system.deliverServiceIntents()
        assertFalse(ScreenMirror.isRecording)
        // Pausing and resuming must ask for consent again, since the stopped projection can no
        // longer mirror.
        controller!!.pause().resume()
        assertNotNull(shadowOf(controller!!.get()).nextStartedActivityForResult)
    }

    @Test
    fun stickyRestartWithoutAnIntentKeepsTheServiceUp() {
        val service: Service = Robolectric.buildService(ScreenMirrorService::class.java).create().get()
        // A null intent, as on a sticky restart, must still give START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
    }

    @Test
    fun stopActionStopsMirrorProjectionAndLink() {
        val projection = mirror()
        context.startService(
            Intent(context, ScreenMirrorService::class.java).setAction(ScreenMirrorService.ACTION_STOP_MIRRORING)
        )
        system.deliverServiceIntents()
        assertFalse(ScreenMirror.isRecording)
        assertTrue(projection.stopped)
        assertFalse(UsbHelper.checkConnection())
    }

    @Test
    fun unplugStopsTheService() {
        mirror()
        UsbDisplayStub.unplug(context)
        system.deliverServiceIntents()
        assertFalse(system.isServiceRunning())
        assertFalse(ScreenMirror.isRecording)
    }

    @Test
    fun failedTransferAfterAGoodOneDropsTheLinkAndTheNextFrameStopsTheMirror() {
        val projection = mirror()
        postFrame()
        UsbDisplayStub.unplug(context) // its broadcast waits for the main looper
        // With the display gone, this transfer fails after a good one, so the link closes at once
        // while the mirror keeps recording.
        postFrame()
        assertFalse(UsbHelper.checkConnection())
        assertTrue(ScreenMirror.isRecording)
        // The next frame finds no link, so the mirror stops and stops the projection too; only the
        // first frame reached the display.
        postFrame()
        assertFalse(ScreenMirror.isRecording)
        assertTrue(projection.stopped)
        assertEquals(1, UsbDisplayStub.frames.size)

        // Once the mirror has stopped, resuming must leave no projection behind.
        controller!!.pause().resume()
        assertNull(MainActivity.mediaProjection)
    }

    @Test
    fun failedTransferBeforeTheFirstGoodOneKeepsTheLink() {
        start()
        UsbDisplayStub.unplug(context)
        // Before any good transfer, a failure gives -1 but leaves the link open, unlike the case
        // above.
        assertEquals(-1, UsbHelper().bulkTransfer(ByteArray(4), 4, 100))
        assertTrue(UsbHelper.checkConnection())
    }
}

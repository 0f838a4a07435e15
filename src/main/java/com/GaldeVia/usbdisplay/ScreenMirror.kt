/*
 * Streams the screen from a MediaProjection to the native encoder while a USB connection exists.
 * startMirror builds an ImageReader whose surface backs a VirtualDisplay, so each rendered frame
 * triggers the listener, which hands the RGBA buffer to JxEncode.jxStartEncode. The companion flag
 * isRecording is shared by all instances and blocks a second start. pauseMirror releases the
 * display and reader; stopMirror also stops and drops the projection, after which this instance
 * cannot create a display again.
 */
package com.GaldeVia.usbdisplay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import java.nio.ByteOrder

class ScreenMirror(
    private val context: Context,
    private var mediaProjection: MediaProjection?
) {
    companion object {
        private const val TAG = "ScreenMirror"

        /**
         * Volatile because it is set by start and stop calls and read from frame callbacks and
         * other instances. Only this class can change it.
         */
        @Volatile
        var isRecording = false
            private set
    }

    private var virtualDisplay: VirtualDisplay? = null
    private var imgReader: ImageReader? = null
    private var mSurface: Surface? = null


    /**
     * Starts mirroring the screen at the specified resolution.
     *
     * @param width Width of the screen.
     * @param height Height of the screen.
     */
    @SuppressLint("WrongConstant")
    fun startMirror(width: Int, height: Int) {
        if (isRecording) {
            Log.d(TAG, "Mirror is already started.")
            return
        }
        Log.d(TAG, "startMirror")
        // Set before anything is built so that a second call returns early. Both failure paths
        // below reset it to false.
        isRecording = true
        // Releases any display and reader left from an earlier run before new ones are created.
        pauseMirror()
        val density: Int = getScreenDensity()
        // At most two images are buffered. acquireLatestImage below skips to the newest one, so a
        // slow encoder drops frames instead of stalling capture.
        imgReader = ImageReader.newInstance(
            width, height,
            PixelFormat.RGBA_8888,
            2
        ).apply {
            // With a null handler, the listener runs on the Looper of the thread that called
            // startMirror.
            setOnImageAvailableListener({ reader ->

                var image: Image? = null
                try {
                    image = reader.acquireLatestImage()
                    if (image == null) {
                        return@setOnImageAvailableListener
                    }
                    val planes = image.planes

                    val buffer = planes[0].buffer.order(ByteOrder.BIG_ENDIAN)
                    if (buffer == null) {
                        image.close()
                        return@setOnImageAvailableListener
                    }
                    val pixelStride = planes[0].pixelStride
                    val rowStride = planes[0].rowStride
                    // Pitch is the row length in pixels, including padding. With 4-byte RGBA
                    // pixels and a 4352-byte row stride, pitch is 1088 even when the width is
                    // 1080.
                    val pitch = rowStride / pixelStride
                    Log.i(
                        TAG,
                        "Image Info: Width: ${image.width}, Height: ${image.height}"
                    )
                    Log.i(
                        TAG,
                        "Pixel Info: PixelStride: $pixelStride, RowStride: $rowStride, Pitch: $pitch"
                    )
                    // If the USB link is gone, the shared connection is cleared and the whole
                    // mirror, projection included, is torn down from inside this callback.
                    if (UsbHelper.checkConnection()) {
                        JxEncode.jxStartEncode(buffer, image.width, image.height, pitch, 0)
                    } else {
                        Log.e(TAG, "USB connection is not active")
                        UsbHelper.clear()
                        stopMirror()
                    }
                    image.close()
                    buffer.clear()
                } catch (e: Exception) {
                    Log.e(TAG, "Error acquiring latest image")
                    e.printStackTrace()
                } finally {
                    Log.i(TAG, "Image closed")
                    // Runs on every path, so the image is released even when the encoder call
                    // throws.
                    image?.close()
                }
            }, null)
        }
        mSurface = imgReader?.surface
        try {
            // A null mediaProjection, as after stopMirror, yields a null display through the safe
            // call and lands in the else branch below.
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                "ScreenMirror",
                width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                mSurface, null, null
            )
            if (virtualDisplay != null) {
                Log.d(TAG, "Mirror started successfully.")
            } else {
                // Clearing the flag lets a later startMirror try again. The reader created above
                // stays open until the next pause.
                isRecording = false
                Log.e(TAG, "virtualDisplay is null")
            }
        } catch (e: Exception) {
            isRecording = false
            Log.e(TAG, "Failed to start mirror.")
            e.printStackTrace()
        }
    }

    /**
     * Pauses screen mirroring. Releases virtual display and image reader.
     */
    fun pauseMirror() {
        // Release resources
        virtualDisplay?.release()
        virtualDisplay = null
        imgReader?.close()
        imgReader = null
        Log.i(TAG, "Screen mirroring paused.")
    }

    /**
     * Stops screen mirroring completely. Releases all resources, including MediaProjection.
     */
    fun stopMirror() {
        // Returns only when the mirror is fully stopped. A running mirror, or a projection still
        // held, is always torn down.
        if (!isRecording && mediaProjection == null) return
        isRecording = false
        pauseMirror()
        // Stopping the projection ends its capture, so mirroring again needs a new ScreenMirror
        // built with a fresh MediaProjection.
        mediaProjection?.stop()
        mediaProjection = null
        Log.i(TAG, "Screen mirroring fully stopped and resources released.")
    }

    /**
     * Both sizes are queried afresh from the default display's metrics on each access.
     */
    private val screenWidth: Int
        get() {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }
    private val screenHeight: Int
        get() {
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }

    /**
     * Dpi of the app's resources, passed to createVirtualDisplay as the display density.
     */
    private fun getScreenDensity(): Int {
        return context.resources.displayMetrics.densityDpi
    }
}

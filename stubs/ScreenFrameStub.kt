/*
 * Stand-in for the screen compositor: a Robolectric shadow of ImageReader (Robolectric's own hands
 * over zero-filled buffers and its acquireLatestImage never returns). It skips the native set-up,
 * keeps the listener, and post hands the open reader the newest frame, drawn from a Bitmap, as an
 * RGBA_8888 Image with one plane over a direct ByteBuffer.
 */
package com.GaldeVia.usbdisplay.stubs

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(ImageReader::class)
class ScreenFrameStub {
    @RealObject
    private lateinit var reader: ImageReader
    private var width = 0
    private var height = 0
    private val surface = Surface()
    private var listener: ImageReader.OnImageAvailableListener? = null
    private var latest: Image? = null

    @Implementation
    protected fun getWidth() = width

    @Implementation
    protected fun getHeight() = height

    @Implementation
    protected fun getSurface() = surface

    /**
     * The handler is ignored: post calls the listener at once on its own thread, not on the
     * handler's looper as ImageReader does.
     */
    @Implementation
    protected fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        this.listener = listener
    }

    @Implementation
    protected fun acquireLatestImage(): Image? = latest.also { latest = null }

    @Implementation
    protected fun close() {
        listener = null
        latest = null
        if (open === this) open = null
    }

    private class Frame(private val bitmap: Bitmap, private val pixels: ByteBuffer) : Image() {
        private val plane = object : Plane() {
            override fun getRowStride() = bitmap.rowBytes
            override fun getPixelStride() = 4
            override fun getBuffer() = pixels
        }

        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getWidth() = bitmap.width
        override fun getHeight() = bitmap.height
        /**
         * Reads the clock on every call, whereas an Image keeps one capture timestamp.
         */
        override fun getTimestamp() = System.nanoTime()
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf(plane)
        override fun close() {}
    }

    companion object {
        /** The newest reader that is not closed. */
        private var open: ScreenFrameStub? = null

        /**
         * format and maxImages are ignored, so this never throws for too many held images, as
         * ImageReader does.
         */
        @Implementation
        @JvmStatic
        fun newInstance(width: Int, height: Int, format: Int, maxImages: Int): ImageReader {
            val reader = Shadow.newInstanceOf(ImageReader::class.java)
            val shadow = Shadow.extract<ScreenFrameStub>(reader)
            shadow.width = width
            shadow.height = height
            open = shadow
            return reader
        }

        /** The open reader, or null when nothing is captured. */
        fun reader(): ImageReader? = open?.reader

        /** Hands the open reader a frame drawn from bitmap; false when no reader is open. */
        fun post(bitmap: Bitmap): Boolean {
            val shadow = open ?: return false
            val pixels = ByteBuffer.allocateDirect(bitmap.byteCount)
            bitmap.copyPixelsToBuffer(pixels)
            pixels.rewind()
            shadow.latest = Frame(bitmap, pixels)
            shadow.listener?.onImageAvailable(shadow.reader)
            return true
        }
    }
}

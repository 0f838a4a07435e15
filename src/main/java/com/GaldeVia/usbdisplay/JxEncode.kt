package com.GaldeVia.usbdisplay

import java.nio.ByteBuffer

/**
 * The init block runs once, on first use of any member. So the native library is loaded and jxInit
 * is called before any external function runs; jxInit's result is ignored.
 */
object JxEncode {
    init {
        System.loadLibrary("jxenc1.0")
        jxInit()
    }

    /**
     * Initializes the JPEG encoder library
     */
    external fun jxInit(): Int

    /**
     * Deletes the JPEG encoder library
     */
    external fun jxDelete()

    /**
     * Starts the JPEG encoder library
     */
    external fun jxStartEncode(
        inBuff: ByteBuffer,
        width: Int,
        height: Int,
        pitch: Int,
        rotate: Int
    )

    /**
     * Returns the message string from jni
     */
    external fun JxGetMessage(outBuff: CharArray): Int

    /**
     * Returns the encoder version
     */
    external fun jxVersion(): Int

    external fun JpegEncode(
        inBuff: ByteBuffer,
        width: Int,
        height: Int
    )

    external fun jxSetResolution(
        width: Int,
        height: Int
    )
}

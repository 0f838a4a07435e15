/*
 * Every level goes first to android.util.Log and then to append, which writes lines like "<time>
 * D/Tag: text" with a millisecond, US-locale timestamp. Until initialize sets logFile, the ?. call
 * skips the file write.
 */
package com.GaldeVia.usbdisplay

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes each message to logcat and, once initialized, appends it to usbdisplay.log in the app's
 * files folder.
 */
object Logger {
    private const val LOG_FILE = "usbdisplay.log"

    /**
     * Volatile so that the file set by initialize is seen by threads that log afterwards.
     */
    @Volatile
    private var logFile: File? = null

    fun initialize(context: Context) {
        logFile = File(context.filesDir, LOG_FILE)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
        append("D", tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
        append("I", tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
        append("E", tag, message)
    }

    private fun append(level: String, tag: String, message: String) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        logFile?.appendText("$time $level/$tag: $message\n")
    }
}

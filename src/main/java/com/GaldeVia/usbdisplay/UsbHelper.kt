/*
 * Wraps one USB device connection kept in the companion, so every UsbHelper instance transfers
 * over the same connection and endpoint. initialize must run before any transfer. It also sets
 * isInitial, which stays true until the first successful bulk transfer. After that, a transfer
 * returning -1 counts as a disconnect: the connection is closed and nulled, checkConnection turns
 * false, and later calls return -1 without touching the device.
 */
package com.GaldeVia.usbdisplay

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.util.Log

class UsbHelper {

    private fun logError(functionName: String, result: Int) {
        Log.e(TAG, "$functionName failed with result: $result")
    }
    /**
     * Returns the byte count on success, or -1 when no connection is held. Other negative results
     * are logged and passed through.
     */
    fun bulkTransfer(buffer: ByteArray, length: Int, timeout: Int): Int {
        // The volatile fields are copied once, so the whole call sees one consistent state even if
        // clear or initialize runs at the same time.
        val ep = endpoint
        val connect = mConnect
        val isInit = isInitial
        if (connect == null) {
            Log.e(TAG, "bulkTransfer: mConnect is null")
            return -1
        }
        val result = connect.bulkTransfer(ep, buffer, length, timeout)
        if (result < 0) {
            logError("bulkTransfer", result)
            // During the initial phase a -1 is only logged, so transfers can be retried before the
            // first success.
            if (result == -1 && !isInit) {
                Log.e(TAG, "bulkTransfer: USB device is disconnected")
                connect.close()
                mConnect = null
                return -1
            }
            Log.e(TAG, "bulkTransfer failed with result: $result")
            if (isInit) Log.e(TAG, "UsbHelper have initialized with another instance and bulkTransfer failed with result: $result")
        }
        else {
            Log.d(TAG, "bulkTransfer result: $result")
            // The first successful bulk transfer ends the initial phase for every instance.
            isInitial = false
        }
        return result
    }

    /**
     * Handles a disconnect the same way as bulkTransfer but never clears isInitial, so only a bulk
     * transfer ends the initial phase.
     */
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int, timeout: Int): Int {
        val connect = mConnect
        val isInit = isInitial
        if (connect == null) {
            Log.e(TAG, "controlTransfer mConnect is null")
            return -1
        }
        val result = connect.controlTransfer(requestType, request, value, index, buffer, length, timeout)
        if (result < 0) {
            logError("controlTransfer", result)
            if (result == -1 && !isInit) {
                Log.e(TAG, "controlTransfer: USB device is disconnected")
                connect.close()
                mConnect = null
            }
        }
        Log.d(TAG, "controlTransfer result: $result")
        return result
    }
    fun close() {
        Log.i(TAG, "Jni close")
    }
    companion object {
        private const val TAG = "UsbHelper"

        @Volatile
        private var mConnect: UsbDeviceConnection? = null

        @Volatile
        private var controlInterface: UsbInterface? = null

        @Volatile
        private var endpoint: UsbEndpoint? = null

        @Volatile
        private var isInitial = false

        fun initialize(connection: UsbDeviceConnection, usbinterface: UsbInterface, ep: UsbEndpoint) {
            mConnect = connection
            controlInterface = usbinterface
            endpoint = ep
            isInitial = true
        }

        /**
         * Leaves isInitial unchanged; a later initialize sets it to true again.
         */
        fun clear() {
            mConnect?.close()
            mConnect = null
            controlInterface = null
            endpoint = null
        }

        fun checkConnection(): Boolean = mConnect != null
    }
}

/*
 * Stand-in for the USB display device: a Robolectric shadow of UsbDeviceConnection. It answers the
 * display's requests from the EDID it was plugged in with (0xC1/0x41 value 0: the EDID size, 2
 * bytes little-endian; value n >= 1: EDID bank n, 128 bytes; 0xC1/0x40: a 2-byte status) and keeps
 * each bulk transfer as a received frame. plugIn registers the display, whose configuration holds
 * an interface "DISP" with one bulk OUT endpoint, with ShadowUsbManager with permission, as after
 * the user picks the app for the attached display. unplug removes it and sends
 * ACTION_USB_DEVICE_DETACHED; unplugged, every transfer returns -1.
 */
package com.GaldeVia.usbdisplay.stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDeviceConnection::class)
class UsbDisplayStub {

    /**
     * index and timeout are ignored and the answer comes at once; UsbDeviceConnection waits up to
     * timeout ms and gives -1 when the device does not answer.
     */
    @Implementation
    protected fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int, timeout: Int
    ): Int {
        val data = edid ?: return -1
        val answer = when {
            requestType == 0xC1 && request == 0x41 && value == 0 ->
                byteArrayOf(data.size.toByte(), (data.size shr 8).toByte())
            requestType == 0xC1 && request == 0x41 && value * 128 <= data.size ->
                data.copyOfRange((value - 1) * 128, value * 128)
            requestType == 0xC1 && request == 0x40 -> byteArrayOf(0, 0)
            else -> return -1
        }
        val count = minOf(length, answer.size)
        answer.copyInto(buffer, 0, 0, count)
        return count
    }

    /**
     * endpoint and timeout are ignored and every length is taken at once, while
     * UsbDeviceConnection sends on the endpoint and gives -1 on a timeout.
     */
    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (edid == null) return -1
        frames.add(buffer.copyOf(length))
        return length
    }

    companion object {
        const val VENDOR_ID = 0x34C7
        const val SAMPLE_EDID = "stubs/edid-1920x1080.hex"

        /** The frames the plugged-in display received, in order. */
        val frames = mutableListOf<ByteArray>()

        private var edid: ByteArray? = null
        private var device: UsbDevice? = null

        /** Reads an EDID written as hex bytes, any white space between them. */
        fun readEdid(path: String): ByteArray =
            File(path).readText().split(Regex("\\s+")).filter { it.isNotEmpty() }
                .map { it.toInt(16).toByte() }.toByteArray()

        fun plugIn(context: Context, edidBytes: ByteArray, productId: Int = 0x2104): UsbDevice {
            val endpoint = UsbEndpoint(
                0x01 or UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0
            )
            val display = UsbInterface(0, 0, "DISP", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
            display.setEndpoints(arrayOf(endpoint))
            val configuration = UsbConfiguration(1, "USB display", 0, 250)
            configuration.setInterfaces(arrayOf(display))
            val plugged = UsbDevice.Builder(
                "/dev/bus/usb/001/002", VENDOR_ID, productId, 0, 0, 0, "GaldeVia", "USB display", "1.0",
                arrayOf(configuration), "0001", false, false, false, false, false
            ).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String) = "0001"
            })
            usbManager(context).addOrUpdateUsbDevice(plugged, true)
            frames.clear()
            edid = edidBytes
            device = plugged
            return plugged
        }

        fun unplug(context: Context) {
            val plugged = device ?: return
            usbManager(context).removeUsbDevice(plugged)
            edid = null
            device = null
            context.sendBroadcast(
                Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged)
            )
        }

        private fun usbManager(context: Context) =
            shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)
    }
}

package com.GaldeVia.usbdisplay

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class MainActivity : AppCompatActivity() {
    // Companion object to hold shared state and constants
    companion object {
        /**
         * Volatile, so a write from processUSBConnection is seen by threads that later read it.
         * The default 1920x1080 applies until an EDID read succeeds.
         */
        @Volatile
        var screenWidth = 1920

        @Volatile
        var screenHeight = 1080

        private const val TAG = "MainActivity"
        private const val REQUEST_CODE_SCREEN_CAPTURE = 100
        /**
         * A device is handled only when its vendor and product id pair exactly matches one entry.
         */
        private val supportedDevices = listOf(
            Pair(0x34C7, 0x2104),
            Pair(0x34C7, 0x2105),
            Pair(0x34C7, 0x2114),
            Pair(0x34C7, 0x2115)
        )

        /**
         * Null means no projection is held. It is set on consent and cleared when the USB link is
         * lost.
         */
        @Volatile
        var mediaProjection: MediaProjection? = null
    }

    private lateinit var usbHelper: UsbHelper

    private lateinit var mUSBManager: UsbManager

    private lateinit var startScreenCaptureLauncher: ActivityResultLauncher<Intent>
    private var screenMirror: ScreenMirror? = null
    private val mediaProjectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            Log.d("MediaProjection", "Media projection stopped")
            // The service then clears the USB link, so the next onResume connects again and asks
            // for consent.
            stopService(Intent(this@MainActivity, ScreenMirrorService::class.java))
        }

        override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
            Log.d("MediaProjection", "Captured content visibility changed: $isVisible")
        }

        override fun onCapturedContentResize(width: Int, height: Int) {
            Log.d("MediaProjection", "Captured content resized to: ${width}x${height}")
        }
    }
    /**
     * True while the consent request is outstanding.
     */
    private var syncCaptureLauncher = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Logger.initialize(this)
        Logger.i(TAG, "onCreate")

        // Register the activity result launcher
        startScreenCaptureLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    Log.i(TAG, "Screen capture permission granted")
                    val mediaProjectionManager = getSystemService(
                        MEDIA_PROJECTION_SERVICE
                    ) as MediaProjectionManager
                    mediaProjection = mediaProjectionManager.getMediaProjection(
                        result.resultCode,
                        result.data!!
                    )
                    // Callbacks are delivered on the main looper.
                    mediaProjection?.registerCallback(
                        mediaProjectionCallback,
                        Handler(Looper.getMainLooper())
                    )
                    Log.d(TAG, "mediaProjection: $mediaProjection")
                    Logger.d(TAG, "start ScreenMirrorService and start mirroring")
                    val intent = Intent(this, ScreenMirrorService::class.java)
                        .setAction(ScreenMirrorService.ACTION_START_MIRRORING)
                    startMirrorService(intent)
                    try {
                        // A failure to background the task is logged, and mirroring continues.
                        moveTaskToBack(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to moveTaskToBack", e)
                    }
                } else {
                    Logger.d(TAG, "Screen capture permission reject!!!")
                }

                // Cleared on both grant and reject, so later onResume calls check the connection
                // again.
                syncCaptureLauncher = false
            }

        // Register USB
        val filterUsb = IntentFilter()
        filterUsb.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        registerReceiver(usbReceiver, filterUsb)
        Log.i(TAG,
            "20240809_154720, code: 18,\n JxEncode version: ${JxEncode.jxVersion()}")
    }

    override fun onStart() {
        super.onStart()
        Log.i(TAG, "onStart")
    }

    private fun requestScreenCapturePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val intent = Intent(this, ScreenMirrorService::class.java)
            startMirrorService(intent)
        }
        // The service start above happens even when an existing projection is reused. Returning
        // here avoids asking the user for consent again while a projection is held.
        if (mediaProjection != null) return
        val mediaProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
        // Set before launching so that onResume skips checkConnection while the consent request is
        // outstanding. The result callback clears it on either outcome.
        syncCaptureLauncher = true
        startScreenCaptureLauncher.launch(captureIntent)
    }

    fun checkConnection() {
        if (!UsbHelper.checkConnection()) {
            // USB disconnected while mirroring
            mediaProjection?.unregisterCallback(mediaProjectionCallback)
            mediaProjection = null
            processUSBDevices()
        } else {
            var result = getUsbStatus()
            // Retry the status request a few times while it fails with an error other than -1
            var retries = 0
            // At most four requests in total. A result of -1 ends the retries at once, and -1 is
            // also what getUsbStatus returns before usbHelper is set up.
            while (result < 0 && result != -1 && retries < 3) {
                result = getUsbStatus()
                retries++
            }
            if (result < 0) {
                // USB disconnected while mirroring
                mediaProjection?.unregisterCallback(mediaProjectionCallback)
                mediaProjection = null
                processUSBDevices()
            } else {
                if (!ScreenMirror.isRecording) {
                    // If USB is connected but mediaProjection has stopped, try to re-execute
                    // USB device detection, and that will requestScreenCapturePermission()
                    processUSBDevices()
                }
            }
        }
    }

    private fun processUSBDevices() {
        Log.i(TAG, "processUSBDevices")
        // init
        UsbHelper.clear()
        // 1. Get UsbManager
        mUSBManager = getSystemService(USB_SERVICE) as UsbManager
        // 2. Check if there are any connected USB devices
        val deviceList: HashMap<String, UsbDevice>? = mUSBManager.deviceList
        // A null or empty list leaves UsbHelper cleared and nothing initialized.
        if (deviceList.isNullOrEmpty()) {
            Logger.d(TAG, "deviceList is empty")
        } else {
            Logger.d(TAG, "deviceList is not empty")
            // 3. Iterate over the connected USB devices to find a match with any of the supported devices
            for (device in deviceList.values) {
                // Stops at the first supported device that exposes a DISP interface. Any later
                // devices are not opened.
                if (processDevice(device)) {
                    break
                }
            }
            Logger.d(TAG, "deviceList processed")
        }
    }

    private fun processDevice(device: UsbDevice): Boolean {
        Log.d(TAG,
            "device: 0x${device.vendorId.toString(16)} 0x${device.productId.toString(16)}")
        if (supportedDevices.contains(Pair(device.vendorId, device.productId))) {
            // Without permission the device is only logged and false is returned, so the loop
            // moves on to the next device.
            if (!mUSBManager.hasPermission(device)) {
                Log.i(
                    ">>>>>",
                    "try to get permission: 0x${device.vendorId.toString(16)} 0x${
                        device.productId.toString(16)
                    }"
                )
            } else {
                val usbConnection = mUSBManager.openDevice(device)
                if (usbConnection != null) {
                    Logger.d(TAG, "usbConnection: $usbConnection")
                    return processUSBConnection(device, usbConnection)
                } else {
                    Logger.d(TAG, "usbConnection is null")
                }
            }
        }
        return false
    }


    private fun processUSBConnection(
        device: UsbDevice,
        usbConnection: UsbDeviceConnection
    ): Boolean {
        // Iterate through the device's interfaces
        for (i in 0..<device.interfaceCount) {
            val usbInterface: UsbInterface = device.getInterface(i)
            // Check if the interface name is "DISP"
            // Get the interface name
            when (val interfaceName = usbInterface.name) {
                "DISP" -> {
                    Logger.i(
                        TAG,
                        "Interface Name: $interfaceName, Interface: $i, Endpoint Count: ${usbInterface.endpointCount}"
                    )

                    // Find the "DISP" endpoint
                    usbHelper = UsbHelper()
                    // Uses endpoint 0, so the DISP interface must have at least one endpoint.
                    val dispEndpoint = usbInterface.getEndpoint(0)
                    UsbHelper.initialize(usbConnection, usbInterface, dispEndpoint)

                    // Get EDID size
                    val edidSize = getEdidSize()
                    // A failure is only logged. -1 is still passed to getEDID, which returns null
                    // for it.
                    if (edidSize != -1) {
                        Logger.i(TAG, "EDID Size: $edidSize")
                    } else {
                        Logger.e(TAG, "Failed to get EDID size")
                    }

                    // Get EDID
                    getEDID(edidSize)?.let {
                        // Only overwritten when the EDID yields a resolution. Otherwise the
                        // previous values, 1920x1080 at start, remain.
                        screenWidth = it.first
                        screenHeight = it.second
                    }

                    // Request screen capture permission
                    requestScreenCapturePermission()

                    return true
                }
            }
        }
        usbConnection.close()
        return false
    }

    /*
    When your activity is visible to the user again after it has been stopped,
    the system calls your activity's onRestart(), onStart(), and then onResume(),
    again in that order. You don't need to implement onRestart() unless, for some
    reason, you need to perform some special work during these transitional states.
    */
    override fun onRestart() {
        super.onRestart()
        Log.i(TAG, "onRestart")
    }

    /*
    If you implemented onPause() and onStop(), then onResume() gets called when the activity
    returns to a foreground state again from the background (stopped) state. Or is first
    called after the activity has been (re)created.
    */

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume")
        // Device connected, try to handle the connection
        if (!syncCaptureLauncher) {
            // async inside runBlocking runs on this same main thread, so checkConnection finishes
            // before onResume returns. The result is Unit.
            val result = runBlocking {
                async {
                    checkConnection()
                }.await()
            }
            Logger.d(TAG, "is checkConnection function blocking?: $result")
        }
    }

    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause")
    }

    /*
    When your activity is no longer visible to the user, it has entered the Stopped state,
    and the system invokes the onStop() callback. This may occur because the activity is being
    destroyed, or because an existing activity is being resumed and covering the stopped activity.
    In any case, the completely stopped/hidden activity instance and its data is kept until
    the system needs the memory again. Once the activity is stopped, the system might kill
    the process containing it at any time to reclaim memory.
    */

    override fun onStop() {
        super.onStop()
        Log.i(TAG, "onStop")
    }

    override fun onBackPressed() {
        Log.i(TAG, "onBackPressed")
        try {
            moveTaskToBack(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to moveTaskToBack", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy")
        // Unregister USB
        unregisterReceiver(usbReceiver)
        // Stop the mirroring service
        val serviceIntent = Intent(this, ScreenMirrorService::class.java)
        // Destroying the activity also stops the mirroring service.
        stopService(serviceIntent)
    }

    // inflate menu.xml into action bar
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    // toast version info
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_version -> {
            Logger.d(TAG, "touch action version")
            Toast.makeText(
                applicationContext,
                "20240809_154720, code: 18,\n JxEncode version: ${JxEncode.jxVersion()}",
                Toast.LENGTH_LONG
            ).show()
            super.onOptionsItemSelected(item)
        }

        else -> {
            // The user's action isn't recognized.
            // Invoke the superclass to handle it.
            super.onOptionsItemSelected(item)
        }
    }

    // Broadcast Receiver to handle USB device detached event
    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // From TIRAMISU the typed getParcelableExtra is used. Earlier releases only
                    // have the untyped form.
                    val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    }
                    // A broadcast without a device extra is ignored.
                    device?.let {
                        Log.i("UsbReceiver", "USB device detached: ${it.deviceName}")
                        handleUsbDeviceDetached(it)
                    }
                }
            }
        }
    }

    private fun restartService() {
        val serviceIntent = Intent(this, ScreenMirrorService::class.java)
        stopService(serviceIntent)  // 停止 Service
        // Loop to check if the service has completely stopped
        while (isServiceRunning()) {
        }
        // Once the service is confirmed to be stopped, start it again
        startMirrorService(serviceIntent) // 启动 Service
    }

    // Helper function to check if the service is running
    private fun isServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE lists running services without a cap. The match is by service class name
        // only.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (ScreenMirrorService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    // 啟動前景 Service
    private fun startMirrorService(intent: Intent) {
        // 檢查 SDK 版本，使用適當的啟動方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    private fun showLaunchBoard(resources: Resources) {
        Log.i(TAG, "JxUsbVirtualDisplay - Showing Launch Board")
        val options = BitmapFactory.Options().apply {
            // Keeps the drawable at its stored pixel size regardless of screen density, so width
            // and height match the copied pixels.
            inScaled = false // Avoid scaling the bitmap
        }
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.waves, options)
        if (bitmap != null) {
            try {
                val width = bitmap.width
                val height = bitmap.height
                // byteCount is the exact size copyPixelsToBuffer needs for this bitmap.
                val byteBuffer = ByteBuffer.allocateDirect(bitmap.byteCount)
                byteBuffer.rewind()
                bitmap.copyPixelsToBuffer(byteBuffer)

                Log.i(
                    TAG,
                    "Launching board dimensions: ${width}x${height}, ByteCount: ${bitmap.byteCount}"
                )

                // Use jxStartEncode for launch board
                JxEncode.jxStartEncode(byteBuffer, width, height, width, 0)
                Log.i(TAG, "Encoding launch board completed")
            } finally {
                // Recycled in finally, so the bitmap is freed even if encoding throws.
                bitmap.recycle()
            }
        } else {
            Log.e(TAG, "Failed to decode resource: R.drawable.waves")
        }
    }

    fun testEncode(resources: Resources): String {
        val options = BitmapFactory.Options().apply {
            inScaled = false // Avoid scaling the bitmap
        }
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.waves, options)
        if (bitmap == null) {
            Log.e(TAG, "Failed to decode resource: R.drawable.waves")
            // An empty string signals that the resource could not be decoded.
            return ""
        }
        val byteBuffer = ByteBuffer.allocateDirect(bitmap.byteCount)
        val width = bitmap.width
        val height = bitmap.height
        bitmap.copyPixelsToBuffer(byteBuffer)
        Log.d(TAG, "buffer: $byteBuffer, width: $width, height: $height")
        JxEncode.JpegEncode(byteBuffer, width, height)
        Log.d(TAG, "JpegEncode success")
        // Read the encoder message and strip the trailing NUL characters
        val message = CharArray(256)
        JxEncode.JxGetMessage(message)
        bitmap.recycle()
        return String(message).trimEnd('\u0000')
    }

    private fun getEdidSize(): Int {
        Log.i(TAG, "GetEdidSize")
        val sizeBuffer = ByteArray(2)
        val result = usbHelper.controlTransfer(
            0xC1,   // bmRequestType
            0x41,   // bRequest
            0x00,   // wValue
            0x00,   // wIndex
            sizeBuffer, // data
            2,      // length
            500     // timeout
        )

        return if (result != -1) {
            (sizeBuffer[0].toInt() and 0xFF) or ((sizeBuffer[1].toInt() and 0xFF) shl 8)
        } else {
            Logger.d(TAG, "Control transfer failed")
            -1
        }
    }

    private fun getUsbStatus(): Int {
        // Before any DISP interface has been found, usbHelper is unset. -1 then makes
        // checkConnection treat the device as disconnected without retrying.
        if (!::usbHelper.isInitialized) return -1
        Log.i(TAG, "GetUsbStatus")
        val statusBuffer = ByteArray(2)
        val result = usbHelper.controlTransfer(
            0xC1,   // bmRequestType
            0x40,   // bRequest
            0x00,   // wValue
            0x00,   // wIndex
            statusBuffer, // data
            2,      // length
            500     // timeout
        )

        // Returns the transfer result (a byte count, or a negative error), not the two-byte status
        // value. That value is only logged.
        return if (result >= 0) {
            Log.i(
                TAG,
                "getUsbStatus result: ${(statusBuffer[0].toInt() and 0xFF) or ((statusBuffer[1].toInt() and 0xFF) shl 8)}"
            )
            result
        } else {
            Logger.d(TAG, "Control transfer failed")
            result
        }
    }

    private fun getEDID(edidSize: Int): Triple<Int, Int, Int>? {
        Log.i(TAG, "Get EDID")
        if (edidSize < 0) return null
        val edidBuffer = ByteBuffer.wrap(ByteArray(edidSize))
        // Whole 128-byte banks only. 256 gives 2 banks, and 300 also gives 2, leaving the last 44
        // bytes zero. A size of 0 requests nothing and parses an empty array.
        val edidBanks = edidSize / 128

        // Banks are requested through wValue starting at 1. wValue 0 with the same request returns
        // the size.
        for (edidBank in 1..edidBanks) {
            val bankBuffer = ByteArray(128)
            val result = usbHelper.controlTransfer(
                0xC1,    // bmRequestType
                0x41,    // bRequest
                edidBank, // wValue
                0x00,    // wIndex
                bankBuffer, // data
                128,   // length
                500    // timeout
            )

            if (result != -1) {
                // At most edidBanks * 128 bytes are put, which never exceeds edidSize, so the
                // buffer cannot overflow.
                edidBuffer.put(bankBuffer)
            } else {
                Logger.d(TAG, "Control transfer failed for bank $edidBank")
                return null
            }
        }

        // Parse the EDID buffer
        val edidParser = EdidParser()
        edidParser.parse(edidBuffer.array())
        val resolutions = edidParser.resolutions
        for ((width, height, refreshRate) in resolutions) {
            Log.i(TAG, "Resolution: ${width}x${height} @ ${refreshRate}Hz")
        }
        // Takes the largest entry by area, the first of equal ones. It is null when no resolution
        // was parsed, which leaves the screen size unchanged.
        val largest = resolutions.maxByOrNull { it.first * it.second }
        return if (largest != null)
            Triple(largest.first.toInt(), largest.second.toInt(), largest.third.toInt())
        else
            null
    }

    private fun setResolution(width: Int, height: Int): Int {
        // Width then height as little-endian 16-bit values. 1920x1080 becomes bytes 80 07 38 04.
        // toShort keeps only the low 16 bits.
        val buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putShort(width.toShort())
        buffer.putShort(height.toShort())

        return usbHelper.controlTransfer(
            0x41,   // bmRequestType
            0x81,        // bRequest
            0x00,        // wValue
            0x00,        // wIndex
            buffer.array(), // data
            4,     // length
            500    // timeout
        )
    }

    private fun handleUsbDeviceDetached(device: UsbDevice) {
        Log.i(TAG, "Handling USB device detached: ${device.deviceName}")
        // Any detached device stops the service. The device is not compared with the one in use.
        stopService(Intent(this, ScreenMirrorService::class.java))
    }
}

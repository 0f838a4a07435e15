/*
 * Keeps screen mirroring running in a foreground service driven by intent actions. onCreate posts
 * an ongoing notification and enters the foreground before any command is handled. The start
 * action builds a fresh ScreenMirror from the projection and screen size that MainActivity holds
 * statically. The stop action clears the USB link, stops the mirror and stops the service, and
 * onDestroy runs that same stop path.
 */
package com.GaldeVia.usbdisplay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class ScreenMirrorService : Service() {
    companion object{
        private const val TAG = "ScreenMirrorService"
        const val ACTION_START_MIRRORING = "com.GaldeVia.usbdisplay.action.START_MIRRORING"
        const val ACTION_STOP_MIRRORING = "com.GaldeVia.usbdisplay.action.STOP_MIRRORING"
        private const val NOTIFICATION_CHANNEL_ID = "screen_mirror_service_channel"
        private const val CHANNEL_NAME = "Screen Mirroring Service"
        const val NOTIFICATION_ID = 101
    }
    private var screenMirror: ScreenMirror? = null
    /**
     * Captured when the service object is constructed. startMirroring reads it again, so a
     * projection obtained later is still used.
     */
    private var mediaProjection: MediaProjection? = MainActivity.mediaProjection

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Unknown actions, and a null intent, do nothing; the service stays in the foreground without
     * mirroring.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_MIRRORING -> {
                startMirroring()
            }
            ACTION_STOP_MIRRORING -> {
                stopMirroring()
            }
        }
        // Asks the system to recreate the service if its process is killed. The recreated service
        // gets a null intent unless start commands are pending.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // Initialize service components here
        createNotificationChannel()
        val notification = createNotification()

        // Start the service as a foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the media-projection service type is declared, which allows capture
            // while in the foreground.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Notifications for screen mirroring service"

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopMirroring()
    }

    private fun startMirroring() {
        mediaProjection = MainActivity.mediaProjection
        // Any mirror from an earlier start is stopped and dropped before a new one is created, so
        // only one runs at a time.
        if (screenMirror != null)
        {
            screenMirror?.stopMirror()
            screenMirror = null
        }
        if (mediaProjection != null) {
            screenMirror = ScreenMirror(this, mediaProjection).apply {
                // The capture size comes from the screen size stored in MainActivity.
                startMirror(MainActivity.screenWidth, MainActivity.screenHeight)
            }
        } else {
            Logger.d(TAG, "MediaProjection is null.")
        }
    }

    private fun stopMirroring() {
        // The USB connection is cleared first, so any frame arriving before the mirror stops finds
        // no connection.
        UsbHelper.clear()
        screenMirror?.stopMirror()
        screenMirror = null
        stopSelf()
    }

    private fun createNotification(): Notification {
        // Before Android O there are no channels, so the builder takes no channel id.
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        } else {
            NotificationCompat.Builder(this)
        }

        notificationBuilder.setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Screen Mirror Service is running")
            .setContentText("This is a foreground service")

        return notificationBuilder.build()
    }


}

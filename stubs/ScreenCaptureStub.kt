/*
 * Stand-in for the screen-capture consent and the projection it grants. grant answers the
 * activity's pending consent request as the system's dialog does when the user agrees: RESULT_OK
 * with a projection token (this IMediaProjection.Stub) in the extra
 * "android.media.projection.extra.EXTRA_MEDIA_PROJECTION". refuse answers RESULT_CANCELED.
 */
package com.GaldeVia.usbdisplay.stubs

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import org.robolectric.Shadows.shadowOf

class ScreenCaptureStub : IMediaProjection.Stub() {
    var stopped = false
        private set
    private val callbacks = mutableListOf<IMediaProjectionCallback>()

    override fun start(callback: IMediaProjectionCallback) {
        callbacks.add(callback)
    }

    override fun stop() {
        stopped = true
        callbacks.toList().forEach { it.onStop() }
    }

    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags

    override fun registerCallback(callback: IMediaProjectionCallback) {
        callbacks.add(callback)
    }

    override fun unregisterCallback(callback: IMediaProjectionCallback) {
        callbacks.remove(callback)
    }

    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    /**
     * setLaunchCookie and setTaskId ignore their arguments, so getLaunchCookie stays null and
     * getTaskId stays -1, whereas the system's projection returns what was set.
     */
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun getTaskId() = -1
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = !stopped
    override fun notifyVirtualDisplayCreated(displayId: Int) {}

    companion object {
        fun grant(activity: Activity): ScreenCaptureStub {
            val projection = ScreenCaptureStub()
            val token = Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection) }
            answer(activity, Activity.RESULT_OK, Intent().putExtras(token))
            return projection
        }

        fun refuse(activity: Activity) = answer(activity, Activity.RESULT_CANCELED, null)

        private fun answer(activity: Activity, resultCode: Int, data: Intent?) {
            val shadow = shadowOf(activity)
            val request = checkNotNull(shadow.nextStartedActivityForResult) { "no consent request" }
            shadow.receiveResult(request.intent, resultCode, data)
        }
    }
}

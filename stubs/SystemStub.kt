/*
 * The system's part in running ScreenMirrorService, which Robolectric only records: each intent the
 * app starts the service with goes to one ScreenMirrorService instance (created on the first), and
 * stopService, or the service's own stopSelf, destroys it.
 */
package com.GaldeVia.usbdisplay.stubs

import android.os.Looper
import com.GaldeVia.usbdisplay.ScreenMirrorService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class SystemStub {
    private var service: ServiceController<ScreenMirrorService>? = null
    private var startId = 0

    /** Delivers what the app asked of the service since the last call, and runs the main looper. */
    fun deliverServiceIntents() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (application.nextStoppedService != null) {
                destroy()
                continue
            }
            val intent = application.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(ScreenMirrorService::class.java, intent)
                .create().also { service = it }
            // flags are always 0, unlike Android, which sets START_FLAG_REDELIVERY or
            // START_FLAG_RETRY when it delivers an intent again.
            controller.get().onStartCommand(intent, 0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) destroy()
        }
    }

    fun isServiceRunning() = service != null

    private fun destroy() {
        service?.destroy()
        service = null
    }
}

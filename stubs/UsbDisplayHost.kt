/*
 * The start command's host: plays the system's part for the app under Robolectric and prints the
 * app's log. Run it with `mvn test -Dtest=UsbDisplayHost`; plain `mvn test` leaves it out.
 */
package com.GaldeVia.usbdisplay.stubs

import com.GaldeVia.usbdisplay.MainActivity
import com.GaldeVia.usbdisplay.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsbDisplayHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_version)
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}

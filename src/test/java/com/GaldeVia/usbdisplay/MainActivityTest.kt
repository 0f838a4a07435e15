/*
 * Builds and starts MainActivity under Robolectric for each test, as JUnit makes a new instance
 * per test. It checks the action bar, the startup log line, the Version item's toast, that Back
 * leaves the activity running and that testEncode reports an encode.
 */
package com.GaldeVia.usbdisplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startCreatesTheActivityAndReadsTheEncoderVersion() {
        assertTrue(activity.supportActionBar!!.isShowing)
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any {
            it.msg.endsWith("JxEncode version: ${JxEncode.jxVersion()}")
        })
    }

    @Test
    fun versionItemShowsTheEncoderVersion() {
        shadowOf(activity).clickMenuItem(R.id.action_version)
        // Any change to the Version text or to JxEncode.jxVersion() needs this string changed.
        assertEquals(
            "20240809_154720, code: 18,\n JxEncode version: 10",
            ShadowToast.getTextOfLatestToast()
        )
    }

    @Test
    fun backKeepsTheActivity() {
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun testEncodeReturnsTheEncoderMessage() {
        val message = activity.testEncode(activity.resources)
        // Matches only a positive byte count, so an empty encode fails.
        assertTrue(message, Regex("JpegEncode: 160x120, [1-9][0-9]* bytes").matches(message))
    }
}

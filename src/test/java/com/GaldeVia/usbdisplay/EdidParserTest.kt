/*
 * Checks that EdidParser.parse turns a hand-built 128-byte EDID block into width, height and
 * refresh Triples. They come in block order: established timings, then standard timings, then
 * detailed descriptors. Every byte not set stays zero.
 */
package com.GaldeVia.usbdisplay

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EdidParserTest {
    @Test
    fun parseListsEstablishedStandardAndDetailedTimings() {
        val edid = ByteArray(128)
        // Established: 640x480@60 (0x23), 1024x768@60 (0x24), 1152x870@75 (0x25)
        edid[0x23] = 0x20
        edid[0x24] = 0x08
        edid[0x25] = 0x80.toByte()
        // Standard: 1280 wide at 16:10, 4:3, 5:4 (60 Hz), 1920 at 16:9 and 120 Hz, then unused slots
        val standard = intArrayOf(0x81, 0x00, 0x81, 0x40, 0x81, 0x80, 0xD1, 0xFC, 0x01, 0x01)
        // Each pair holds width/8 - 31, then aspect in bits 7-6 and refresh - 60 in bits 5-0. So
        // 0xD1 gives (209+31)*8 = 1920, and 0xFC gives 16:9 at 60+60 = 120 Hz. Slots 0x30 to 0x35
        // hold the unused pair 0x01 0x01.
        standard.forEachIndexed { i, b -> edid[0x26 + i] = b.toByte() }
        for (i in 0x30 until 0x36) edid[i] = 0x01
        // Detailed: 1920x1080 at a 148.5 MHz clock, with blanking 2200x1125 in all, so 60 Hz; the other
        // three descriptors stay zero
        val detailed = intArrayOf(0x02, 0x3A, 0x80, 0x18, 0x71, 0x38, 0x2D, 0x40)
        detailed.forEachIndexed { i, b -> edid[0x36 + i] = b.toByte() }

        val parser = EdidParser()
        parser.parse(edid)

        assertEquals(
            listOf(
                Triple(640L, 480L, 60L), Triple(1024L, 768L, 60L), Triple(1152L, 870L, 75L),
                Triple(1280L, 800L, 60L), Triple(1280L, 960L, 60L), Triple(1280L, 1024L, 60L),
                Triple(1920L, 1080L, 120L),
                Triple(1920L, 1080L, 60L)
            ),
            parser.resolutions
        )
    }
}

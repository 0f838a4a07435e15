/*
 * Collects display modes from an EDID base block into one shared list of width, height and refresh
 * triples. parse runs three readers in a fixed order: the established timing bits, then the eight
 * standard timing slots, then the four detailed timing descriptors. Each reader appends to
 * resolutions, so the list keeps that order. The list is never cleared, so parsing twice on the
 * same instance yields duplicates.
 */
package com.GaldeVia.usbdisplay

import android.util.Log

class EdidParser {

    companion object {
        private const val TAG = "EdidParser"
    }

    /**
     * Byte offsets into the EDID block. The highest index read is 0x36 + 3 * 0x12 + 7 = 115, so an
     * array shorter than 116 bytes makes parse throw ArrayIndexOutOfBoundsException.
     */
    private val ESTABLISHED_TIMING_1 = 0x23
    private val STD_TIMING = 0x26
    private val DETAILED_TIMING_DESCRIPTION_1 = 0x36
    private val DETAILED_TIMING_DESCRIPTION_SIZE = 0x12

    /**
     * Appended to by every parse call and never reset, so fresh results need a new EdidParser.
     */
    val resolutions: MutableList<Triple<Long, Long, Long>> = ArrayList() // width, height, refresh

    fun parse(pEdid: ByteArray) {
        parseEstablishedTimings(pEdid)
        parseStandardTimings(pEdid)
        parseDetailedTimingDescriptions(pEdid)
    }

    private fun parseEstablishedTimings(pEdid: ByteArray) {
        // Keys below 0x100 test the first established-timings byte, keys from 0x100 to 0xFFFF test
        // the second, and 0x800000 tests the third. The loop below shifts each key down to an
        // 8-bit mask for its byte.
        val timingBitmap = mapOf(
            0x80 to Triple(720L, 400L, 70L),
            0x40 to Triple(720L, 400L, 88L),
            0x20 to Triple(640L, 480L, 60L),
            0x10 to Triple(640L, 480L, 67L),
            0x08 to Triple(640L, 480L, 72L),
            0x04 to Triple(640L, 480L, 75L),
            0x02 to Triple(800L, 600L, 56L),
            0x01 to Triple(800L, 600L, 60L),
            0x8000 to Triple(800L, 600L, 72L),
            0x4000 to Triple(800L, 600L, 75L),
            0x2000 to Triple(832L, 624L, 75L),
            0x1000 to Triple(1024L, 768L, 87L),
            0x0800 to Triple(1024L, 768L, 60L),
            0x0400 to Triple(1024L, 768L, 70L),
            0x0200 to Triple(1024L, 768L, 75L),
            0x0100 to Triple(1280L, 1024L, 75L),
            0x800000 to Triple(1152L, 870L, 75L)
        )

        for ((bitMask, triple) in timingBitmap) {
            var i = ESTABLISHED_TIMING_1
            var mask = bitMask
            // For 0x2000, i becomes 0x24 and the mask becomes 0x2000 shr 8 = 0x20. For 0x800000, i
            // becomes 0x25 and the mask becomes 0x80.
            if (bitMask > 0xff) {
                i++
                if (bitMask > 0xffff) i++
            }
            if (bitMask > 0xff) mask = bitMask shr ((i - ESTABLISHED_TIMING_1) * 8)
            // toInt sign-extends the EDID byte, but the mask stays within the low 8 bits, so only
            // the intended bit is tested.
            if ((mask and pEdid[i].toInt()) != 0) resolutions.add(triple)
        }
        Log.i(TAG,"parseEstablishedTimings: $resolutions")
    }

    private fun parseStandardTimings(pEdid: ByteArray) {
        // Eight two-byte slots follow the established timings. A first byte of 0x00 or 0x01 marks
        // a slot as empty, and the slot is skipped.
        for (std in 0..7) {
            val stdTiming = STD_TIMING + std * 2
            val x = pEdid[stdTiming].toUByte().toInt()
            if (x == 0x01 || x == 0x00) continue // unused

            // The first byte stores pixels / 8 - 31, so 0xD1 = 209 gives (209 + 31) * 8 = 1920.
            val horizontalRes = (x + 31) * 8
            val byteTwo = pEdid[stdTiming + 1].toInt()
            // The top two bits pick the aspect ratio and the low six bits hold refresh minus 60.
            // For example, second byte 0xC0 gives 16:9 at 60 Hz, turning 1920 into 1920x1080.
            // Height uses integer division, so ratios that don't divide evenly are rounded down.
            val aspectRatio = (byteTwo shr 6) and 0b11
            val refreshRate = (byteTwo and 0b111111) + 60
            val resolution: Pair<Int, Int> = when (aspectRatio) {
                0x00 -> Pair(horizontalRes, (horizontalRes * 10 / 16))
                0x01 -> Pair(horizontalRes, (horizontalRes * 3 / 4))
                0x02 -> Pair(horizontalRes, (horizontalRes * 4 / 5))
                0x03 -> Pair(horizontalRes, (horizontalRes * 9 / 16))
                else -> Pair(horizontalRes, (horizontalRes * 9 / 16))
            }
            resolutions.add(Triple(resolution.first.toLong(), resolution.second.toLong(), refreshRate.toLong()))
        }
        Log.i(TAG,"parseStandardTimings: $resolutions")
    }

    private fun parseDetailedTimingDescriptions(pEdid: ByteArray) {
        for (dtd in 0..3) {
            // Four 18-byte descriptors start at 0x36. Each stores 12-bit active and blanking sizes
            // as a low byte plus a nibble of a shared byte: the high nibble for active, the low
            // nibble for blanking.
            val dtdOffset = DETAILED_TIMING_DESCRIPTION_1 + DETAILED_TIMING_DESCRIPTION_SIZE * dtd

            // Example: byte 2 = 0x80 and a high nibble of 0x7 in byte 4 give 0x780 = 1920.
            val horizontalActive = (pEdid[dtdOffset + 2].toUByte().toInt()) or (
                    (pEdid[dtdOffset + 4].toUByte().toInt() shr 4 and 0xf) shl 8)
            val verticalActive = (pEdid[dtdOffset + 5].toUByte().toInt()) or (
                    (pEdid[dtdOffset + 7].toUByte().toInt() shr 4 and 0xf) shl 8)
            // A little-endian 16-bit pixel clock in units of 10 kHz. Multiplying by 10000 below
            // turns it into hertz, and the largest value, 65535 * 10000, still fits in an Int.
            val pixelClock = (pEdid[dtdOffset].toUByte().toInt()) + (
                    (pEdid[dtdOffset + 1].toUByte().toInt()) shl 8)

            // Blanking is 12 bits as well: a low byte plus the low nibble of the shared byte.
            val horizontalBlanking = (pEdid[dtdOffset + 3].toUByte().toInt()) or (
                    (pEdid[dtdOffset + 4].toUByte().toInt() and 0xf) shl 8)
            val verticalBlanking = (pEdid[dtdOffset + 6].toUByte().toInt()) or (
                    (pEdid[dtdOffset + 7].toUByte().toInt() and 0xf) shl 8)

            // Calculate refresh rate: (Pixel Clock / (Total Pixels per Screen)), where the screen
            // counts its blanking: 148.5 MHz over 2200x1125 gives 60 Hz for 1920x1080. The active
            // product below only tells a timing from a descriptor without a size.
            val totalPixelsPerFrame = horizontalActive * verticalActive

            // Check for invalid totalPixelsPerFrame
            if (totalPixelsPerFrame > 0) {
                // Integer division truncates, so a 59.94 Hz mode is stored as 59.
                val refreshRate = (pixelClock * 10000 /
                        ((horizontalActive + horizontalBlanking) * (verticalActive + verticalBlanking)))
                resolutions.add(
                    Triple(
                        horizontalActive.toLong(),
                        verticalActive.toLong(),
                        refreshRate.toLong()
                    )
                )
            } else {
                // Such a slot adds nothing to the list. The logged index is the descriptor's byte
                // offset, not its ordinal.
                Log.e(TAG, "Invalid resolution at index $dtdOffset: horizontalResolution=$horizontalActive, verticalResolution=$verticalActive")
            }
        }
        Log.i(TAG,"parseDetailedTimingDescriptions: $resolutions")
    }
}

/*
 * Checks the fields MarvelUtils.getDevice reads from a fixed scan record, and its null result when
 * the marker bytes are missing.
 */
package com.rennovo.xyyd.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarvelUtilsTest {

    // flags, then 534c, fw 0a, battery 64, joined 01, five unread bytes, tag 03, alarm 00,
    // mode 01, fwb 05, fpd 12
    private val record = ByteTool.hexStringToBytes("0201061b534c0a640100000000000300010512")!!

    @Test
    fun scanRecordFieldsAfterTheMarkerAreReadAsHexBytes() {
        val device = MarvelUtils().getDevice(record, "SL-lock", "AA:BB:CC:DD:EE:FF")!!

        // Index 7 is the battery byte 0x64, whose signed value prints as "100".
        assertEquals(record[7].toString(), device.devicePower)
        assertEquals("100", device.devicePower)
        // Version 0x0a comes out in decimal as "10", yet tag 03 keeps its leading zero and fpd
        // 0x12 stays "12", not 18.
        assertEquals("10", device.deviceVersion)
        assertEquals("03", device.deviceType)
        assertEquals("5", device.deviceBigType)
        assertEquals("1", device.deviceMode)
        assertEquals("0", device.deviceAlarm)
        assertEquals("12", device.model)
        assertEquals("AA:BB:CC:DD:EE:FF", device.deviceMac)
    }

    @Test
    fun recordWithoutTheMarkerGivesNoDevice() {
        // Same flags prefix, but 00 00 follows where 53 4c stands in the record above, so no
        // device is built.
        assertNull(MarvelUtils().getDevice(ByteTool.hexStringToBytes("0201061b0000")!!, "x", "AA:BB:CC:DD:EE:FF"))
    }
}

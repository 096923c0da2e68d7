/*
 * Round-trips frames through ProtocalUtils and checks the length byte, the hex attribute count,
 * the CRC16_Lock checksum and the end-of-frame flag.
 */
package com.rennovo.xyyd.utils

import com.rennovo.xyyd.bean.Item
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RobolectricTestRunner
import org.junit.runner.RunWith

@RunWith(RobolectricTestRunner::class)
class ProtocalUtilsTest {

    @Test
    fun frameParsesBackToItsAttributesAndCarriesItsCrc() {
        val items = arrayListOf(Item("04", "5f5e1000", 6), Item("09", "00".repeat(16), 18))
        val frame = ProtocalUtils.objectParse16array("0a", items)

        // Byte 2 counts the whole frame: six header bytes, 6 + 18 item bytes and two CRC bytes
        // make 32, hex 20.
        assertEquals("20", frame[2])
        // The CRC covers the bytes from index 1 up to the two checksum bytes.
        assertEquals(CRC.CRC16_Lock(frame.subList(1, frame.size - 2)), frame.takeLast(2).joinToString(""))
        val data = ProtocalUtils.parse16ToObject(frame.joinToString("").lowercase())
        assertTrue(data.isBleEnd)
        assertEquals("01", data.type)
        assertEquals("0a", data.id)
        assertEquals(2, data.attrNumber)
        assertEquals(mapOf("04" to "5f5e1000", "09" to "00".repeat(16)), data.mapStr)
    }

    @Test
    fun attributeCountIsHex() {
        // Twelve attributes make the count byte 0c, which reads back as 12 only when parsed as
        // hex.
        val items = ArrayList((0 until 12).map { Item("%02x".format(it + 1), "aa", 3) })
        val data = ProtocalUtils.parse16ToObject(ProtocalUtils.objectParse16array("0b", items).joinToString(""))
        assertEquals(12, data.attrNumber)
        assertEquals(12, data.mapStr!!.size)
    }

    @Test
    fun lockAcknowledgementParsesAndItsCrcMatches() {
        val ack = "4c000b020a0103020067a9"
        // Bytes 1 to 8 of the acknowledgement, between the leading 4c and the CRC 67a9.
        assertEquals("67a9", CRC.CRC16_Lock(ProtocalUtils.slice2Arr(ack.substring(2, 18))))
        val data = ProtocalUtils.parse16ToObject(ack)
        assertTrue(data.isBleEnd)
        assertEquals("02", data.type)
        assertEquals("0a", data.id)
        assertEquals(mapOf("02" to "00"), data.mapStr)
    }

    @Test
    fun frameCutShortIsNotEnded() {
        // The acknowledgement above without its two CRC bytes: 9 of the 11 bytes its length byte
        // 0b announces.
        assertTrue(!ProtocalUtils.parse16ToObject("4c000b020a01030200").isBleEnd)
    }
}

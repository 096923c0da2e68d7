/*
 * Computes a 16-bit CRC over hex-string bytes by XOR-ing each value into the low bits of a
 * register that starts at 0xFFFF. It returns the result as a four-character lowercase hex string,
 * or an empty string if any element fails to parse.
 */
package com.rennovo.xyyd.utils

class CRC {
    companion object {
        /**
         * 校验CRC16
         *
         * @param data 要校验的数值
         * @return 校验后的16进制字符串结果
         */
        fun CRC16_Lock(data: List<String>): String {
            var crc16 = 0xFFFF
            try {

                val size = data.size
                for (i in 0 until size) {
                    val d: Int = data[i].toInt(16)
                    crc16 = crc16 xor d
                    // Each value is processed one bit at a time, lowest bit first: the register
                    // shifts right, and 0x4821 is XOR-ed in when the bit shifted out was 1.
                    for (j in 0..7) {
                        val b: Int = crc16 and 1
                        crc16 = crc16 shr 1
                        if (b == 1) {
                            crc16 = crc16 xor 0x4821
                        }
                    }
                }
                val str: String = crc16.toString(16)

                // Left-pads with zeros, so a register ending at 0xa1 gives "a1" and returns
                // "00a1".
                return "0000".substring(0, 4 - str.length) + str
            } catch (e: Exception) {
                e.stackTrace
                return ""
            }

        }
    }
}

/*
 * Builds and parses BLE frames held as lists or strings of two-character hex bytes.
 * objectParse16array turns a message id and a list of Items into a header, per-item length, key
 * and value bytes, and a trailing CRC. parse16ToObject goes the other way: it reads the header
 * fields from a received hex string and passes the attribute section to getAttrValue, which walks
 * it recursively into bleData.mapStr. slice2Arr and toString16 are the shared helpers for
 * splitting and formatting bytes.
 */
package com.rennovo.xyyd.utils

import com.rennovo.xyyd.bean.BleData
import com.rennovo.xyyd.bean.Item
import java.math.BigInteger

class ProtocalUtils {
    fun isEmpty(aString: String?): Boolean {
        return aString == null || "" == aString
    }

    companion object {
        /**
         * 对象解析转为16进制数组
         */
        fun objectParse16array(msgId: String,arr: ArrayList<Item>):ArrayList<String>{
            //报文头
            val arrCmd:ArrayList<String> = ArrayList()
            arrCmd.add("4C")
            arrCmd.add("00")
            arrCmd.add("00")
            arrCmd.add("01")
            arrCmd.add(msgId)
            // The header is six entries: four fixed bytes, the message id and the item count.
            // Index 2 is overwritten later, once the total length is known.
            arrCmd.add(toString16(arr.size))
            //报文体
            var length = 8
            // length starts at 8 and adds each Item's lenght. For example, items with 3 and 4 give
            // 15, written as "0f".
            arr.forEachIndexed { index, _ ->
                length += arr[index].lenght
                arrCmd.add(toString16(arr[index].lenght))
                arrCmd.add(arr[index].key)
                arrCmd.addAll(slice2Arr(arr[index].value))
            }

            //填入长度
            arrCmd.set(2, toString16(length))
            //crc校验 获取到[1-end]数组
            val crcArr = arrCmd.subList(1,arrCmd.size)
            // The CRC covers index 1 to the end, including the length already written into index
            // 2, so that length must be set before this point. The CRC string is split into bytes
            // and appended last.
            arrCmd.addAll(slice2Arr(CRC.CRC16_Lock(crcArr)))
            return arrCmd
        }

        /**
         * 2位切分成数组
         */
        fun slice2Arr(str: String): ArrayList<String> {
            // Expects an even-length string. For example, "A1B2" gives ["A1", "B2"].
            val arr: ArrayList<String> = ArrayList()
            var i = 0
            while (i < str.length) {
                if (i % 2 == 0) {
                    arr.add(str.substring(i, i + 2))
                }
                i++
            }
            return arr
        }

        /**
         * 10 to 16
         */
        fun toString16(number: Int): String {
            // Pads a single hex digit to two lowercase characters: 10 gives "0a" and 26 gives
            // "1a". Values of 256 or more give three or more characters.
            val hexStr = Integer.toString(number, 16)
            return if (number < 16) "0$hexStr" else hexStr
        }

        /**
         * 16进制字符串转ble对象
         */
        fun parse16ToObject(data: String) :BleData{
            // The layout read here is one skipped byte, a 2-byte length, msgId, id, then either an
            // attribute count with attributes or a bare result. For example, "4C0005027F00" has
            // length 5; since 12 >= 10, isBleEnd is true, type is "02", id is "7F", and the
            // remaining "00" becomes result.
            val bleData = BleData()
            //去掉最开始的4c
            val afterHead = data.substring(2)
            //长度
            val length = afterHead.substring(0,4)
            // isBleEnd compares the character count with twice the declared byte length, so a
            // shorter string sets it to false.
            val frameLength = Integer.parseInt(length,16)
            LogUtil.i("api","length == $frameLength  ${data.length}")
            //判断是否接收完整  一个16进制意味着半个字节 所以结束应该为length*2
            bleData.isBleEnd = data.length >= frameLength*2

            //设备msgID
            val afterLength = afterHead.substring(4)
            var part = afterLength.substring(0,2)
            bleData.type = part
            //唯一标识
            part = afterLength.substring(2,afterLength.length)
            part = part.substring(0,2)
            bleData.id = part
            //属性个数
            part = afterLength.substring(4,afterLength.length)
            // More than two remaining characters means an attribute count followed by attribute
            // data. Two or fewer characters are stored in result instead.
            if(part.length > 2){
                bleData.attrNumber = Integer.parseInt(part.substring(0,2), 16)

                val attrs = part.substring(2,part.length)
                // 取值
                getAttrValue(attrs,bleData) }else{
                bleData.result = part
            }
            return bleData
        }

        /**
         * 递归取值
         */
        fun getAttrValue(dataStr: String,bleData:BleData) {
            try {
                var dataStr2 = dataStr
                // Each attribute starts with a one-byte count covering the whole attribute in
                // bytes (count, key and value), followed by a one-byte key. For example,
                // "0401ABCD" stores key "01" with value "ABCD" and leaves nothing to parse.
                val countHex =dataStr2.substring(0,2)
                var count = BigInteger(countHex, 16)
                val number = count.toInt()
                // If fewer characters remain than the count declares, everything after the key is
                // stored as the value when more than four characters remain, and parsing stops.
                if (dataStr2.length < 2 * number) {
                    if (dataStr2.length > 4) {
                        bleData.mapStr!![dataStr2.substring(2, 4)] = dataStr2.substring(4)
                        return
                    }
                    return
                }
                bleData.mapStr!![dataStr2.substring(2, 4)] = dataStr2.substring(4, 2 * number)
                dataStr2 = dataStr2.substring(2 * number, dataStr2.length)
                if (dataStr2 == "") {
                    return
                }
                // Recursion depth equals the number of attributes. An exception from a malformed
                // string is caught and printed, and the entries stored so far are kept.
                getAttrValue(dataStr2,bleData)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }
}

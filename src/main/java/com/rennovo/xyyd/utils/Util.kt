package com.rennovo.xyyd.utils

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

object Util {

    interface CallbackListener {
        fun onPick(time: Int)
    }

    @OptIn(ExperimentalContracts::class)
    fun isEmpty(s: CharSequence?): Boolean {
        contract { returns(false) implies (s != null) }
        return s.isNullOrEmpty()
    }

    /**
     * Date formats by code: 1 "yyyy-MM-dd HH:mm:ss", 8 "yyyy/MM/dd HH:mm", 9 "yyyy-MM-dd HH:mm".
     * Any other code uses 1.
     */
    private fun datePattern(type: Int): String = when (type) {
        8 -> "yyyy/MM/dd HH:mm"
        9 -> "yyyy-MM-dd HH:mm"
        else -> "yyyy-MM-dd HH:mm:ss"
    }

    fun getFormatDate(date: Date, type: Int): String {
        return SimpleDateFormat(datePattern(type), Locale.US).format(date)
    }

    fun getFormatDate(millis: Long, type: Int): String {
        return getFormatDate(Date(millis), type)
    }

    fun Integer2String(seconds: Int, type: Int): String {
        return getFormatDate(seconds * 1000L, type)
    }

    /**
     * Date text to epoch seconds, 0 when unreadable. Text already in seconds is kept, and text in
     * another code's format is still read: labels reach here filled by pickers or other tabs.
     */
    fun String2Integer(time: String?, type: Int): Int {
        val t = time?.trim() ?: return 0
        t.toIntOrNull()?.let { return it }
        for (pattern in listOf(datePattern(type), datePattern(1), datePattern(8), datePattern(9))) {
            val date = SimpleDateFormat(pattern, Locale.US).parse(t, ParsePosition(0))
            if (date != null) return (date.time / 1000).toInt()
        }
        return 0
    }

    fun isChinese(context: Context): Boolean {
        val config = context.resources.configuration
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.locales[0]
        } else {
            @Suppress("DEPRECATION")
            config.locale
        }
        return locale.language == "zh"
    }

    /**
     * "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF", in the order given.
     */
    fun getMacString(mac: String): String {
        return mac.uppercase(Locale.ROOT).chunked(2).joinToString(":")
    }

    /**
     * Puts mark between every interval characters: ("130", ",", 1) gives "1,3,0".
     */
    fun insertMark(src: String, mark: String, interval: Int): String {
        return src.chunked(interval).joinToString(mark)
    }

    /**
     * Letters, digits and ASCII punctuation, with no space and no other character.
     */
    fun isOnlyLetterNum(s: String): Boolean {
        return Regex("[\\x21-\\x7E]+").matches(s)
    }

    fun isOnlyHex(s: String): Boolean {
        return Regex("[0-9A-Fa-f]+").matches(s)
    }

    fun isOnNum(s: String): Boolean {
        return Regex("[0-9]+").matches(s)
    }

    /**
     * Writes the bytes to a JPEG file in the temp folder, replacing the previous one. Returns null
     * when there are no bytes or the file cannot be written.
     */
    fun getFileByBytes(bytes: ByteArray?): File? {
        if (bytes == null) return null
        return try {
            File(System.getProperty("java.io.tmpdir"), "face_upload.jpg").apply { writeBytes(bytes) }
        } catch (e: IOException) {
            null
        }
    }

    // lowercase hex
    fun encodeMd5(text: String): String {
        return MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { String.format("%02x", it.toInt() and 0xff) }
    }
}

package com.rennovo.xyyd.utils

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Build
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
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

    /**
     * Picks a day, then a time, starting from seed (date text in any known format or seconds; now
     * when unreadable). done gets the choice with seconds at zero.
     */
    private fun pickDateTime(activity: Activity, seed: String, seedType: Int, done: (Calendar) -> Unit) {
        val c = Calendar.getInstance()
        val seconds = String2Integer(seed, seedType)
        if (seconds != 0) c.timeInMillis = seconds * 1000L
        DatePickerDialog(activity, { _, year, month, day ->
            TimePickerDialog(activity, { _, hour, minute ->
                c.set(year, month, day, hour, minute, 0)
                c.set(Calendar.MILLISECOND, 0)
                done(c)
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    /** Writes the picked time to textView as format 8, "yyyy/MM/dd HH:mm". */
    fun onHourMimuteTimePicker(activity: Activity, textView: TextView, time: String) {
        pickDateTime(activity, time, 8) { textView.text = getFormatDate(it.time, 8) }
    }

    /** As onHourMimuteTimePicker, then gives the picked time in epoch seconds to listener. */
    fun onHourMimuteTimePickerWithListener(
        activity: Activity,
        textView: TextView,
        time: String,
        listener: CallbackListener
    ) {
        pickDateTime(activity, time, 8) {
            textView.text = getFormatDate(it.time, 8)
            listener.onPick((it.timeInMillis / 1000).toInt())
        }
    }

    /** Writes a whole hour as format 1, "yyyy-MM-dd HH:00:00"; the picked minutes are dropped. */
    fun onHourTimePicker(activity: Activity, textView: TextView, time: String) {
        pickDateTime(activity, time, 1) {
            it.set(Calendar.MINUTE, 0)
            textView.text = getFormatDate(it.time, 1)
        }
    }

    /** Writes the picked time as format 1 with seconds at zero, "yyyy-MM-dd HH:mm:00". */
    fun onHourMimuteTimePickerAndSubMinute(activity: Activity, textView: TextView, time: String) {
        pickDateTime(activity, time, 1) { textView.text = getFormatDate(it.time, 1) }
    }

    /** A server image, cropped to a circle; res shows while loading and on failure. */
    fun loadServiceRoundImg(imageView: ImageView, url: String, res: Int) {
        Glide.with(imageView).load(url).placeholder(res).error(res).circleCrop().into(imageView)
    }

    fun loadServiceRectangleImg(imageView: ImageView, url: String, res: Int) {
        Glide.with(imageView).load(url).placeholder(res).error(res).into(imageView)
    }

    fun loadLocalRes(imageView: ImageView, resId: Int, res: Int) {
        Glide.with(imageView).load(resId).placeholder(res).error(res).into(imageView)
    }

    /**
     * A local image, or for a video its frame at frameSeconds, centre-cropped with corners rounded
     * by radius px. Not cached: the same file is written over with new pictures.
     */
    @Throws(IOException::class)
    fun loadLocalImgOrVideo(imageView: ImageView, file: File, res: Int, radius: Int, frameSeconds: Float) {
        Glide.with(imageView).load(file)
            .frame((frameSeconds * 1_000_000).toLong())
            .transform(CenterCrop(), RoundedCorners(radius))
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(res).error(res)
            .into(imageView)
    }
}

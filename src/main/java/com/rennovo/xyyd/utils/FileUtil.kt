/*
 * Reads files as text or bytes, shows image files in an ImageView with an optional circular crop,
 * and renders Views to bitmaps. It also writes bitmaps to app cache folders, to the external
 * storage root, or to MediaStore. saveBitmapToAlbum picks MediaStore on Android 11 and later and a
 * direct file write on earlier versions. Directory creation goes through fileIsExist, which the
 * cache save and deleteBitmap call before touching files. The two read methods pass exceptions to
 * the caller, while most other methods catch and print or drop them.
 */
package com.rennovo.xyyd.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.rennovo.xyyd.MyApp
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

object FileUtil {


    /**
     * 获取图片文件存放路径
     *
     * @param context
     * @return
     */
    fun getSaveFile(context: Context): File {
        // Same path under the app's private files directory on every call, so all callers share
        // one file.
        return File(context.filesDir, "pic.jpg")
    }

    /**
     * 读取一个文件内容并作为字符串返回
     *
     * @param filePath 文件路径
     * @return 该文件内容的字符串表示
     */
    @Throws(IOException::class)
    fun readFileAsString(filePath: String?): String {
        val file = File(filePath)
        // 获取文件长度
        val fileSize = file.length()
        if (!file.exists()) {
            throw FileNotFoundException(filePath)
        }
        // The limit is 1 GiB (1073741824 bytes); below it, the byte size also becomes the
        // builder's initial capacity in chars.
        if (fileSize > 1073741824L) {
            throw IOException("File is too large")
        }
        val sb = java.lang.StringBuilder(fileSize.toInt())
        val fis = FileInputStream(filePath).reader(Charsets.UTF_8) // 打开文件
        val buf = CharArray(10240)
        var len = 0
        // The loop ends when read returns -1 at end of stream.
        while (fis.read(buf).also({ len = it }) > 0) { // 读入文件
            sb.append(buf, 0, len) // 输出读取文件
        }
        fis.close()

        return sb.toString()
    }


    /**
     * 读取一个文件内容并作为字节数组返回
     *
     * @param filePath 文件路径
     * @return 该文件内容的字节数组
     */
    @Throws(IOException::class)
    fun readFileByBytes(filePath: String?): ByteArray {
        val file = File(filePath)
        if (!file.exists()) {
            throw FileNotFoundException(filePath)
        }

        // The file length is only a capacity hint; the buffer grows if the file holds more.
        val bos = ByteArrayOutputStream(file.length().toInt())
        var bytes = byteArrayOf()
        var bis: BufferedInputStream? = null

        try {
            bis = BufferedInputStream(FileInputStream(file))
            var bufSize: Int = 1024
            val buffer = ByteArray(bufSize)
            var len = 0
            // Copies up to 1024 bytes per pass until read returns -1.
            while (-1 != bis.read(buffer, 0, bufSize).also({ len = it })) {
                bos.write(buffer, 0, len)
            }
            bytes = bos.toByteArray()
        } finally {
            if (bis != null) {
                try {
                    bis.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            bos.close()
        }

        return bytes
    }


    /**
     * Decodes the file and shows it, cropped to a circle when ifNeedCircle is true. A missing file
     * is printed and leaves the ImageView unchanged.
     */
    fun setFileImage(urlPath: String?, imageView: ImageView, ifNeedCircle: Boolean) {
        val file = File(urlPath)
        try {
            val fis = FileInputStream(file)
            val bitmap = BitmapFactory.decodeStream(fis)
            if (ifNeedCircle) {
                imageView.setImageBitmap(circleBitmap(bitmap))
            } else {
                imageView.setImageBitmap(bitmap)
            }
            fis.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The output is a square as wide as the input. The circle is drawn first, then SRC_IN keeps
     * only bitmap pixels inside it. For a 200x300 bitmap, the result is 200x200 with radius 100
     * centred at (100,100), showing the top 200 rows.
     */
    fun circleBitmap(bitmap: Bitmap?): Bitmap {
        val min = bitmap!!.width
        val outputbBitmap = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(outputbBitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        val radius = min / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        return outputbBitmap
    }

    /**
     * 判断文件是否存在 不存在则创建
     *
     * @param fileName 文件的路径
     * @return 如果存在返回true，反之则反
     */
    fun fileIsExist(fileName: String?): Boolean {
        // Creates a missing path as directories, not as a file, and returns false only if creation
        // fails; an existing path returns true whether it is a file or a directory.
        val file = File(fileName)
        var isExist = false
        if (!file.exists()) { // 如果文件夹不存在
            isExist = file.mkdirs() // mkdirs创建多级目录
        } else {
            isExist = true
        }
        return isExist
    }

    // 把一个View的对象转换成bitmap
    fun getViewBitmap(view: View): Bitmap? {
        // The view must already be laid out, because createBitmap throws when width or height is
        // 0. The background is painted first, then the view draws over it.
        val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        val bgDrawable = view.background
        bgDrawable?.draw(canvas)
        view.draw(canvas)
        return b
    }

    /**
     * 保存Bitmap
     *
     * @param path 路径
     * @param name 文件名
     * @param bm   Bitmap对象
     */
    fun saveBitmap(path: String?, name: String?, bm: Bitmap, mContext: Context) {
        //指定我们想要存储文件的地址
        var TargetPath: String? = path
        // Writes only when the directory exists or was just created. path should end with a
        // separator, because the log and the media scan use path + name while the file itself is
        // opened as File(path, name).
        if (fileIsExist(path)) {
            val f = File(TargetPath, name)
            LogUtil.i("api", "path == ${TargetPath + name}")
            try {
                val out = FileOutputStream(f)
                // Always JPEG at quality 80, whatever extension name carries.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.flush()
                out.close()
                //通知媒体库扫描该文件
                MediaScannerConnection
                    .scanFile(mContext, arrayOf(path + name), arrayOf("image/jpeg"), null)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * 保存Bitmap
     *
     * @param name 文件名
     * @param bm   Bitmap对象
     */
    fun saveBitmap(name: String?, bm: Bitmap, mContext: Context) {
        // externalCacheDir is null when external storage is unavailable, which makes the !! throw.
        // The trailing slash satisfies the separator rule of the four-argument overload.
        val absolutePath = mContext.applicationContext.externalCacheDir!!.absolutePath
        val targetPath = "$absolutePath/images/"
        //指定我们想要存储文件的地址
        saveBitmap(targetPath, name, bm, mContext)
    }

    fun saveBitmapToAlbum(bitmap: Bitmap, mContext: Context, picName: String, packageName: String) {
        // Android 11 and later save a timestamped PNG through MediaStore; earlier versions write a
        // JPEG directly under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            saveImageToGallery2(mContext, bitmap, picName, packageName)
        } else {
            saveBitmap(bitmap, mContext, picName)
        }
    }

    /**
     * @param bitmap
     * @param context
     * @param picName 随便起的图片名称，保存的时候以这个名字为文件名
     */
    private fun saveBitmap(bitmap: Bitmap, context: Context, picName: String) {
        //外部存储根目录
        val galleryPath = Environment.getExternalStorageDirectory().toString()

        try {
            // The name gets a .JPEG extension, and an existing file with that name is overwritten.
            val file = File(galleryPath, "$picName.JPEG")
            // 获得输出流，覆盖已有内容
            val outStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
            outStream.close()
            // 刷新相册
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            // The broadcast asks the media scanner to index the new file so gallery apps can see
            // it. Any failure in this block is dropped silently, including the toast.
            intent.data = Uri.fromFile(file)
            // 发送广播，通知刷新相册
            context.sendBroadcast(intent)
            // 显示保存成功
            Toast.makeText(context, "图片已保存到手机相册", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    fun saveImageToGallery2(context: Context, image: Bitmap, picName: String, packageName: String) {
        val nowMillis: Long = System.currentTimeMillis()
        // One timestamp feeds both the file name and the date columns, so they agree; the name has
        // the form picName_yyyyMMdd-HHmmss.png.
        val timestamp: String = SimpleDateFormat("yyyyMMdd-HHmmss").format(Date(nowMillis))
        val fileName: String = String.format("${picName}_%s.png", timestamp)
        val contentValues: ContentValues = ContentValues().apply {
            val separator = File.separator
            // Places the image under Pictures/<packageName> in shared storage.
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}${separator}$packageName")
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            val timestampSeconds: Long = nowMillis / 1000
            put(MediaStore.Images.Media.DATE_ADDED, timestampSeconds)
            put(MediaStore.Images.Media.DATE_MODIFIED, timestampSeconds)
            put(MediaStore.Images.Media.DATE_EXPIRES, timestampSeconds)
            // IS_PENDING 1 hides the row from other apps while bytes are written, and DATE_EXPIRES
            // lets the system remove the row if the write never completes.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver: ContentResolver = context.contentResolver

        val uri = resolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        )
        try {
            resolver.openOutputStream(uri!!).use { outputStream ->
                val saved: Boolean = image.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                if (!saved) {
                    throw IOException("Failed to compress")
                }
            }
            // Reuses the values object to publish the item: pending is turned off and the expiry
            // is cleared, so the row becomes visible and permanent.
            contentValues.clear()
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
            contentValues.putNull(MediaStore.Images.Media.DATE_EXPIRES)
            resolver.update(uri, contentValues, null, null)
            Toast.makeText(context, "图片已保存到手机相册", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            // On a compress or stream failure, the half-written row is deleted so no empty entry
            // remains.
            resolver.delete(uri!!, null)
        }
    }


    /**
     * 删除保存
     *
     * @param name 文件名
     * @param bm   Bitmap对象
     */
    fun deleteBitmap(name: String?, bm: Bitmap, mContext: Context) {
        val absolutePath = Environment.getExternalStorageDirectory().absolutePath
        // The target is <external storage root>/<app label>/images/, and fileIsExist creates that
        // directory if it is missing before any delete.
        val TargetPath = absolutePath + "/" + MyApp.instance!!.getString(MyApp.instance!!.applicationInfo.labelRes) + "/images/"
        if (fileIsExist(TargetPath)) {
            val file = File(TargetPath, name)
            try {
                // 文件删除
                file.isFile && file.delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


}

package com.rennovo.xyyd.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

object ImageLoaderUtils {

    /**
     * The file path behind an image Uri: a plain path or file:// Uri as it is, a content:// Uri
     * (media store or document) by its data column. Null when no path can be found.
     */
    fun getImageAbsolutePath(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val split = DocumentsContract.getDocumentId(uri).split(":")
            return when (uri.authority) {
                "com.android.externalstorage.documents" ->
                    if (split[0].equals("primary", true) && split.size > 1)
                        Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    else null
                "com.android.providers.media.documents" -> if (split.size > 1) {
                    val content = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, split[1].toLongOrNull() ?: return null
                    )
                    getDataColumn(context, content)
                } else null
                else -> null
            }
        }
        return if (uri.scheme == "content") getDataColumn(context, uri) else null
    }

    @Suppress("DEPRECATION")
    private fun getDataColumn(context: Context, uri: Uri): String? {
        val column = MediaStore.Images.Media.DATA
        return try {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(column)) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}

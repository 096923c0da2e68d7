// Stand-in for Anko (org.jetbrains.anko): the view and service extensions the app uses, on plain Android calls.
package org.jetbrains.anko

import android.content.Context
import android.media.projection.MediaProjectionManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

// Setter-only properties: Android cannot read a resource id back from a view.
private fun noGetter(): Nothing = throw UnsupportedOperationException("Property does not have a getter")

var View.backgroundResource: Int
    get() = noGetter()
    set(v) = setBackgroundResource(v)

var ImageView.imageResource: Int
    get() = noGetter()
    set(v) = setImageResource(v)

var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

// Renamed on the JVM only: the textColorResource setter below has this name there.
@JvmName("setTextColorResourceId")
fun TextView.setTextColorResource(colorId: Int) = setTextColor(ContextCompat.getColor(context, colorId))

var TextView.textColorResource: Int
    get() = noGetter()
    set(v) = setTextColorResource(v)

val Context.mediaProjectionManager: MediaProjectionManager
    get() = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

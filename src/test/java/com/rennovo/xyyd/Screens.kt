package com.rennovo.xyyd

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Drives the app under Robolectric as a user would: opens each screen that another starts, taps, lets time pass. */
object Screens {

    /** Runs the main looper for [millis] of its clock (timers included), then lets real time pass for replies. */
    fun idle(millis: Long = 0) {
        if (millis == 0L) shadowOf(Looper.getMainLooper()).idle()
        else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper until [done] holds, as the server's and the locks' replies arrive on other threads. */
    fun until(timeout: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    /** Creates and resumes [cls] with [intent]'s extras, as the system would when it is started. */
    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent.setClassName("com.rennovo.xyyd", cls.name)).setup().get()

    /** The intent of the next screen that the app started and that is not yet open, if any. */
    fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()

    /** Opens the screen that the app started last. */
    @Suppress("UNCHECKED_CAST")
    fun next(): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: error("no screen was started")
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Lays [list] out on a phone-sized screen, then taps row [i]. */
    fun tap(list: RecyclerView, i: Int) = tap(list) { list.findViewHolderForAdapterPosition(i)!!.itemView }

    /** Lays [list] out on a phone-sized screen, then taps the view that [view] finds in it. */
    fun tap(list: RecyclerView, view: () -> View) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        view().performClick()
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts a user sees in [root], in layout order. */
    fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        root is TextView -> listOfNotNull(root.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        else -> emptyList()
    }

    /** The screen's texts, and its open dialog's, under a heading. */
    fun shown(activity: Activity): String {
        val own = texts(activity.window.decorView)
        val dialog = dialog()?.window?.decorView?.let { texts(it) }.orEmpty()
        return "# ${activity.javaClass.simpleName}\n" + own.joinToString("\n") +
            (if (dialog.isEmpty()) "" else "\n## dialog\n" + dialog.joinToString("\n")) + "\n"
    }

    /** Draws [view] into a PNG file; false where the graphics back end cannot draw. */
    fun png(view: View, file: File): Boolean = try {
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } catch (e: Throwable) {
        false
    }
}

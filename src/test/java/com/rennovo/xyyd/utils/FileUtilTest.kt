/*
 * Runs two FileUtil helpers under Robolectric: reading a written temp file back as a string, and
 * rendering a laid-out plain view to a bitmap.
 */
package com.rennovo.xyyd.utils

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilTest {

    @Test
    fun textWithACharacterAcrossTheReadBoundaryIsReadWhole() {
        // Written as UTF-8, the 10239 one-byte characters end at offset 10238, so 门 fills bytes
        // 10239 to 10241 and straddles offset 10240.
        val text = "a".repeat(10239) + "门锁"
        val file = File.createTempFile("text", ".txt").apply { writeText(text) }
        assertEquals(text, FileUtil.readFileAsString(file.path))
    }

    @Test
    fun viewWithoutABackgroundIsDrawn() {
        val view = View(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 20, 10) }
        assertEquals(20, FileUtil.getViewBitmap(view)!!.width)
    }
}

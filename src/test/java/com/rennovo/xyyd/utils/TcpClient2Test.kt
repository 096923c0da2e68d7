/*
 * Drives TcpClient2 against a local TcpCheckServer and checks that replies reach the main-looper
 * handler in send order.
 */
package com.rennovo.xyyd.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tcpcheck.TcpCheckServer

@RunWith(RobolectricTestRunner::class)
class TcpClient2Test {

    @Test
    fun repliesReachTheHandler() {
        val server = TcpCheckServer()
        // Port 0 lets the system choose a free port, which start returns.
        val port = server.start(0)
        server.faults["7"] = "4"
        val replies = mutableListOf<Any>()
        val client = TcpClient2("127.0.0.1", port, object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == 1001) replies += msg.obj
            }
        })
        client.connectServerAndSendData("2_6")
        // Waiting for each reply before the next send keeps the two replies in a fixed order.
        waitFor { replies.size == 1 }
        client.sendData("2_7")
        waitFor { replies.size == 2 }
        client.release()
        server.stop()
        assertEquals(listOf("1", "4"), replies)
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            // Robolectric runs messages posted to the main looper only when it is idled; after 10
            // seconds the wait ends and the assertion reports the failure.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}

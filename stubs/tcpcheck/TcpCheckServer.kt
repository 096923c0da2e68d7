// Stand-in for the gateway's TCP check of a remote open, for running and testing the app on this machine.
package tcpcheck

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Each request is "n_" + lock_id; the answer is "1" (done), or the fault set for that lock:
 * "3" gateway offline, "4" lock offline, "5" channel busy.
 */
class TcpCheckServer {
    val faults = ConcurrentHashMap<String, String>()
    private var server: ServerSocket? = null

    fun start(port: Int): Int {
        val s = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        server = s
        thread(isDaemon = true) {
            while (!s.isClosed) {
                val client = runCatching { s.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(client) }
            }
        }
        return s.localPort
    }

    private fun serve(client: Socket) = client.use {
        val buffer = ByteArray(256)
        while (true) {
            val n = it.getInputStream().read(buffer)
            if (n <= 0) break
            val lockId = String(buffer, 0, n).trim().substringAfter('_')
            it.getOutputStream().apply { write((faults[lockId] ?: "1").toByteArray()); flush() }
        }
    }

    fun stop() {
        server?.close()
    }
}

/** Serves until killed: args[0] port (8916). */
fun main(args: Array<String>) {
    val port = TcpCheckServer().start(args.getOrNull(0)?.toInt() ?: 8916)
    println("tcp check listening on 127.0.0.1:$port")
    Thread.currentThread().join()
}

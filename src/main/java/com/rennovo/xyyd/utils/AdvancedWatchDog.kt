package com.rennovo.xyyd.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit

/**
 * Runs onTimeout on the main thread when it is not fed within the timeout. feed() restarts the
 * window, and arms a stopped dog again; stop() cancels a pending timeout.
 */
class AdvancedWatchDog(timeout: Long, unit: TimeUnit, private val onTimeout: () -> Unit) {
    private val timeoutMillis = unit.toMillis(timeout)
    private val handler = Handler(Looper.getMainLooper())
    private val bark = Runnable { onTimeout() }

    fun start() = feed()

    fun feed() {
        handler.removeCallbacks(bark)
        handler.postDelayed(bark, timeoutMillis)
    }

    fun stop() {
        handler.removeCallbacks(bark)
    }
}

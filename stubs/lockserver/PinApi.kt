// Stand-in for the lock-cloud server, for running and testing the app on this machine: the pin calls.
package lockserver

internal fun LockServer.pinApi(): Map<String, Handler> = mapOf(
)

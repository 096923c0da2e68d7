// Stand-in for the lock-cloud server, for running and testing the app on this machine: the lock calls.
package lockserver

internal fun LockServer.lockApi(): Map<String, Handler> = mapOf(
)

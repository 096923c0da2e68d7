// Stand-in for the lock-cloud server, for running and testing the app on this machine: the user calls.
package lockserver

internal fun LockServer.userApi(): Map<String, Handler> = mapOf(
)

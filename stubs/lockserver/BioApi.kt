// Stand-in for the lock-cloud server, for running and testing the app on this machine: the bio calls.
package lockserver

internal fun LockServer.bioApi(): Map<String, Handler> = mapOf(
)

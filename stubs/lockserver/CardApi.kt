// Stand-in for the lock-cloud server, for running and testing the app on this machine: the card calls.
package lockserver

internal fun LockServer.cardApi(): Map<String, Handler> = mapOf(
)

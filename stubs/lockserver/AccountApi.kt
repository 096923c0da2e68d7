// Stand-in for the lock-cloud server, for running and testing the app on this machine: the account calls.
package lockserver

internal fun LockServer.accountApi(): Map<String, Handler> = mapOf(
)

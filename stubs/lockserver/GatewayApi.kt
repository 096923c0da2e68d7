// Stand-in for the lock-cloud server, for running and testing the app on this machine: the gateway calls.
package lockserver

internal fun LockServer.gatewayApi(): Map<String, Handler> = mapOf(
)

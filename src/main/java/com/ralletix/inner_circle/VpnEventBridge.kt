/*
 * The meeting point between the tunnel service and the rest of the app. It holds the running
 * VpnTunnelService and the last status that service published, so the quick-settings tile and
 * any screen can read both without binding to the service. Each status is also logged.
 */
package com.ralletix.inner_circle

import android.util.Log

object VpnEventBridge {
    private const val TAG = "VpnEventBridge"

    /**
     * One published status. connectedAtMs is the elapsedRealtime stamp of the connection and error
     * the message of a failed start or reload.
     */
    data class Status(val state: String, val connectedAtMs: Long? = null, val error: String? = null)

    /**
     * Set by VpnTunnelService.onCreate and cleared by its onDestroy.
     */
    @Volatile
    var service: VpnTunnelService? = null

    @Volatile
    var lastStatus: Status = Status(state = "disconnected")
        private set

    /**
     * The states in which a tunnel is up or on its way up.
     */
    fun isLive(): Boolean = lastStatus.state in setOf("connecting", "connected", "reasserting")

    fun publishStatus(state: String, connectedAtMs: Long? = null, error: String? = null) {
        lastStatus = Status(state, connectedAtMs, error)
        Log.i(TAG, lastStatus.toString())
    }
}

/*
 * The quick-settings tile. VpnTunnelService asks it to refresh on every status change; while it
 * listens it shows the tunnel as active when VpnEventBridge's last status is a live one. A tap
 * stops a live tunnel, or starts one from the tile copy of the last good config. Without a tile
 * copy there is nothing to start from, and a tap does nothing.
 */
package com.ralletix.inner_circle

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class CircleTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        val tile = qsTile ?: return
        tile.state = if (VpnEventBridge.isLive()) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        if (VpnEventBridge.isLive()) {
            startService(VpnTunnelService.stopIntent(this))
            return
        }
        val config = VpnTunnelService.loadTileConfig(this) ?: return
        startForegroundService(VpnTunnelService.startIntent(this, config))
    }
}

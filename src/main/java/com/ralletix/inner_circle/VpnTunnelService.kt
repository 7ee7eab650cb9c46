/*
 * Runs the device VPN tunnel as a foreground service and reports its state to the rest of the app.
 * Start, stop and reload requests arrive as intents built by the companion helpers. They are
 * queued onto one shared single-lane dispatcher, so tunnel changes never overlap. The core,
 * reached through SingBoxBridge, calls back through TunnelHost to get builders, protect sockets
 * and hand over the tun descriptor, which this class owns and closes. Each change publishes a
 * status through VpnEventBridge and asks the quick-settings tile to refresh, and the last good
 * config is saved to files so a restarted service can bring the tunnel back.
 */
package com.ralletix.inner_circle

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.os.SystemClock
import android.service.quicksettings.TileService
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class VpnTunnelService : VpnService(), SingBoxBridge.TunnelHost {
    private val supervisor = SupervisorJob()
    /**
     * Every coroutine runs on opsDispatcher, which allows one task at a time; the supervisor keeps
     * one failing task from cancelling the rest.
     */
    private val scope = CoroutineScope(opsDispatcher + supervisor)

    /**
     * Volatile because it is written on the ops lane and read by the core through
     * excludedPackages.
     */
    @Volatile
    private var currentExcludedPackages: List<String> = emptyList()

    private val singBox by lazy { SingBoxBridge(this) }
    private var tunInterface: ParcelFileDescriptor? = null

    /**
     * Non-null only while a start has succeeded and no stop has run since. It decides whether a
     * reload can happen in place and whether onDestroy must announce a disconnect.
     */
    private var connectedAtMs: Long? = null

    override fun getConnectivityManager(): ConnectivityManager =
        getSystemService(ConnectivityManager::class.java)!!
    override fun getExcludedPackages(): List<String> =
        currentExcludedPackages
    override fun getFilesDirPath(): File =
        filesDir
    override fun getOwnPackageName(): String =
        packageName

    /**
     * Returns null below Android Q, where the property does not exist, or if reading it throws.
     */
    fun lockdownEnabled(): Boolean? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching { isLockdownEnabled }.getOrNull() else null

    override fun newBuilder(): Builder = Builder()

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    /**
     * The check runs inside the queued coroutine. A callback from a core that has since been
     * replaced therefore finds isCurrent false and leaves the newer tunnel alone.
     */
    override fun onCoreStop(isCurrent: () -> Boolean) {
        scope.launch {
            if (isCurrent()) {
                stopTunnel()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // A later instance overwrites this reference; onDestroy only clears it if it still points
        // here.
        VpnEventBridge.service = this
        ensureNotificationChannel()
    }

    override fun onDestroy() {
        // The own scope is cancelled first so queued work is dropped. Cleanup then goes through a
        // fresh scope on the same single lane, so it cannot overlap a task that is already
        // running.
        scope.cancel()
        CoroutineScope(opsDispatcher).launch {
            singBox.stop()
            closeTun()

            if (VpnEventBridge.service === this@VpnTunnelService) {
                VpnEventBridge.service = null
                // stopTunnel sets connectedAtMs to null and publishes its own disconnect. This
                // branch only fires when the service dies while still connected, which avoids a
                // second status.
                if (connectedAtMs != null) {
                    VpnEventBridge.publishStatus(state = "disconnected")
                    requestTileUpdate()
                }
            }
        }
        super.onDestroy()
    }

    /**
     * The user or another VPN took the tunnel away. Stopping without a startId always stops the
     * service.
     */
    override fun onRevoke() {
        scope.launch {
            stopTunnel()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        when (action) {
            ACTION_RELOAD -> {
                // A reload without a config is ignored, but the service stays sticky because a
                // tunnel may still be running.
                val config = intent?.getStringExtra(EXTRA_CONFIG) ?: return START_STICKY
                val excludedPackages =
                    intent.getStringArrayListExtra(EXTRA_EXCLUDED_PACKAGES) ?: emptyList()
                val resultReceiver = intent.getParcelableExtra<ResultReceiver>(EXTRA_RELOAD_REPLY)

                scope.launch {
                    // Same exclusions on a live tunnel are reloaded in place; anything else restarts it.
                    val reloadError = if (excludedPackages == currentExcludedPackages && connectedAtMs != null) {
                        reloadTunnel(config, excludedPackages)
                    } else {
                        startInForeground()
                        startTunnel(config, excludedPackages, startId)
                    }
                    if (reloadError == null) {
                        resultReceiver?.send(Activity.RESULT_OK, null)
                    } else {
                        resultReceiver?.send(
                            Activity.RESULT_CANCELED,
                            Bundle().apply {
                                putString("error", reloadError)
                            },
                        )
                    }
                }
                return START_STICKY
            }
            ACTION_STOP -> {
                // The startId makes the stop end the service only if no newer command has arrived.
                scope.launch { stopTunnel(startId) }
                return START_STICKY
            }
            ACTION_START -> {
                // A start without a config is dropped, and the system is told not to restart the
                // service for it.
                val config = intent?.getStringExtra(EXTRA_CONFIG) ?: return START_NOT_STICKY
                val excludedPackages =
                    intent.getStringArrayListExtra(EXTRA_EXCLUDED_PACKAGES) ?: emptyList()
                startInForeground()
                scope.launch { startTunnel(config, excludedPackages, startId) }
                return START_STICKY
            }
        }

        // Reached for any other action, including the null intent the system delivers when it
        // restarts a sticky service. The tunnel is rebuilt from the last saved config, or the
        // service ends if none exists.
        val restoredConfig = loadPersistedConfig()
        if (restoredConfig == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        val restoredExcludedPackages = loadPersistedExcludedPackages()
        startInForeground()
        scope.launch { startTunnel(restoredConfig, restoredExcludedPackages, startId) }
        return START_STICKY
    }

    override fun onTunEstablished(tunInterface: ParcelFileDescriptor) {
        // Closes any earlier descriptor before storing the new one, so at most one tun fd stays
        // open.
        closeTun()
        this.tunInterface = tunInterface
    }

    override fun protectSocket(socket: Int): Boolean =
        if (socket < 0) {
            true
        } else {
            protect(socket)
        }

    private fun buildNotification(contentText: String): Notification =
        NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Inner Circle")
            .setContentText(contentText)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    /**
     * Only the restart files are removed. The tile copy survives a stop, so the tile can still
     * start the tunnel later.
     */
    private fun clearPersistedConfig() {
        runCatching { File(filesDir, CONFIG_FILE).delete() }
        runCatching { File(filesDir, EXCLUDED_PACKAGES_FILE).delete() }
    }

    private fun closeTun() {
        runCatching { tunInterface?.close() }
        tunInterface = null
    }

    private fun ensureNotificationChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(NOTIF_CHANNEL_ID) != null) {
            return
        }

        manager.createNotificationChannel(
            NotificationChannel(
                NOTIF_CHANNEL_ID,
                "Inner Circle VPN",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Активный приватный канал"
            }
        )
    }

    /**
     * Returns null when the file is missing, blank or unreadable. The caller treats any of these
     * as no config.
     */
    private fun loadPersistedConfig(): String? =
        runCatching {
            File(filesDir, CONFIG_FILE)
                .takeIf(File::exists)
                ?.readText()
                ?.takeIf(String::isNotBlank)
        }.getOrNull()

    /**
     * One package per line; whitespace is trimmed and empty lines are dropped. A missing or
     * unreadable file gives an empty list.
     */
    private fun loadPersistedExcludedPackages(): List<String> =
        runCatching {
            File(filesDir, EXCLUDED_PACKAGES_FILE)
                .takeIf(File::exists)
                ?.readLines()
                ?.map(String::trim)
                ?.filter(String::isNotEmpty)
            ?: emptyList()
        }.getOrDefault(emptyList())

    /**
     * Each write is guarded separately, so a failure in one file does not skip the others. An
     * empty exclusion list deletes its file, and a later restore then reads back an empty list.
     */
    private fun persistConfig(config: String, excludedPackages: List<String> = emptyList()) {
        runCatching { File(filesDir, CONFIG_FILE).writeText(config) }
        runCatching { File(filesDir, TILE_CONFIG_FILE).writeText(config) }
        runCatching {
            File(filesDir, EXCLUDED_PACKAGES_FILE).also { file ->
                if (excludedPackages.isEmpty()) {
                    file.delete()
                } else {
                    file.writeText(excludedPackages.joinToString(separator = "\n"))
                }
            }
        }
    }

    /**
     * Returns null on success or the error message on failure. On failure the running core and the
     * tun are left as they were, and connectedAtMs keeps its value.
     */
    private fun reloadTunnel(config: String, excludedPackages: List<String>): String? {
        VpnEventBridge.publishStatus(
            state = "reasserting",
            connectedAtMs = connectedAtMs,
        )
        requestTileUpdate()

        return try {
            singBox.reload(config)
            persistConfig(config, excludedPackages)
            VpnEventBridge.publishStatus(
                state = "connected",
                connectedAtMs = connectedAtMs,
            )
            null
        } catch (error: Throwable) {
            Log.e(TAG, "reloadTunnel failed", error)
            (error.message ?: "Не удалось обновить ядро VPN").also { message ->
                VpnEventBridge.publishStatus(
                    state = "error",
                    error = message,
                )
            }
        } finally {
            // Runs on both outcomes, so the tile sees the final connected or error state.
            requestTileUpdate()
        }
    }

    private fun requestTileUpdate() {
        runCatching {
            TileService.requestListeningState(
                this,
                ComponentName(this, CircleTileService::class.java),
            )
        }
    }

    private fun startInForeground() {
        val notification = buildNotification("Подключаем приватный канал")
        // Android 14 and later need a foreground service type at this call, so special use is
        // passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIF_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    /**
     * Returns null on success or the error message, in the same form reloadTunnel uses for the
     * reload reply.
     */
    private fun startTunnel(config: String, excludedPackages: List<String>, startId: Int): String? {
        // Set before the core starts, because the core reads excludedPackages through the host
        // while it builds the tun.
        currentExcludedPackages = excludedPackages
        connectedAtMs = null
        VpnEventBridge.publishStatus(state = "connecting")
        requestTileUpdate()

        return try {
            singBox.start(config)
            // Stamped only after the core starts without throwing, so a failed start never looks
            // connected.
            connectedAtMs = SystemClock.elapsedRealtime()
            persistConfig(config, excludedPackages)
            VpnEventBridge.publishStatus(
                state = "connected",
                connectedAtMs = connectedAtMs,
            )
            requestTileUpdate()
            updateNotification("Защищённый канал активен")
            null
        } catch (error: Throwable) {
            Log.e(TAG, "startTunnel failed", error)
            (error.message ?: "Не удалось запустить ядро VPN").also { message ->
                VpnEventBridge.publishStatus(
                    state = "error",
                    error = message,
                )
                requestTileUpdate()
                // Tears down whatever the failed start left open before the service may end.
                singBox.stop()
                closeTun()
                connectedAtMs = null
                // Ends the service only if this start is the latest command. A newer start or
                // reload queued behind it keeps the service and its notification.
                if (stopSelfResult(startId)) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                }
            }
        }
    }

    private fun stopTunnel(startId: Int? = null) {
        VpnEventBridge.publishStatus(state = "disconnecting")
        requestTileUpdate()
        // The finally block releases the tun, clears saved state and ends the service even if
        // stopping the core throws.
        try {
            singBox.stop()
        } finally {
            closeTun()
            connectedAtMs = null
            clearPersistedConfig()
            // A null startId comes from revoke or a core stop and ends the service
            // unconditionally.
            if (startId == null) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            } else if (stopSelfResult(startId)) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            VpnEventBridge.publishStatus(state = "disconnected")
            requestTileUpdate()
        }
    }

    private fun updateNotification(contentText: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIF_ID, buildNotification(contentText))
    }

    companion object {
        private const val TILE_CONFIG_FILE = "tile-config.json"
        /**
         * Lives in the companion, so every instance and onDestroy's fresh scope share the same
         * single lane.
         */
        private val opsDispatcher = Dispatchers.IO.limitedParallelism(1)
        private const val TAG = "VpnTunnelService"
        private const val NOTIF_CHANNEL_ID = "ic_vpn"
        private const val NOTIF_ID = 7411
        private const val CONFIG_FILE = "last-config.json"
        private const val EXCLUDED_PACKAGES_FILE = "last-excluded-packages.txt"
        private const val ACTION_START = "ic.action.START"
        private const val ACTION_STOP = "ic.action.STOP"
        private const val ACTION_RELOAD = "ic.action.RELOAD"
        private const val EXTRA_CONFIG = "ic.extra.config"
        private const val EXTRA_EXCLUDED_PACKAGES = "ic.extra.excluded_packages"
        private const val EXTRA_RELOAD_REPLY = "ic.extra.reload_reply"

        /**
         * Lets callers outside the service forget the tile copy that clearPersistedConfig keeps.
         */
        fun clearTileConfig(context: Context) {
            runCatching { File(context.filesDir, TILE_CONFIG_FILE).delete() }
        }

        fun hasTileConfig(context: Context): Boolean = loadTileConfig(context) != null

        fun loadTileConfig(context: Context): String? =
            runCatching {
                File(context.filesDir, TILE_CONFIG_FILE)
                    .takeIf(File::exists)
                    ?.readText()
                    ?.takeIf(String::isNotBlank)
            }.getOrNull()

        /**
         * The exclusion extra is left out when the list is empty. onStartCommand reads a missing
         * extra as an empty list, so both forms mean no exclusions.
         */
        fun reloadIntent(
            context: Context,
            config: String,
            excludedPackages: List<String>,
            replyReceiver: ResultReceiver,
        ): Intent = Intent(context, VpnTunnelService::class.java).apply {
            action = ACTION_RELOAD
            putExtra(EXTRA_CONFIG, config)
            putExtra(EXTRA_RELOAD_REPLY, replyReceiver)
            if (excludedPackages.isNotEmpty()) {
                putStringArrayListExtra(EXTRA_EXCLUDED_PACKAGES, ArrayList(excludedPackages))
            }
        }

        fun startIntent(
            context: Context,
            config: String,
            excludedPackages: List<String> = emptyList(),
        ): Intent = Intent(context, VpnTunnelService::class.java).apply {
            action = ACTION_START
            putExtra(EXTRA_CONFIG, config)
            if (excludedPackages.isNotEmpty()) {
                putStringArrayListExtra(EXTRA_EXCLUDED_PACKAGES, ArrayList(excludedPackages))
            }
        }

        /**
         * Carries no config; the stop path needs only the action.
         */
        fun stopIntent(context: Context): Intent =
            Intent(context, VpnTunnelService::class.java).apply {
                action = ACTION_STOP
            }
    }
}

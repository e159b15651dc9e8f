package app.obvarel.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor

import app.obvarel.MainActivity
import app.obvarel.net.Api

import java.io.File
import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The Android VpnService. The native agent (`NativeAgent`) registers with the session config
 * and forwards all packets over the TUN fd it is handed; this Kotlin service only owns the
 * Android VPN plumbing (TUN, notification, heartbeat) and mirrors state into [TunnelState].
 *
 * Routing: all IPv4 (and IPv6 when it can be set up) goes into the TUN, DNS goes to 1.1.1.1
 * through the tunnel, the exit server's host route is excluded on API 33+, and the app itself
 * is disallowed (addDisallowedApplication) so its own sockets never enter the TUN. If the
 * IPv6 setup fails, the tunnel is brought up IPv4-only.
 */
class ObvarelVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var scope = CoroutineScope(Dispatchers.IO + Job())
    @Volatile private var active = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) { TunnelState.disconnected(); teardown(); return START_NOT_STICKY }
        // This comes before the duplicate check, so a repeated start while already active still
        // posts the foreground notification before returning.
        startForeground(1, notification("Connecting…"))
        if (active) return START_NOT_STICKY

        val region = intent?.getStringExtra(EXTRA_REGION)
        val session = intent?.getStringExtra(EXTRA_SESSION)
        val token = intent?.getStringExtra(EXTRA_TOKEN)
        val config = intent?.getStringExtra(EXTRA_CONFIG)
        if (region == null || session == null || token == null || config == null) return stopBadly()
        // gateway is null when config isn't JSON or "server" is missing, JSON null or empty; then
        // no route is excluded and connected() gets null.
        val gateway = runCatching { JSONObject(config).let { if (it.isNull("server")) null else it.optString("server").ifEmpty { null } } }.getOrNull()

        active = true
        // teardown() cancels the previous Job, and a scope with a cancelled Job never runs new
        // launches, so each start builds a fresh scope.
        scope = CoroutineScope(Dispatchers.IO + Job())
        TunnelState.connecting(region)

        scope.launch {
            try {
                // The device identity key file is kept in app storage.
                val cfgWithKey = runCatching {
                    // If config isn't valid JSON, it is passed on unchanged without keyFile.
                    JSONObject(config).put("keyFile", File(filesDir, "agent.key").absolutePath).toString()
                }.getOrDefault(config)
                // A null mesh IP aborts the launch, and the catch below reports it as failed.
                val meshIp = NativeAgent.register(cfgWithKey) ?: throw IllegalStateException("registration failed")
                // Try with IPv6 first; if any IPv6 step fails, fall back to an IPv4-only tunnel.
                var fd = runCatching { buildVpn(meshIp, gateway, withIpv6 = true) }.getOrNull()
                if (fd == null) fd = buildVpn(meshIp, gateway, withIpv6 = false)
                    ?: throw IllegalStateException("VpnService.establish returned null")
                tun = fd

                val api = Api().apply { useToken(token) }
                scope.launch { heartbeatLoop(api, region, session) }
                scope.launch { watchConnected(region, gateway) }
                // Blocks until the tunnel dies.
                NativeAgent.runAgent(fd.fd)
                TunnelState.disconnected()
            } catch (t: Throwable) {
                // Detached from the service, the failure notice outlives teardown's stopForeground.
                TunnelState.failed(t.message); stopForeground(STOP_FOREGROUND_DETACH); notify("Disconnected: ${t.message}")
            } finally { teardown() }
        }
        return START_NOT_STICKY
    }

    private fun buildVpn(meshIp: String, gateway: String?, withIpv6: Boolean): ParcelFileDescriptor? {
        val b = Builder()
            .setSession("obvarel")
            .addAddress(meshIp, 10)
            .addRoute("0.0.0.0", 0)          // all IPv4 into the TUN
            .addDnsServer("1.1.1.1")         // resolved through the tunnel
            .setMtu(1200)
            .setConfigureIntent(contentIntent())
            .addDisallowedApplication(packageName) // keep the app's own sockets out of the TUN
        if (withIpv6) b.addAddress("fd00:6e77:7600::1", 64).addRoute("::", 0) // all IPv6 too when supported
        // Keep the exit server's host route outside the tunnel (API 33+).
        if (gateway != null && Build.VERSION.SDK_INT >= 33) {
            // A gateway that fails to resolve or build a prefix just leaves the route inside the
            // tunnel.
            runCatching { b.excludeRoute(IpPrefix(InetAddress.getByName(gateway), 32)) }
        }
        return b.establish()
    }

    /** Mirrors the native agent's connected flag and traffic counters into [TunnelState]. */
    private suspend fun watchConnected(region: String, gateway: String?) {
        var up = false
        // teardown() nulls tun and cancels the scope, and either one ends this loop.
        while (scope.isActive && tun != null) {
            val now = NativeAgent.connected()
            // State and notification change only on edges, not on every poll.
            if (now && !up) { TunnelState.connected(region, gateway, System.currentTimeMillis()); notify("Connected · ${region.uppercase()}") }
            else if (!now && up) { TunnelState.connecting(region); notify("Reconnecting…") }
            // Live throughput from the native core, read every second.
            runCatching { NativeAgent.stats()?.split(',')?.let { if (it.size == 2) TunnelState.traffic(it[0].toLong(), it[1].toLong()) } }
            up = now
            delay(1000)
        }
    }

    private suspend fun heartbeatLoop(api: Api, region: String, session: String) {
        while (scope.isActive && tun != null) {
            // A failed heartbeat is ignored and tried again 30 s later.
            runCatching { api.heartbeat(region, session) }
            delay(30_000)
        }
    }

    /** Stops the native agent, closes the TUN and stops the service (stop button / destroy). */
    private fun teardown() {
        active = false
        scope.coroutineContext[Job]?.cancel()
        runCatching { NativeAgent.stop() }
        runCatching { tun?.close() }
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun stopBadly(): Int { TunnelState.failed("Missing connection parameters"); teardown(); return START_NOT_STICKY }

    override fun onDestroy() { teardown(); super.onDestroy() }

    private fun notify(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(1, notification(text))
    }

    private fun notification(text: String): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "obvarel", NotificationManager.IMPORTANCE_LOW))
        }
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("obvarel").setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(contentIntent()).setOngoing(true).build()
    }

    private fun contentIntent(): PendingIntent =
        PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    companion object {
        private const val CHANNEL = "obvarel-vpn"
        const val ACTION_STOP = "app.obvarel.STOP"
        const val EXTRA_REGION = "region"
        const val EXTRA_SESSION = "session"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_CONFIG = "config"
    }
}

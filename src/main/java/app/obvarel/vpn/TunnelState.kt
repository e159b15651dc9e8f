package app.obvarel.vpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide VPN state held in a plain object; the UI observes these Compose
 * state holders and re-composes on change.
 */
object TunnelState {
    var stage by mutableStateOf(Stage.IDLE)
        private set
    var regionId by mutableStateOf<String?>(null)
        private set
    var exitIp by mutableStateOf<String?>(null)
        private set
    /** time in ms the tunnel came up; 0 when down. */
    var since by mutableStateOf(0L)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /** tunnel traffic in bytes (tx/rx); 0 when down. */
    var txBytes by mutableStateOf(0L)
        private set
    var rxBytes by mutableStateOf(0L)
        private set

    /**
     * Leaves since unchanged from any earlier session; only failed and disconnected reset it to 0.
     */
    fun connecting(region: String) {
        stage = Stage.CONNECTING
        regionId = region
        exitIp = null
        error = null
        txBytes = 0L
        rxBytes = 0L
    }

    fun connected(region: String, ip: String?, sinceMs: Long) {
        stage = Stage.CONNECTED
        regionId = region
        exitIp = ip
        since = sinceMs
        error = null
    }

    /**
     * Overwrites rather than adds, so tx and rx must be running totals.
     */
    fun traffic(tx: Long, rx: Long) {
        txBytes = tx
        rxBytes = rx
    }

    /**
     * A null message becomes "Connection failed"; regionId is kept.
     */
    fun failed(message: String?) {
        stage = Stage.ERROR
        error = message ?: "Connection failed"
        exitIp = null
        since = 0L
        txBytes = 0L
        rxBytes = 0L
    }

    /**
     * regionId keeps the last region; all else returns to idle values.
     */
    fun disconnected() {
        stage = Stage.IDLE
        exitIp = null
        since = 0L
        error = null
        txBytes = 0L
        rxBytes = 0L
    }
}

package app.obvarel.vpn

/**
 * JNI bridge to the native agent library (libnetweave_agent.so).
 */
object NativeAgent {
    /**
     * Loads on first access of this object, before any external call runs; a missing library fails
     * that first access.
     */
    init {
        System.loadLibrary("obvarel_agent")
    }

    /** Registers with the given JSON configuration and returns the native result as a string. */
    external fun register(configJson: String): String

    external fun runAgent(fd: Int)

    external fun stop()

    /** True once the native agent reports a live connection. */
    external fun connected(): Boolean

    /** Tunnel traffic statistics as reported by the native agent. */
    external fun stats(): String?
}

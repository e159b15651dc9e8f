/*
 * Holds server, control plane, relay, mesh and core addresses, a join code and optional reality
 * JSON, and serializes them into one JSON string.
 */
package app.obvarel.net

import org.json.JSONObject

data class ConnectInfo(
    val server: String,
    val controlPlane: String,
    val relay: String,
    val exitMeshIp: String,
    val coreIp: String,
    val joinCode: String,
    val reality: JSONObject?,
) {
    fun toJson(): String = JSONObject().apply {
        put("server", server)
        put("controlPlane", controlPlane)
        put("relay", relay)
        put("exitMeshIp", exitMeshIp)
        put("coreIp", coreIp)
        put("joinCode", joinCode)
        // The reality key is written only when that object is non-null.
        reality?.let { put("reality", it) }
    }.toString()
}

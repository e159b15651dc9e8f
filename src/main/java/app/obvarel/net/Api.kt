package app.obvarel.net

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * HTTP + JSON client of the obvarel server. The base address is the system property
 * "obvarel.api", so runs and tests point it at a server on this machine.
 */
class Api(private val base: String = System.getProperty("obvarel.api") ?: "https://api.obvarel.app") {
    /** Bearer token of the signed-in account; set by the sign-in calls or [useToken]. */
    var token: String? = null
        private set

    fun useToken(token: String?) { this.token = token }

    suspend fun anonCreate() = useToken(post("/v1/auth/anon").getString("token"))

    suspend fun register(email: String, pw: String) =
        useToken(post("/v1/auth/register", JSONObject().put("email", email).put("password", pw)).getString("token"))

    suspend fun login(email: String, pw: String) =
        useToken(post("/v1/auth/login", JSONObject().put("email", email).put("password", pw)).getString("token"))

    /** The provider's sign-in page for the PKCE S256 challenge of [verifier]; it redirects to [REDIRECT]. */
    fun signInUrl(verifier: String): String {
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        return "$base/oauth/authorize?response_type=code&code_challenge_method=S256&code_challenge=$challenge" +
            "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8")
    }

    /** Trades the provider's code for a token, which this Api then uses too. */
    suspend fun oidcExchange(code: String, verifier: String): String =
        post("/oauth/token", JSONObject().put("code", code).put("code_verifier", verifier)).getString("token")
            .also { useToken(it) }

    suspend fun regions(): List<Region> = call("GET", "/v1/regions").getJSONArray("regions").let { a ->
        List(a.length()) { a.getJSONObject(it).run { Region(getString("id"), getString("country"), getString("city"), getString("status")) } }
    }

    /** Opens a VPN session in the region: its id and how to reach the exit. */
    suspend fun connect(regionId: String): Pair<String, ConnectInfo> = post("/v1/connect", JSONObject().put("region", regionId)).run {
        getString("session") to ConnectInfo(getString("server"), getString("controlPlane"), getString("relay"),
            getString("exitMeshIp"), getString("coreIp"), getString("joinCode"), optJSONObject("reality"))
    }

    suspend fun heartbeat(region: String, session: String) {
        post("/v1/heartbeat", JSONObject().put("region", region).put("session", session))
    }

    suspend fun account(): Account = call("GET", "/v1/account").run {
        Account(getLong("balanceCents"), getBoolean("subscriptionActive"), getInt("pricePerHourCents"))
    }

    /** Pays a month of Unlimited from the balance. */
    suspend fun subscribeBalance() {
        post("/v1/subscription")
    }

    /** The network and the address that take USDT for this account. */
    suspend fun usdtAddress(): Pair<String, String> = call("GET", "/v1/topup/usdt").run { getString("network") to getString("address") }

    suspend fun plans(): Plans = call("GET", "/v1/plans").run {
        val t = getJSONArray("teams")
        Plans(getInt("paygPerHourCents"), getInt("unlimitedMonthlyCents"), List(t.length()) {
            t.getJSONObject(it).run { TeamPlan(getString("id"), getString("name"), if (isNull("seatCents")) null else getInt("seatCents"), getString("tagline")) }
        })
    }

    private suspend fun post(path: String, body: JSONObject = JSONObject()) = call("POST", path, body)

    /** Any answer but 2xx throws [ApiException] with the server's text. */
    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val ok = c.responseCode in 200..299
            val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (!ok) throw ApiException(c.responseCode, text)
            JSONObject(text.ifBlank { "{}" })
        } finally {
            c.disconnect()
        }
    }

    companion object {
        const val REDIRECT = "obvarel://auth/callback"
    }
}

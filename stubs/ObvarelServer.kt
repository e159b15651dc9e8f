// Stand-in for the obvarel server, not the real one: in memory, on this machine's loopback, started
// by the tests and by StartApp. Accounts and tokens, single sign-on with PKCE, regions, VPN sessions
// and heartbeats, account, plans, top-up address and subscription. Billing answers unpaid: only a
// test's own call to credit() puts money on an account.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ObvarelServer : AutoCloseable {
    private class Account(val pw: String? = null) {
        val id = UUID.randomUUID().toString().replace("-", "")
        var balanceCents = 0L
        var subscribed = false
    }

    private class Failure(val code: Int, message: String) : Exception(message)

    private val tokens = ConcurrentHashMap<String, Account>()
    private val byEmail = ConcurrentHashMap<String, Account>()
    private val challenges = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, String>()
    /** Heartbeats received, by session. */
    val heartbeats = ConcurrentHashMap<String, Int>()
    private val regions = listOf("fra,Germany,Frankfurt,online", "ams,Netherlands,Amsterdam,online", "sgp,Singapore,Singapore,offline")
        .map { it.split(',') }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val (code, body) = try { 200 to route(ex) } catch (f: Failure) { f.code to f.message!! }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", if (code == 200) "application/json" else "text/plain")
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        http.start()
    }

    /** The test's own top-up of the account behind [token]. */
    fun credit(token: String, cents: Long) { tokens.getValue(token).balanceCents += cents }

    override fun close() = http.stop(0)

    private fun signIn(a: Account) = UUID.randomUUID().toString().also { tokens[it] = a }.let { JSONObject().put("token", it).toString() }

    private fun route(ex: HttpExchange): String {
        val body = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        val me by lazy { ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get) ?: throw Failure(401, "Not signed in") }
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /v1/auth/anon" -> signIn(Account())
            "POST /v1/auth/register" -> {
                val email = body.optString("email").trim()
                val pw = body.optString("password")
                if (email.isEmpty() || pw.isEmpty()) throw Failure(400, "Email and password are required")
                val a = Account(pw)
                if (byEmail.putIfAbsent(email, a) != null) throw Failure(409, "Email already registered")
                signIn(a)
            }
            "POST /v1/auth/login" -> byEmail[body.optString("email").trim()]?.takeIf { it.pw == body.optString("password") }
                ?.let(::signIn) ?: throw Failure(401, "Wrong email or password")
            "GET /oauth/authorize" -> {
                val q = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
                val challenge = q["code_challenge"]?.takeIf { q["code_challenge_method"] == "S256" } ?: throw Failure(400, "PKCE S256 challenge required")
                val code = UUID.randomUUID().toString()
                challenges[code] = challenge
                ex.responseHeaders.add("Location", "${q["redirect_uri"]}?code=$code")
                throw Failure(302, "")
            }
            "POST /oauth/token" -> {
                val challenge = challenges.remove(body.optString("code")) ?: throw Failure(400, "Unknown or used code")
                val digest = MessageDigest.getInstance("SHA-256").digest(body.optString("code_verifier").toByteArray())
                if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != challenge) throw Failure(400, "Verifier does not match")
                signIn(Account())
            }
            "GET /v1/regions" -> {
                me
                JSONObject().put("regions", JSONArray(regions.map { (id, country, city, status) ->
                    JSONObject().put("id", id).put("country", country).put("city", city).put("status", status)
                })).toString()
            }
            "POST /v1/connect" -> {
                me
                val i = regions.indexOfFirst { it[0] == body.optString("region") }
                if (i < 0) throw Failure(404, "Unknown region")
                val session = UUID.randomUUID().toString()
                sessions[session] = regions[i][0]
                JSONObject().put("session", session).put("server", "127.0.0.1").put("controlPlane", "$url/control")
                    .put("relay", "$url/relay").put("exitMeshIp", "100.64.$i.1").put("coreIp", "100.64.$i.2")
                    .put("joinCode", UUID.randomUUID().toString())
                    .put("reality", if (i == 0) JSONObject().put("shortId", session.take(8)) else null)
                    .toString()
            }
            "POST /v1/heartbeat" -> {
                me
                val session = body.optString("session")
                if (sessions[session] != body.optString("region")) throw Failure(404, "Unknown session")
                heartbeats.merge(session, 1, Int::plus)
                "{}"
            }
            "GET /v1/account" -> JSONObject().put("balanceCents", me.balanceCents).put("subscriptionActive", me.subscribed)
                .put("pricePerHourCents", PAYG).toString()
            "POST /v1/subscription" -> synchronized(me) {
                if (me.balanceCents < UNLIMITED) throw Failure(402, "Balance too low: Unlimited costs 15.00 a month")
                me.balanceCents -= UNLIMITED
                me.subscribed = true
                "{}"
            }
            "GET /v1/topup/usdt" -> JSONObject().put("network", "TRC20").put("address", "T" + me.id.take(33)).toString()
            "GET /v1/plans" -> JSONObject().put("paygPerHourCents", PAYG).put("unlimitedMonthlyCents", UNLIMITED).put("teams", JSONArray(listOf(
                JSONObject().put("id", "team").put("name", "Team").put("seatCents", 900).put("tagline", "Shared billing"),
                JSONObject().put("id", "enterprise").put("name", "Enterprise").put("tagline", "Priced per contract"),
            ))).toString()
            else -> throw Failure(404, "Not found")
        }
    }

    private companion object {
        const val PAYG = 50
        const val UNLIMITED = 1500L
    }
}

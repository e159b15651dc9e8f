/*
 * Checks against a fresh `ObvarelServer` that a refused call throws `ApiException` carrying the
 * status code and the server's text, and that a connect result keeps the reality block only for
 * regions that return one.
 */
package app.obvarel.net

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import stubs.ObvarelServer

// Under Robolectric, so that org.json and the android classes come from its sandbox.
@RunWith(AndroidJUnit4::class)
class ApiTest {
    private val server = ObvarelServer()
    private val api = Api(server.url)

    @After fun stopServer() = server.close()

    /**
     * `fail` throws an `AssertionError`, which this catch does not catch, so a call that succeeds
     * fails the test. The "" is only there to satisfy the return type.
     */
    private suspend fun refused(call: suspend () -> Unit): String =
        try { call(); fail("not refused"); "" } catch (e: ApiException) { "${e.code} ${e.message}" }

    @Test fun refusalsCarryTheServersCodeAndText() = runBlocking {
        // This call is made before any token exists. The exception message already starts with
        // "HTTP 401:", which is why the code appears twice.
        assertEquals("401 HTTP 401: Not signed in", refused { api.regions() })
        api.anonCreate()
        assertEquals("404 HTTP 404: Unknown region", refused { api.connect("xyz") })
        assertEquals("404 HTTP 404: Unknown session", refused { api.heartbeat("fra", "no-such-session") })
    }

    @Test fun connectInfoKeepsRealityOnlyWhereTheRegionHasIt() = runBlocking {
        api.anonCreate()
        assertNotNull(api.connect("fra").second.reality)
        val plain = api.connect("ams").second
        assertNull(plain.reality)
        // `toJson` leaves the key out entirely rather than writing a null.
        assertFalse(JSONObject(plain.toJson()).has("reality"))
    }
}

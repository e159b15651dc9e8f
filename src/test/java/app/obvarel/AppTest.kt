/*
 * Drives `MainActivity` end to end under Robolectric against a fresh in-memory `ObvarelServer` for
 * every test, by finding and clicking nodes by their visible text. Tests reach Home either through
 * "Continue without account" or through a token saved in prefs beforehand. Some tests also act as
 * the parts the app cannot do alone: the browser following the sign-on redirect, the user granting
 * VPN consent, and the system starting the service. Together they cover sign-in, regions,
 * connecting, billing and plans.
 */
package app.obvarel

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import app.obvarel.net.Api
import app.obvarel.vpn.ObvarelVpnService
import app.obvarel.vpn.Stage
import app.obvarel.vpn.TunnelState
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ObvarelServer

/** Each job from MainActivity's start, against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * An empty rule is used because each test launches the activity itself through
     * `ActivityScenario`.
     */
    @get:Rule val ui = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for every test, so each test gets its own server. The property
     * must be set before any `Api` is built, because `Api` reads "obvarel.api" as its default
     * address.
     */
    private val server = ObvarelServer().also { System.setProperty("obvarel.api", it.url) }
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These are the same prefs file and mode that `ObvarelView` uses.
     */
    private val prefs get() = app.getSharedPreferences("obvarel", 0)

    @After fun stopServer() = server.close()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * The `true` turns on substring matching, so a prefix such as "TRC20: T" or "HTTP 402: Balance
     * too low" is enough. The wait gives up after 10 seconds.
     */
    private fun waitFor(text: String) = ui.waitUntil(10_000) { ui.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = ui.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) = ui.onNodeWithText(field).performTextInput(text)
    /**
     * Signs in anonymously and waits for the Home title of the first online region.
     */
    private fun anonHome() = launch().also { click("Continue without account"); waitFor(FRA) }

    @Test fun launchShowsLoginWithoutTokenAndHomeWithOne() {
        launch().use { waitFor("Log in") }
        // `commit` writes synchronously, so the second launch is certain to find the token.
        prefs.edit().putString("token", runBlocking { Api().apply { anonCreate() }.token }).commit()
        launch()
        waitFor(FRA)
    }

    @Test fun continuesWithoutAccount() {
        anonHome()
        assertNotNull(prefs.getString("token", null))
    }

    @Test fun registerShowsTheServersRefusalThenSignsUp() {
        launch()
        click("Register")
        // With both fields empty the server refuses with 400; the message starts with "HTTP
        // <code>:".
        waitFor("HTTP 400: Email and password are required")
        type("Email", "new@obvarel.test")
        type("Password", "secret")
        click("Register")
        waitFor(FRA)
        assertNotNull(prefs.getString("token", null))
    }

    @Test fun wrongPasswordStaysOnLoginThenRightOneSignsIn() {
        // The account is created directly through `Api`, so only the login path goes through the
        // UI.
        runBlocking { Api().register("me@obvarel.test", "right") }
        launch()
        type("Email", "me@obvarel.test")
        type("Password", "wrong")
        click("Log in")
        waitFor("HTTP 401: Wrong email or password")
        ui.onNodeWithText("Log in").assertExists()
        // `performTextInput` appends to the field, so the wrong password is cleared first.
        ui.onNodeWithText("Password").performTextClearance()
        type("Password", "right")
        click("Log in")
        waitFor(FRA)
    }

    @Test fun singleSignOnRedirectSignsIn() {
        val scenario = launch()
        click("Single sign-on")
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertNotNull(prefs.getString("oauth_verifier", null))
        // The browser follows the provider's redirect back into the app.
        val c = URL(page.dataString).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")))
        // The callback reaches the running activity as a new intent, the same way a deep link
        // would.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, callback) }
        waitFor(FRA)
        // Once sign-in finishes, the saved verifier has been removed.
        assertNull(prefs.getString("oauth_verifier", null))
    }

    @Test fun picksARegion() {
        anonHome()
        click("Regions")
        waitFor("SGP  Singapore, Singapore  offline")
        click("AMS  Amsterdam, Netherlands  online")
        waitFor("AMS · Amsterdam, Netherlands")
    }

    // One test, as the agent's last state change after a stop would race with a test after it.
    @Test fun serviceFailsWithoutItsExtrasThenConnectsAndDisconnects() {
        // A service started with an empty intent must end in Error with this message.
        Robolectric.buildService(ObvarelVpnService::class.java, Intent()).create().startCommand(0, 1)
        assertEquals(Stage.ERROR, TunnelState.stage)
        assertEquals("Missing connection parameters", TunnelState.error)
        val scenario = anonHome()
        click("Connect")
        // The user grants the VPN permission.
        scenario.onActivity { val a = shadowOf(it); a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, null) }
        ui.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
        // The host's part: starting the service from the intent the app sent.
        val start = shadowOf(app).nextStartedService
        // Robolectric only records the started service, so the test builds it from the intent the
        // app sent.
        val service = Robolectric.buildService(ObvarelVpnService::class.java, start).create().startCommand(0, 1)
        waitFor("Connected")
        waitFor("FRA via exit 127.0.0.1")
        // The test waits until the server has counted exactly one heartbeat for this session.
        ui.waitUntil(10_000) { server.heartbeats[start.getStringExtra(ObvarelVpnService.EXTRA_SESSION)] == 1 }
        click("Disconnect")
        // The Disconnect intent is delivered to the same service instance with start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor("Idle")
    }

    @Test fun accountTopUpAndSubscription() {
        anonHome()
        click("Account")
        waitFor("Balance 0.00")
        ui.onNodeWithText("Pay as you go 0.50 / hour").assertExists()
        click("Top up with USDT")
        waitFor("TRC20: T")
        click("Subscribe to Unlimited")
        waitFor("HTTP 402: Balance too low")
        // Crediting 1500 cents covers exactly one month of Unlimited (15.00), so the second
        // subscribe succeeds where the first got 402.
        server.credit(prefs.getString("token", null)!!, 1500)
        click("Subscribe to Unlimited")
        waitFor("Unlimited active")
        ui.onNodeWithText("Unlimited subscription: active").assertExists()
    }

    @Test fun showsPlans() {
        anonHome()
        click("Plans")
        // 1500 cents is shown as 15.00 through `money`.
        waitFor("Unlimited: 15.00 / month")
        ui.onNodeWithText("Pay as you go: 0.50 / hour").assertExists()
        ui.onNodeWithText("Team: 9.00 / seat / month").assertExists()
        ui.onNodeWithText("Enterprise: no seat price").assertExists()
    }

    private companion object {
        /**
         * This is the Home title when FRA, the first online region, is selected.
         */
        const val FRA = "FRA · Frankfurt, Germany"
    }
}

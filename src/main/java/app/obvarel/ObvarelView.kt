/*
 * Draws the whole app as one Compose screen whose branch is picked by the `screen` state. Every
 * other piece of state lives in remembered holders that are handed to the sign-in, top-up and
 * subscription classes, so they and the UI read and write the same values. A single `Api`, seeded
 * once with the token saved in prefs, serves every network call. Connecting takes three steps: get
 * the VPN consent, ask the server for a session, then start `ObvarelVpnService` with the session
 * in its extras. The Home screen reads the tunnel's progress from `TunnelState`.
 */
package app.obvarel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import app.obvarel.net.Account
import app.obvarel.net.Api
import app.obvarel.net.Plans
import app.obvarel.net.Region
import app.obvarel.ui.ObvarelTheme
import app.obvarel.vpn.ObvarelVpnService
import app.obvarel.vpn.Stage
import app.obvarel.vpn.TunnelState

import java.security.SecureRandom
import java.util.Base64

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** The app's one view: owns the UI state, hands it to the flows and shows the current [Screen]. */
@Composable
fun ObvarelView() = ObvarelTheme {
    val context = LocalContext.current
    // The private "obvarel" prefs hold the saved "token" and, during single sign-on, the
    // "oauth_verifier".
    val prefs = remember { context.getSharedPreferences("obvarel", Context.MODE_PRIVATE) }
    // The token is read only once, on the first composition, and decides the start screen and the
    // token the `Api` starts with. Tokens saved later are not re-read here.
    val stored = remember { prefs.getString("token", null) }
    // There is one `Api` per composition, and every flow below is given this same instance.
    val api = remember { Api().apply { useToken(stored) } }
    val scope = rememberCoroutineScope()
    // With a saved token the app skips Login and opens Home directly.
    val screen = remember { mutableStateOf(if (stored == null) Screen.LOGIN else Screen.HOME) }
    val regions = remember { mutableStateOf(emptyList<Region>()) }
    val selected = remember { mutableStateOf<Region?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val account = remember { mutableStateOf<Account?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val subscribing = remember { mutableStateOf(false) }
    val topUp = remember { mutableStateOf<Pair<String, String>?>(null) }
    val email = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    // Clears the last error, then runs a flow in the composition's scope.
    fun go(flow: suspend () -> Unit) {
        error.value = null
        scope.launch { flow() }
    }
    // Keyed on `Unit`, so this runs once while the view stays composed. Regions load up front only
    // when a token was saved; otherwise they are left to the sign-in flows.
    LaunchedEffect(Unit) {
        if (stored != null) {
            try {
                regions.value = api.regions()
                // This takes the first online region, or null if none is online, and a null keeps
                // Connect disabled.
                selected.value = regions.value.firstOrNull { it.online }
            } catch (t: Throwable) {
                error.value = t.message
            }
        }
        // `collect` never returns, so this effect stays alive listening for sign-on codes.
        // `snapshotFlow` emits the current value when collection starts, so a code already posted
        // is not missed. Each non-null code is passed to `OidcCodeCollector` together with prefs,
        // scope and state.
        snapshotFlow { OAuthInbox.code }.filterNotNull().collect(OidcCodeCollector(prefs, scope, error, api, regions, selected, screen))
    }
    val connect = {
        go {
            try {
                // The Connect button is only enabled when a region is selected. A null here would
                // throw and end up in the catch below as an error message.
                val region = selected.value!!.id
                val (session, info) = api.connect(region)
                // The service gets everything it needs in the intent: region, session id, bearer
                // token and the connection info as JSON. It does not call the `Api` itself for
                // these.
                context.startForegroundService(Intent(context, ObvarelVpnService::class.java)
                    .putExtra(ObvarelVpnService.EXTRA_REGION, region).putExtra(ObvarelVpnService.EXTRA_SESSION, session)
                    .putExtra(ObvarelVpnService.EXTRA_TOKEN, api.token).putExtra(ObvarelVpnService.EXTRA_CONFIG, info.toJson()))
            } catch (t: Throwable) {
                error.value = t.message
            }
        }
    }
    // This launcher receives the result of the system VPN consent screen. Only `RESULT_OK` goes on
    // to connect; a refusal does nothing and shows no message.
    val vpnPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) connect()
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // PICK, ACCOUNT and PLANS come after HOME in Screen.
            if (screen.value > Screen.HOME) TextButton({ screen.value = Screen.HOME }) { Text("Back") }
            // `screen.value` selects exactly one branch. Composables and effects in a branch that
            // is left are dropped, and they start over when it is entered again.
            when (screen.value) {
                Screen.LOGIN -> {
                    OutlinedTextField(email.value, { email.value = it }, label = { Text("Email") })
                    OutlinedTextField(pw.value, { pw.value = it }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation())
                    Button({ go { LoginFlow(api, email.value, pw.value, prefs, regions, selected, screen, error).run() } }) { Text("Log in") }
                    OutlinedButton({ go { RegisterAndLoad(api, email.value, pw.value, prefs, regions, selected, screen, error).run() } }) { Text("Register") }
                    TextButton({ go { AnonCreateAndLoad(api, prefs, regions, selected, screen, error).run() } }) { Text("Continue without account") }
                    TextButton({
                        // This makes 32 random bytes, Base64url-encoded without padding, which
                        // gives a 43-character verifier. It is kept in prefs so it survives the
                        // trip to the browser and back.
                        val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
                        prefs.edit().putString("oauth_verifier", verifier).apply()
                        // The browser receives only the challenge derived from the verifier; the
                        // verifier itself stays on the device.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(api.signInUrl(verifier))))
                    }) { Text("Single sign-on") }
                }
                Screen.HOME -> {
                    // `t` is simply `TunnelState`. Every field read below is read during
                    // composition.
                    val t = TunnelState
                    Text(selected.value?.let { "${it.code} · ${it.city}, ${it.country}" } ?: "No region selected", style = MaterialTheme.typography.titleLarge)
                    // The stage name is shown with a capital first letter, for example `CONNECTED`
                    // as "Connected" and `IDLE` as "Idle".
                    Text(t.stage.name.lowercase().replaceFirstChar { it.uppercase() })
                    if (t.stage == Stage.CONNECTED) {
                        // This ticks once a second, and only while the Connected branch is
                        // composed; the loop is cancelled when the stage changes.
                        val now by produceState(System.currentTimeMillis()) {
                            while (true) { delay(1000); value = System.currentTimeMillis() }
                        }
                        // Uptime is in whole seconds and cannot go negative. For example,
                        // 3,725,000 ms gives up = 3725, which displays as 1:02:05 (3725/3600 = 1,
                        // 3725/60 % 60 = 2, 3725 % 60 = 5).
                        val up = (now - t.since).coerceAtLeast(0) / 1000
                        Text("${t.regionId?.uppercase()} via exit ${t.exitIp}")
                        Text("Up %d:%02d:%02d · sent %d B · received %d B".format(up / 3600, up / 60 % 60, up % 60, t.txBytes, t.rxBytes))
                    }
                    // Tunnel errors come from `TunnelState`. Errors from the app's own flows are
                    // shown separately at the bottom.
                    t.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ screen.value = Screen.PICK }) { Text("Regions") }
                        OutlinedButton({ screen.value = Screen.ACCOUNT }) { Text("Account") }
                        OutlinedButton({ screen.value = Screen.PLANS }) { Text("Plans") }
                    }
                    if (t.stage == Stage.IDLE || t.stage == Stage.ERROR) {
                        // `VpnService.prepare` returns null once consent has been given, so
                        // `connect` runs at once. Otherwise the consent intent is launched, and
                        // `connect` runs from its result.
                        Button({ VpnService.prepare(context)?.let(vpnPermission::launch) ?: connect() }, enabled = selected.value != null) { Text("Connect") }
                    } else {
                        // Stopping is a request to the service. The button switches back only
                        // after `TunnelState` reports Idle or Error.
                        Button({ context.startService(Intent(context, ObvarelVpnService::class.java).setAction(ObvarelVpnService.ACTION_STOP)) }) { Text("Disconnect") }
                    }
                }
                Screen.PICK -> {
                    val list = regions.value
                    LazyColumn {
                        // Rows are keyed by region id, as produced by the lambda passed here.
                        items(list.size, RegionPickerKeyAt({ (it as Region).id }, list), RegionPickerContentTypeAt(RegionPickerDefaultKey, list)) { i ->
                            val r = list[i]
                            // Choosing a region only sets `selected` and returns to Home. It does
                            // not start a connection or reload the region list.
                            val pick = RegionPickerClick({ selected.value = it; screen.value = Screen.HOME }, r)
                            // The row text uses two spaces between parts, for example "AMS
                            // Amsterdam, Netherlands  online". Offline regions are listed and can
                            // be picked.
                            Text("${r.code}  ${r.city}, ${r.country}  ${if (r.online) "online" else "offline"}", Modifier.fillMaxWidth().clickable(onClick = pick).padding(12.dp))
                        }
                    }
                }
                Screen.ACCOUNT -> {
                    // This runs each time the Account screen is entered, so the balance is fetched
                    // fresh. A failure goes to `notice`, which `go` does not clear.
                    LaunchedEffect(Unit) {
                        try { account.value = api.account() } catch (t: Throwable) { notice.value = t.message }
                    }
                    account.value?.let {
                        Text("Balance ${money(it.balanceCents)}")
                        Text("Pay as you go ${money(it.pricePerHourCents)} / hour")
                        Text(if (it.subscriptionActive) "Unlimited subscription: active" else "Unlimited subscription: none")
                    }
                    Button({ scope.launch { TopUpAddressLoader(api, topUp, notice).run() } }) { Text("Top up with USDT") }
                    topUp.value?.let { (network, address) -> Text("$network: $address") }
                    Button({
                        // The flag is set before launching, which disables the button right away
                        // so a second tap cannot send a second request. It stays disabled until
                        // `subscribing` turns false again.
                        subscribing.value = true
                        scope.launch { SubscriptionStarter(api, account, notice, subscribing).run() }
                    }, enabled = !subscribing.value) { Text("Subscribe to Unlimited") }
                    OutlinedButton({ screen.value = Screen.PLANS }) { Text("Plans") }
                    notice.value?.let { Text(it) }
                }
                Screen.PLANS -> {
                    // Plans are fetched each time this screen is entered. On failure the value
                    // stays null, nothing below is drawn, and the shared error line shows the
                    // message.
                    val plans by produceState<Plans?>(null) {
                        value = try { api.plans() } catch (t: Throwable) { error.value = t.message; null }
                    }
                    plans?.let { p ->
                        Text("Pay as you go: ${money(p.paygPerHourCents)} / hour")
                        Text("Unlimited: ${money(p.unlimitedMonthlyCents)} / month")
                        p.teams.forEach {
                            // A team with no seat price shows "no seat price"; 900 cents shows as
                            // "9.00 / seat / month".
                            Text("${it.name}: ${it.seatCents?.let { c -> "${money(c)} / seat / month" } ?: "no seat price"}", style = MaterialTheme.typography.titleMedium)
                            Text(it.tagline, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
            // Flow errors appear under every screen until the next `go` call clears them.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** Integer cents as money, 1500 as 15.00, with no float in between. */
private fun money(cents: Number) = cents.toLong().let { "%d.%02d".format(it / 100, it % 100) }

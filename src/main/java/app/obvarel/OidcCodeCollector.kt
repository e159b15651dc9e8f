/*
 * Collects each emitted authorization code, pairs it with the verifier saved in preferences, and
 * writes every outcome into shared Compose state.
 */
package app.obvarel

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import app.obvarel.net.Api
import app.obvarel.net.Region

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Exchange a captured OIDC code, clear the code channel, navigate home.
 * On failure the error is shown and the login screen is restored. */
internal class OidcCodeCollector(
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val api: Api,
    private val regions: MutableState<List<Region>>,
    private val selected: MutableState<Region?>,
    private val screen: MutableState<Screen>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The inbox is cleared first, so the code is consumed even when no verifier exists and the
        // method returns early.
        OAuthInbox.code = null
        val verifier = prefs.getString("oauth_verifier", null) ?: return
        error.value = null
        try {
            val tok = api.oidcExchange(value, verifier)
            prefs.edit().putString("token", tok).remove("oauth_verifier").apply()
            regions.value = api.regions()
            selected.value = selected.value ?: regions.value.firstOrNull { it.online }
            screen.value = Screen.HOME
        } catch (t: Throwable) {
            error.value = t.message
            screen.value = Screen.LOGIN
        }
    }
}

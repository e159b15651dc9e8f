/*
 * Signs in with the shared Api, saves the token the Api then holds, and reports results only by
 * writing into the caller's Compose state holders.
 */
package app.obvarel

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import app.obvarel.net.Api
import app.obvarel.net.Region

/** Login then pick a region and navigate; failure sets the error string. */
internal class LoginFlow(
    private val api: Api,
    private val email: String,
    private val pw: String,
    private val prefs: SharedPreferences,
    private val regions: MutableState<List<Region>>,
    private val selected: MutableState<Region?>,
    private val screen: MutableState<Screen>,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        try {
            api.login(email, pw)
            prefs.edit().putString("token", api.token).apply()
            regions.value = api.regions()
            // Keeps an existing choice; otherwise takes the first online region, leaving null if
            // none is online, yet still navigates home.
            selected.value = selected.value ?: regions.value.firstOrNull { it.online }
            screen.value = Screen.HOME
        } catch (t: Throwable) {
            error.value = t.message
        }
    }
}

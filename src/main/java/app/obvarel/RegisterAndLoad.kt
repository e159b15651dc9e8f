/*
 * Registers by email and password, saves the API token, loads regions, picks a default selection
 * and shows HOME. Any throw sets the error message instead.
 */
package app.obvarel

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import app.obvarel.net.Api
import app.obvarel.net.Region

internal class RegisterAndLoad(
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
            api.register(email, pw)
            // The token stays saved even if loading the regions below then fails.
            prefs.edit().putString("token", api.token).apply()
            regions.value = api.regions()
            // An existing selection wins; otherwise the first online region, or null.
            selected.value = selected.value ?: regions.value.firstOrNull { it.online }
            screen.value = Screen.HOME
        } catch (e: Throwable) {
            error.value = e.message
        }
    }
}

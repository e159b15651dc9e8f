/*
 * Creates an anonymous session, saves the API token, loads regions, picks a default region and
 * shows HOME. A throw at any step skips the later steps and sets the error message.
 */
package app.obvarel

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import app.obvarel.net.Api
import app.obvarel.net.Region

internal class AnonCreateAndLoad(
    private val api: Api,
    private val prefs: SharedPreferences,
    private val regions: MutableState<List<Region>>,
    private val selected: MutableState<Region?>,
    private val screen: MutableState<Screen>,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        try {
            api.anonCreate()
            prefs.edit().putString("token", api.token).apply()
            regions.value = api.regions()
            // Keeps any earlier choice; otherwise takes the first online region, or null if none
            // is online.
            selected.value = selected.value ?: regions.value.firstOrNull { it.online }
            screen.value = Screen.HOME
        } catch (e: Throwable) {
            error.value = e.message
        }
    }
}

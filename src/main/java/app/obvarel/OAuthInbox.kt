package app.obvarel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds an incoming OAuth authorization code so the UI can react to it. */
object OAuthInbox {
    /**
     * Compose state, so readers recompose when a callback stores a code; starts null.
     */
    var code by mutableStateOf<String?>(null)
}

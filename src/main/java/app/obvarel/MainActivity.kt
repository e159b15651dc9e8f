package app.obvarel

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleOAuth(intent)
        setContent { ObvarelView() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent means later reads of intent see the link just handled rather than
        // the launch one.
        setIntent(intent)
        handleOAuth(intent)
    }

    private fun handleOAuth(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "obvarel" && data.host == "auth" && data.path == "/callback") {
            data.getQueryParameter("code")?.let { OAuthInbox.code = it }
        }
    }
}

// Stand-in for a phone, not a test: `mvn -B test -Dtest=StartApp` starts the server stand-in and
// MainActivity under Robolectric, the host here, and prints what the screen shows.
package stubs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.obvarel.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() = ObvarelServer().use {
        System.setProperty("obvarel.api", it.url)
        ActivityScenario.launch(MainActivity::class.java)
        ui.waitForIdle()
        println(ui.onRoot().printToString())
    }
}

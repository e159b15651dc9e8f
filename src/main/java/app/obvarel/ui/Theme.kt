package app.obvarel.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Design tokens (single dark palette).
val Bg = Color(0xFF060912)
val Panel = Color(0xFF0E1524)
val Line = Color(0xFF1B2740)
/**
 * Line2 is the brighter border and maps to outline, while Line backs surfaceVariant.
 */
val Line2 = Color(0xFF2A3650)
val Ink = Color(0xFFEEF3FB)
val Dim = Color(0xFF93A1BD)
val Faint = Color(0xFF61708E)
val Accent = Color(0xFF5DB8FF)

/**
 * Built once and shared by every ObvarelTheme call; Material roles not named here keep the
 * darkColorScheme defaults.
 */
private val Scheme: ColorScheme =
    darkColorScheme(
        primary = Accent,
        onPrimary = Color(0xFF04111F),
        background = Bg,
        onBackground = Ink,
        surface = Panel,
        onSurface = Ink,
        surfaceVariant = Line,
        onSurfaceVariant = Dim,
        error = Color(0xFFFF6B6B),
        outline = Line2,
    )

@Composable
fun ObvarelTheme(content: @Composable () -> Unit) {
    // The palette is fixed dark; the system setting is read but not applied.
    isSystemInDarkTheme()
    MaterialTheme(colorScheme = Scheme, content = content)
}

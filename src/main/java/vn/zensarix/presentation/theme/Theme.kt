/*
 * Two Compose wrappers apply Material 3 theming to their content: one keeps the library's default
 * colors, the other forces a fixed dark palette.
 */
package vn.zensarix.presentation.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only WearBackgroundTheme uses this palette.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF03DAC6),
    onPrimary = Color.Black,
    secondary = Color(0xFF018786),
    onSecondary = Color.White,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color.DarkGray,
    onSurface = Color.White
)

@Composable
fun ZensaRixTheme(
    content: @Composable () -> Unit
) {
    // No colorScheme is passed, so MaterialTheme's default colors apply here.
    MaterialTheme(
        content = content
    )
}

@Composable
fun WearBackgroundTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}

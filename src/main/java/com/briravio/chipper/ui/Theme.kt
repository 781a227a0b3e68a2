/*
 * Defines the app's color palette, a light and a dark Material 3 color scheme built from it, and a
 * theme wrapper that picks one scheme by a flag and applies slightly adjusted typography. Both
 * schemes share the same accent and error colors and differ only in background, surface, text and
 * outline tones.
 */
package com.briravio.chipper.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Chipper palette.
val Pink = Color(0xFFFF3D6E)
val PinkDeep = Color(0xFFE0245A)
val Violet = Color(0xFF7C5CFF)
val Mint = Color(0xFF2EE6C8)
/**
 * Good, Warn and Bad are status colors; of these only Bad feeds the schemes below, as their error
 * color.
 */
val Good = Color(0xFF1DB954)
val Warn = Color(0xFFFFB020)
val Bad = Color(0xFFE5484D)

/**
 * Near-white background with pure white surfaces, so cards sit one step lighter than the page
 * behind them.
 */
private val Light = lightColorScheme(
    primary = Pink,
    onPrimary = Color.White,
    secondary = Violet,
    onSecondary = Color.White,
    tertiary = Mint,
    background = Color(0xFFF6F6FA),
    onBackground = Color(0xFF15161C),
    surface = Color.White,
    onSurface = Color(0xFF15161C),
    surfaceVariant = Color(0xFFEEEEF5),
    onSurfaceVariant = Color(0xFF5E6274),
    error = Bad,
    outline = Color(0xFFD9DAE5),
)

/**
 * Keeps the light scheme's accents; the surface is a step lighter than the background so raised
 * panels stand out on dark.
 */
private val Dark = darkColorScheme(
    primary = Pink,
    onPrimary = Color.White,
    secondary = Violet,
    onSecondary = Color.White,
    tertiary = Mint,
    background = Color(0xFF101117),
    onBackground = Color(0xFFEDEEF3),
    surface = Color(0xFF181A22),
    onSurface = Color(0xFFEDEEF3),
    surfaceVariant = Color(0xFF22252F),
    onSurfaceVariant = Color(0xFFA2A6B7),
    error = Bad,
    outline = Color(0xFF30333F),
)

/** Small 12sp text style. */
val Mono = TextStyle(fontSize = 12.sp)

@Composable
fun ChipperTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    // Starts from Material's default typography and overrides only three styles, so every other
    // style keeps its defaults.
    val base = Typography()
    val typography = base.copy(
        titleLarge = base.titleLarge.copy(fontSize = 22.sp, fontWeight = FontWeight.Bold),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold),
    )
    // darkTheme defaults to false, so callers get the light scheme unless they pass true.
    MaterialTheme(
        colorScheme = if (darkTheme) Dark else Light,
        typography = typography,
        content = content,
    )
}

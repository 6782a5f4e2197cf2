/*
 * Reads two preferences each time it composes, then picks a dark or light Material scheme with
 * fixed neutral colours and the stored primary colour. It places the content on a Surface that
 * fills the available space in that scheme's background. The preference reads are not Compose
 * state, so a changed preference shows only when CaluxTheme composes again.
 */
package com.welrivel.calux

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Calux's theme, built from pref_dark_theme and pref_primary_color in "calux_prefs", on a full-size surface. */
@Composable
fun CaluxTheme(context: Context, content: @Composable () -> Unit) {
    val prefs = caluxPrefs(context)
    // A missing key means dark.
    val isDark = prefs.getBoolean("pref_dark_theme", true)
    // There are two fallbacks. A null from getString becomes "#C084FC", and a string that
    // parseColorHex cannot read (null) becomes Color(0xFFC084FC), so a malformed stored value
    // still gives the default colour.
    val primaryColor = (prefs.getString("pref_primary_color", "#C084FC") ?: "#C084FC").parseColorHex() ?: Color(0xFFC084FC)

    val colorScheme = if (isDark) {
        darkColorScheme(
            primary = primaryColor,
            background = Color(0xFF09090B),
            surface = Color(0xFF121214),
            onSurface = Color(0xFFF4F4F5),
            surfaceVariant = Color(0xFF1E1E24),
            outlineVariant = Color(0xFF27272A)
        )
    } else {
        lightColorScheme(
            primary = primaryColor,
            background = Color(0xFFFFFFFF),
            surface = Color(0xFFF9F9FB),
            onSurface = Color(0xFF18181B),
            surfaceVariant = Color(0xFFE4E4E7),
            outlineVariant = Color(0xFFD4D4D8)
        )
    }

    MaterialTheme(colorScheme = colorScheme) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            content()
        }
    }
}

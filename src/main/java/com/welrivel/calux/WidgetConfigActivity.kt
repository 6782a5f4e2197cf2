package com.welrivel.calux

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class WidgetConfigActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras or a missing id both fall back to INVALID_APPWIDGET_ID.
        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Report cancellation up front so that backing out, or onCancel simply finishing, tells
        // the host to drop the pending widget. Only onDone replaces this with RESULT_OK.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))

        val prefs = getSharedPreferences("calux_prefs", MODE_PRIVATE)
        // With no stored preference, the dark scheme is used.
        val isDark = prefs.getBoolean("pref_dark_theme", true)
        // Falls back to the same purple when the stored string is absent or parseColorHex returns
        // null.
        val primaryColor = (prefs.getString("pref_primary_color", "#C084FC") ?: "#C084FC").parseColorHex() ?: Color(0xFFC084FC)

        setContent {
            val colorScheme = if (isDark) {
                androidx.compose.material3.darkColorScheme(
                    primary = primaryColor,
                    background = androidx.compose.ui.graphics.Color(0xFF09090B),
                    surface = androidx.compose.ui.graphics.Color(0xFF121214),
                    onSurface = androidx.compose.ui.graphics.Color(0xFFF4F4F5),
                    surfaceVariant = androidx.compose.ui.graphics.Color(0xFF1E1E24),
                    outlineVariant = androidx.compose.ui.graphics.Color(0xFF27272A)
                )
            } else {
                androidx.compose.material3.lightColorScheme(
                    primary = primaryColor,
                    background = androidx.compose.ui.graphics.Color(0xFFFFFFFF),
                    surface = androidx.compose.ui.graphics.Color(0xFFF9F9FB),
                    onSurface = androidx.compose.ui.graphics.Color(0xFF18181B),
                    surfaceVariant = androidx.compose.ui.graphics.Color(0xFFE4E4E7),
                    outlineVariant = androidx.compose.ui.graphics.Color(0xFFD4D4D8)
                )
            }

            MaterialTheme(colorScheme = colorScheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // onDone redraws the widget before reporting success, and sets the result
                    // before finish() so the host receives RESULT_OK with the same id.
                    WidgetConfigScreen(
                        onDone = {
                            refreshWidget(this)
                            val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            setResult(RESULT_OK, resultValue)
                            finish()
                        },
                        onCancel = {
                            finish()
                        }
                    )
                }
            }
        }
    }
}

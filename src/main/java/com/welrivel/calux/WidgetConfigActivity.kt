/*
 * Handles widget configuration: reads the widget id, presets a cancelled result, then shows
 * WidgetConfigScreen, whose done callback refreshes the widget and reports success for that id.
 */
package com.welrivel.calux

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class WidgetConfigActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to INVALID_APPWIDGET_ID when the intent or its extras are null.
        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Presetting RESULT_CANCELED makes any exit other than onDone, including back press,
        // report cancellation.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))

        setContent {
            CaluxTheme(this) {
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

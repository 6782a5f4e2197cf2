@file:JvmName("CaluxWidgetProviderKt")

package com.welrivel.calux

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Broadcasts an update for every placed widget so onUpdate runs again. Any failure is swallowed,
 * so callers never see an exception.
 */
fun refreshWidget(context: Context) {
    try {
        val intent = Intent(context, CaluxWidgetProvider::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, CaluxWidgetProvider::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        context.sendBroadcast(intent)
    } catch (_: Exception) {}
}

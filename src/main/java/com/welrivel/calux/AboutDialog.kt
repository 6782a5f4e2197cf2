/*
 * Shows a German-language "about" dialog for Calux, a Material 3 AlertDialog whose title, body and
 * close button come from three top-level composable lambdas. The title puts a small circle in the
 * theme's primary colour beside a bold heading. The body is a scrolling column with the app name,
 * a version line, a description, a bulleted feature list and a privacy note. Both the dialog's
 * dismiss request and the close button call the same onDismiss, so the caller decides whether the
 * dialog stays shown.
 */
package com.welrivel.calux

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Held as a value of composable function type so it can be passed straight into AlertDialog's
 * title slot.
 */
val aboutHeaderLambda: @Composable (() -> Unit) = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A 12 dp box clipped to a circle and filled with the primary colour acts as a coloured
        // dot, so it follows the stored theme colour.
        Box(
            modifier = Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary)
        )
        Spacer(Modifier.width(8.dp))
        Text("Über Calux", fontWeight = FontWeight.Bold)
    }
}

/**
 * verticalScroll lets the content scroll when it is taller than the dialog allows. spacedBy(12.dp)
 * puts 12 dp between every child, including the dividers.
 */
val aboutContentLambda: @Composable (() -> Unit) = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // App identity
        Text("Calux", color = MaterialTheme.colorScheme.primary,
            fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text("Version 3.0 · Cloudflare D1", color = Color.Gray, fontSize = 12.sp)

        // The divider uses outlineVariant at 40% alpha, so its colour follows the light or dark
        // scheme that CaluxTheme sets.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))

        Text("Ein Produktivitäts-Manager, der Kalender und Notizen an einem Ort vereint.", fontSize = 13.sp)

        Text("Funktionen", color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each string becomes one Row with a primary-coloured bullet. Alignment.Top keeps the
            // bullet level with the first line when a feature's text wraps.
            listOf(
                "Tages-, Wochen- und Monatsansicht",
                "System-Kalender Integration",
                "Geteilte Kalender mit Code",
                "WebCal / ICS Unterkalender",
                "Notizen mit Ende-zu-Ende Verschlüsselung",
                "Synchron mit Notesheet+ im Web",
                "Erinnerungen pro Termin",
                "Homescreen-Widget",
                "Backup als JSON & ICS"
            ).forEach { feature ->
                Row(verticalAlignment = Alignment.Top) {
                    Text("•  ", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                    Text(feature, fontSize = 12.sp)
                }
            }
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))

        // Privacy
        Text("Notizen sind Ende-zu-Ende verschlüsselt mit deinem PIN. Termine sind unverschlüsselt gespeichert (für Teilen).",
            color = Color.Gray, fontSize = 10.sp)
    }
}

/**
 * Has a RowScope receiver because TextButton's content slot expects a RowScope lambda.
 */
val closeButtonLambda: @Composable (RowScope.() -> Unit) = {
    Text("Schließen")
}

@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    // Tapping outside or pressing back calls onDismissRequest. No dismissButton is given, so the
    // confirm slot holds the only button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = aboutHeaderLambda,
        text = aboutContentLambda,
        confirmButton = { TextButton(onClick = onDismiss, content = closeButtonLambda) }
    )
}

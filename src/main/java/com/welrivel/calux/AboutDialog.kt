package com.welrivel.calux

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = aboutHeaderLambda,
        text = aboutContentLambda,
        confirmButton = { TextButton(onClick = onDismiss, content = closeButtonLambda) }
    )
}

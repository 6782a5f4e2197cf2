/*
 * Immutable holder pairing a vector icon with title, description and bullet texts.
 */
package com.welrivel.calux

import androidx.compose.ui.graphics.vector.ImageVector

data class WelcomePage(
    val icon: ImageVector,
    val title: String,
    val description: String,
    val bullets: List<String>
)

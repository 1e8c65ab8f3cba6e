/*
 * Wraps Compose content in Material 3 with a light scheme that sets only primary and secondary, so
 * every other role keeps the library's light defaults.
 */
package com.alrevel.device_rental.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    secondary = Color(0xFF00897B)
)

@Composable
fun JDSCLientTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}

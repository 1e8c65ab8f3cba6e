/*
 * Shows the ESP hardware settings heading and a full-width button that opens the MQTT dialog by
 * setting viewModel.isMqttDialogVisible. The button is enabled only while viewModel.isActivated is
 * true.
 */
package com.alrevel.device_rental

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

@Composable
fun Esp32Section(viewModel: MainViewModel) {
    // Keyed on viewModel, so the same click lambda is reused across recompositions.
    val showMqttDialog = remember(viewModel) { { viewModel.isMqttDialogVisible.value = true } }
    
    Text(
        text = stringResource(R.string.hardware_esp_settings),
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold
    )
    Button(
        onClick = showMqttDialog,
        modifier = Modifier.fillMaxWidth(),
        enabled = viewModel.isActivated.value
    ) {
        Text(stringResource(R.string.hardware_manage_esp))
    }
}

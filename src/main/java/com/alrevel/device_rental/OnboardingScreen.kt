package com.alrevel.device_rental

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Setup screen: each check of OnboardingActivity.allPermissionsGranted with a button that opens
 * the system screen granting it, the primary and charge MQTT fields, the connection states
 * (null = no status broadcast yet) and Proceed.
 */
@Composable
fun OnboardingScreen(
    mqttConnected: Boolean?,
    primaryConnected: Boolean?,
    chargeConnected: Boolean?,
    onRequestLocationPermission: () -> Unit,
    mqttServer: String,
    onMqttServerChange: (String) -> Unit,
    mqttDeviceId: String,
    onMqttDeviceIdChange: (String) -> Unit,
    chargeServer: String,
    onChargeServerChange: (String) -> Unit,
    chargeDeviceId: String,
    onChargeDeviceIdChange: (String) -> Unit,
    onProceed: () -> Unit
) {
    val context = LocalContext.current
    val packageUri = Uri.parse("package:${context.packageName}")

    // The checks are read again each time the user comes back from a system screen.
    var resumeCount by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeCount++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // Label, granted, action that opens the granting screen
    val checks = remember(resumeCount) {
        listOf(
            Triple("Notifications", OnboardingActivity.checkNotifications(context)) {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                )
            },
            Triple("Battery optimisation", OnboardingActivity.checkBatteryOptimization(context)) {
                context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri))
            },
            Triple("Display over other apps", Settings.canDrawOverlays(context)) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri))
            },
            Triple("Location", OnboardingActivity.checkLocationPermission(context)) {
                onRequestLocationPermission()
            },
            Triple("Default launcher", OnboardingActivity.isDefaultLauncher(context)) {
                context.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            },
            Triple("Install unknown apps", OnboardingActivity.checkInstallPermission(context)) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri))
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Setup", style = MaterialTheme.typography.headlineSmall)

        checks.forEach { (label, granted, open) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, modifier = Modifier.weight(1f))
                Text(if (granted) "Granted" else "Missing", modifier = Modifier.padding(horizontal = 8.dp))
                Button(onClick = open) { Text("Open") }
            }
        }

        Text("MQTT", style = MaterialTheme.typography.titleMedium)
        listOf(
            Triple("MQTT server", mqttServer, onMqttServerChange),
            Triple("MQTT device id", mqttDeviceId, onMqttDeviceIdChange),
            Triple("Charge MQTT server", chargeServer, onChargeServerChange),
            Triple("Charge MQTT device id", chargeDeviceId, onChargeDeviceIdChange)
        ).forEach { (label, value, onChange) ->
            OutlinedTextField(
                value = value,
                onValueChange = onChange,
                label = { Text(label) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }

        Text("MQTT: ${connectionText(mqttConnected)}")
        Text("Primary broker: ${connectionText(primaryConnected)}")
        Text("Charge broker: ${connectionText(chargeConnected)}")

        Button(onClick = onProceed, modifier = Modifier.fillMaxWidth()) { Text("Proceed") }
    }
}

private fun connectionText(state: Boolean?): String = when (state) {
    null -> "Waiting..."
    true -> "Connected"
    false -> "Disconnected"
}

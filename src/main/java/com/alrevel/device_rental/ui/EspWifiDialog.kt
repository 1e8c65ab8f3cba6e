/*
 * Renders a dialog that collects a paired Bluetooth device, a Wi-Fi network name and a password,
 * then hands them to the view model to send to that device. The selections and typed text live in
 * state local to the composable. The scan results, scan progress and dialog visibility come from
 * the view model. The SSID dropdown button starts a scan and opens its menu at once, so the menu
 * shows a scanning row first and the results afterwards. Confirm sets a sending flag that locks
 * the dialog until the view model calls back.
 */
package com.alrevel.device_rental.ui

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.alrevel.device_rental.MainViewModel
import com.alrevel.device_rental.R

/**
 * There is no close callback parameter; every way out of the dialog works by setting
 * viewModel.isEspWifiDialogVisible to false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("MissingPermission")
@Composable
fun EspWifiDialog(viewModel: MainViewModel) {
    // Null until the user picks from the device menu, and while it is null the Confirm button
    // stays disabled.
    var selectedDevice by remember { mutableStateOf<BluetoothDevice?>(null) }
    var ssid by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // True from the moment Confirm starts a send until the view model runs the completion lambda.
    // While it is true, Confirm, Cancel and outside dismissal are all inactive.
    var isSending by remember { mutableStateOf(false) }
    // Read once when the dialog enters composition, so devices paired while it is open do not
    // appear until it is composed again.
    val pairedDevices = remember { viewModel.bluetoothSerialManager.getPairedDevices() }

    // Observe WiFi networks and scanning state from ViewModel
    val wifiNetworks = viewModel.nearbyWifiNetworks
    // Reading .value during composition makes the dialog recompose when scanning starts or stops.
    // That swaps both the button icon and the menu content.
    val isScanning = viewModel.isScanningWifi.value

    var deviceMenuExpanded by remember { mutableStateOf(false) }
    var wifiMenuExpanded by remember { mutableStateOf(false) }

    // The lambda reads isSending through its state delegate, so each call sees the current value
    // even though the lambda is remembered once per view model. A back press or outside tap during
    // a send is therefore ignored.
    val dismissWithCheck = remember(viewModel) {
        {
            if (!isSending) {
                viewModel.isEspWifiDialogVisible.value = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = dismissWithCheck,
        title = { Text(text = stringResource(R.string.send_wifi_credentials)) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Device Selection (Dropdown)
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    Text(stringResource(R.string.select_esp_device), style = MaterialTheme.typography.labelLarge)
                    Spacer(modifier = Modifier.height(4.dp))
                    // Clicking the read-only field toggles the menu, and the field cannot be typed
                    // into, so a device can only come from the paired list.
                    ExposedDropdownMenuBox(
                        expanded = deviceMenuExpanded,
                        onExpandedChange = { deviceMenuExpanded = !deviceMenuExpanded }
                    ) {
                        OutlinedTextField(
                            value = selectedDevice?.name ?: "Select Device",
                            onValueChange = { },
                            readOnly = true,
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = deviceMenuExpanded) },
                            leadingIcon = { Icon(Icons.Default.Bluetooth, contentDescription = null) },
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth()
                        )
                        ExposedDropdownMenu(
                            expanded = deviceMenuExpanded,
                            onDismissRequest = { deviceMenuExpanded = false }
                        ) {
                            // With no paired devices, a single informational row is shown; its
                            // click only closes the menu and leaves selectedDevice unchanged.
                            if (pairedDevices.isEmpty()) {
                                DropdownMenuItem(
                                    text = { Text("No inserted devices found") },
                                    onClick = { deviceMenuExpanded = false }
                                )
                            } else {
                                pairedDevices.forEach { device ->
                                    DropdownMenuItem(
                                        text = {
                                            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                                                // The name can be null for a paired device, so the
                                                // address is shown beneath it as well.
                                                Text(device.name ?: "Unknown")
                                                Text(device.address, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                                            }
                                        },
                                        onClick = {
                                            selectedDevice = device
                                            deviceMenuExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                }

                // Wi-Fi Selection (Text Field with Trailing Icon and Menu)
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    Text(stringResource(R.string.wifi_ssid), style = MaterialTheme.typography.labelLarge)
                    Spacer(modifier = Modifier.height(4.dp))
                    // The field and the menu share this Box so the menu opens from the field's
                    // position. The SSID stays free text, and picking a network only overwrites
                    // it.
                    Box(contentAlignment = Alignment.TopStart) {
                        OutlinedTextField(
                            value = ssid,
                            onValueChange = { ssid = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("SSID") },
                            trailingIcon = {
                                IconButton(onClick = { 
                                    viewModel.scanWifiNetworks() // Trigger a scan
                                    wifiMenuExpanded = true 
                                }) {
                                    // The spinner replaces the arrow while isScanning is true, but
                                    // the button stays clickable, so tapping it again calls
                                    // scanWifiNetworks once more and reopens the menu.
                                    if (isScanning) {
                                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                                    } else {
                                        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                                    }
                                }
                            }
                        )
                        DropdownMenu(
                            expanded = wifiMenuExpanded,
                            onDismissRequest = { wifiMenuExpanded = false },
                            modifier = Modifier.fillMaxWidth(0.8f)
                        ) {
                            // Scanning takes priority over the list: any earlier results in
                            // wifiNetworks stay hidden until the scan ends. The placeholder row
                            // has an empty click handler, so tapping it does not close the menu.
                            if (isScanning) {
                                DropdownMenuItem(
                                    text = { Text("Scanning for Wi-Fi...") },
                                    onClick = { }
                                )
                            } else if (wifiNetworks.isEmpty()) {
                                DropdownMenuItem(
                                    text = { Text("No networks found") },
                                    onClick = { wifiMenuExpanded = false }
                                )
                            } else {
                                // Each network name becomes a row; choosing one replaces whatever
                                // SSID was typed and closes the menu.
                                wifiNetworks.forEach { networkName ->
                                    DropdownMenuItem(
                                        text = { Text(networkName) },
                                        onClick = {
                                            ssid = networkName
                                            wifiMenuExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                }

                // Wi-Fi Password Field
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    Text(stringResource(R.string.wifi_password), style = MaterialTheme.typography.labelLarge)
                    Spacer(modifier = Modifier.height(4.dp))
                    // The password is masked in the field but never validated. Confirm does not
                    // require it, so an empty string is passed on unchanged.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val device = selectedDevice
                    if (device != null && ssid.isNotEmpty()) {
                        // The flag is set before the call, so the button disables on the next
                        // recomposition and a second tap cannot start a second send. It is cleared
                        // only inside the completion lambda handed to the view model.
                        isSending = true
                        viewModel.sendWifiCredentialsViaBluetooth(device, ssid, password) {
                            isSending = false
                        }
                    }
                },
                enabled = !isSending && selectedDevice != null && ssid.isNotEmpty()
            ) {
                // While sending, the button shows a small white spinner, an 8 dp gap and the
                // sending label in place of the confirm label.
                if (isSending) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(stringResource(R.string.sending))
                } else {
                    Text(stringResource(R.string.confirm))
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    viewModel.isEspWifiDialogVisible.value = false
                },
                enabled = !isSending
            ) {
                // Cancel skips the isSending check used by dismissWithCheck because its enabled
                // flag already blocks it during a send.
                Text(stringResource(R.string.cancel))
            }
        }
    )
}

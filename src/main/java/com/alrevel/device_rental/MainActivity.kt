/*
 * Hosts the kiosk's single activity. It starts the background services, turns in-app broadcasts
 * into MainViewModel calls, and draws one of three Compose screens from the view model's state
 * holders. Because every screen reads those holders, a broadcast that changes state recomposes the
 * matching screen or dialog with no further calls. The admin panel is a tab row whose titles come
 * from the flavor configuration, and each tab writes changes back through view-model update
 * methods. Dialogs hang off separate boolean flags in the view model, so more than one can be
 * shown at the same time.
 */
package com.alrevel.device_rental

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.ImageLoader
import coil.compose.AsyncImage
import com.alrevel.device_rental.network.DeviceDiscoveryManager
import com.alrevel.device_rental.ui.EspWifiDialog
import com.alrevel.device_rental.ui.formatTime
import com.alrevel.device_rental.ui.theme.JDSCLientTheme

/**
 * Owns the broadcast receiver for its whole lifetime: it is registered in onCreate and removed in
 * onDestroy. State updates therefore keep flowing while the activity exists, even when it is not
 * in the foreground.
 */
class MainActivity : ComponentActivity() {

    /**
     * This is the activity-scoped view model. Every composable below receives it as a parameter
     * instead of creating its own.
     */
    private val viewModel: MainViewModel by viewModels()

    /**
     * Membership is checked after the when, so syncVolume runs only once the view model has
     * absorbed the new value.
     */
    private val volumeActions = setOf(
        Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
        "com.example.jds_client.EXTERNAL_TIMER_STATUS", "com.example.jds_client.TIME_TICK"
    )

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Missing extras fall back to false, 0 or an empty string, so a broadcast without them
            // still passes a defined value into the view model.
            when (intent?.action) {
                Intent.ACTION_POWER_CONNECTED -> viewModel.onPowerStatusChanged(true)
                Intent.ACTION_POWER_DISCONNECTED -> viewModel.onPowerStatusChanged(false)
                "com.example.jds_client.COIN_STATUS_RECEIVED" ->
                    viewModel.onCoinStatusReceived(intent.getStringExtra("status") ?: "")
                "com.example.jds_client.ACCOUNT_TIME_RECEIVED" ->
                    viewModel.onAccountTimeReceived(intent.getIntExtra("time", 0), intent.getStringExtra("topic") ?: "")
                "com.example.jds_client.EXTERNAL_TIMER_STATUS" ->
                    viewModel.updateExternalTimerActive(intent.getBooleanExtra("active", false))
                "com.example.jds_client.LICENSE_DEACTIVATED" -> viewModel.onLicenseDeactivated()
                "com.example.jds_client.RELOAD_PINNED_APPS" -> viewModel.loadPinnedApps()
                "com.example.jds_client.MQTT_CONNECTION_STATUS" -> {
                    // The three flags are written straight into view-model state, so the MQTT line
                    // in GeneralTab changes on the next recomposition.
                    viewModel.isMqttConnected.value = intent.getBooleanExtra("connected", false)
                    viewModel.isPrimaryMqttConnected.value = intent.getBooleanExtra("primary_connected", false)
                    viewModel.isChargeMqttConnected.value = intent.getBooleanExtra("charge_connected", false)
                }
                "com.example.jds_client.TIME_TICK" -> {
                    val time = intent.getIntExtra("time", 0)
                    viewModel.onTimeTick(time)
                    // The same seconds value also goes to the account manager's updateTime, after
                    // the view model has been told.
                    viewModel.flavorConfig.accountManager.updateTime(time)
                }
                "com.example.jds_client.MQTT_PUBLISH_STATUS" ->
                    viewModel.onMqttPublishStatus(intent.getBooleanExtra("success", false), intent.getStringExtra("topic") ?: "")
            }
            // The volume lock follows what syncVolume reads: power, the external timer and the time.
            if (intent?.action in volumeActions) viewModel.syncVolume()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The kiosk service is started as a foreground service because its onStartCommand always
        // calls startForeground.
        startService(Intent(this, MqttService::class.java))
        ContextCompat.startForegroundService(this, Intent(this, KioskForegroundService::class.java))
        // Basic mode runs the watchdog as a plain service, as BootReceiver does.
        val watchdogIntent = Intent(this, WatchdogService::class.java)
        // isBasicMode is read once per activity creation. Changing the mode later does not restart
        // the watchdog in the other style until onCreate runs again.
        if (viewModel.isBasicMode.value) {
            startService(watchdogIntent)
        } else {
            ContextCompat.startForegroundService(this, watchdogIntent)
        }

        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Device-owner status is read once here and stored in the view model for the screens to
        // use.
        viewModel.setDeviceOwnerStatus(dpm.isDeviceOwnerApp(packageName))

        // Must list every action the receiver's when handles. An action left out here never
        // reaches the receiver.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction("com.example.jds_client.COIN_STATUS_RECEIVED")
            addAction("com.example.jds_client.ACCOUNT_TIME_RECEIVED")
            addAction("com.example.jds_client.EXTERNAL_TIMER_STATUS")
            addAction("com.example.jds_client.LICENSE_DEACTIVATED")
            addAction("com.example.jds_client.RELOAD_PINNED_APPS")
            addAction("com.example.jds_client.MQTT_CONNECTION_STATUS")
            addAction("com.example.jds_client.TIME_TICK")
            addAction("com.example.jds_client.MQTT_PUBLISH_STATUS")
        }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        setContent {
            JDSCLientTheme {
                val lifecycleOwner = LocalLifecycleOwner.current
                // Keyed on the lifecycle owner, so the observer is attached once per owner and the
                // effect's disposable runs when the composition leaves.
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            // Rechecked on every resume because the battery optimisation setting
                            // can change while the activity is in the background.
                            viewModel.checkBatteryOptimizations()
                            // Re-applies the volume lock each time the kiosk returns to the front.
                            viewModel.syncVolume()
                            // Onboarding pauses MQTT on every start; whenever the kiosk is in front it is paused only in admin mode.
                            sendBroadcast(Intent("com.example.jds_client.SET_PAUSED").putExtra("paused", viewModel.isAdminMode.value).setPackage(packageName))
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    ObserverDisposable(lifecycleOwner, observer)
                }
                MainScreen(viewModel)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in onCreate, so the receiver never outlives the activity.
        unregisterReceiver(receiver)
    }
}

/**
 * Chooses the screen in a fixed order: admin mode first, then the flavor's lock rule
 * (InsertCoinScreen), otherwise HomeScreen. The dialogs below sit above whichever screen is
 * showing.
 */
@Composable
private fun MainScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    // Loads "appicon://<package>" through AppIconFetcher, and any other uri as usual.
    val imageLoader = remember {
        ImageLoader.Builder(context.applicationContext)
            .components { add(AppIconFetcher.Factory(context.applicationContext)) }
            .build()
    }
    // Held in local Compose state, not in the view model. Only the Admin button sets it.
    var isAdminLoginVisible by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize()) {
        when {
            viewModel.isAdminMode.value -> AdminPanel(viewModel)
            viewModel.flavorConfig.isAppLocked(viewModel) -> InsertCoinScreen(viewModel, imageLoader)
            else -> HomeScreen(viewModel, imageLoader)
        }
        // The Admin button is hidden while the panel is open, so leaving admin mode goes through
        // the panel's Exit button.
        if (!viewModel.isAdminMode.value) {
            TextButton(
                onClick = { isAdminLoginVisible = true },
                modifier = Modifier.align(Alignment.TopEnd)
            ) { Text("Admin") }
        }
    }

    if (isAdminLoginVisible) {
        AdminLoginDialog(
            onDismiss = { isAdminLoginVisible = false },
            onSubmit = { password ->
                isAdminLoginVisible = false
                if (password == viewModel.adminPassword.value) {
                    viewModel.setAdminMode(true)
                } else {
                    Toast.makeText(context, "Wrong password", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
    if (viewModel.isAddCoinDialogVisible.value) AddCoinDialog(viewModel)
    if (viewModel.isCoinslotBusyDialogVisible.value) {
        // Dismissing the dialog and pressing OK both just clear the flag; no retry is started.
        AlertDialog(
            onDismissRequest = { viewModel.isCoinslotBusyDialogVisible.value = false },
            title = { Text("Coinslot busy") },
            text = { Text("The coinslot is busy. Please try again later.") },
            confirmButton = {
                Button(onClick = { viewModel.isCoinslotBusyDialogVisible.value = false }) { Text("OK") }
            }
        )
    }
    if (viewModel.isAccountDialogVisible.value) AccountDialog(viewModel)
    if (viewModel.isUpdateDialogVisible.value) {
        // The Update button calls startUpdate but does not clear the dialog flag. Only dismissal
        // or Later closes it.
        AlertDialog(
            onDismissRequest = { viewModel.isUpdateDialogVisible.value = false },
            title = { Text("Update available") },
            text = { Text("Version ${viewModel.updateVersion.value}") },
            confirmButton = { Button(onClick = { viewModel.startUpdate() }) { Text("Update") } },
            dismissButton = {
                TextButton(onClick = { viewModel.isUpdateDialogVisible.value = false }) { Text("Later") }
            }
        )
    }
    // The devices dialog's button sets the Wi-Fi dialog's flag without clearing its own, so both
    // dialogs can be visible together.
    if (viewModel.isMqttDialogVisible.value) EspDevicesDialog(viewModel)
    if (viewModel.isEspWifiDialogVisible.value) EspWifiDialog(viewModel)
    if (viewModel.isColorPickerDialogVisible.value) ColorPickerDialog(viewModel)
}

/**
 * Shows the locked-state backdrop and the two entry buttons. It falls back per orientation to the
 * saved wallpaper.
 */
@Composable
private fun InsertCoinScreen(viewModel: MainViewModel, imageLoader: ImageLoader) {
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // An orientation with no background of its own shows the saved wallpaper.
    val wallpaper = viewModel.wallpaperUri.value to viewModel.wallpaperType.value
    // For example, an empty vertical uri with wallpaper ("w", "video") yields ("w", "video") for
    // portrait, while a non-empty vertical uri keeps its own type.
    val (verticalUri, verticalType) = (viewModel.insertCoinVerticalUri.value to viewModel.insertCoinVerticalType.value)
        .takeIf { it.first.isNotEmpty() } ?: wallpaper
    val (horizontalUri, horizontalType) = (viewModel.insertCoinHorizontalUri.value to viewModel.insertCoinHorizontalType.value)
        .takeIf { it.first.isNotEmpty() } ?: wallpaper
    // Orientation picks which resolved pair is drawn.
    val uri = if (landscape) horizontalUri else verticalUri
    val type = if (landscape) horizontalType else verticalType

    Box(modifier = Modifier.fillMaxSize()) {
        if (uri.isNotEmpty()) {
            // Any type other than image or video leaves only the buttons over an empty background.
            when (type) {
                "image" -> AsyncImage(
                    model = uri,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                "video" -> InsertCoinVideo(verticalUri, horizontalUri, landscape)
            }
        }
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Adding coins goes through triggerManualAddFlow, which leads to AddCoinDialog via
            // isAddCoinDialogVisible.
            Button(onClick = { viewModel.triggerManualAddFlow() }) { Text("Insert Coin") }
            Button(onClick = { viewModel.isAccountDialogVisible.value = true }) { Text("Account") }
        }
    }
}

/**
 * Keeps one looping ExoPlayer per orientation, each loaded once. A rotation only switches which
 * player plays and which one owns the visible surface.
 */
@Composable
private fun InsertCoinVideo(verticalUri: String, horizontalUri: String, landscape: Boolean) {
    val context = LocalContext.current
    // Both players are keyed on both uris, so changing either uri builds a fresh pair.
    val portraitPlayer = remember(verticalUri, horizontalUri) {
        ExoPlayer.Builder(context).build().apply { repeatMode = Player.REPEAT_MODE_ALL }
    }
    val landscapePlayer = remember(verticalUri, horizontalUri) {
        ExoPlayer.Builder(context).build().apply { repeatMode = Player.REPEAT_MODE_ALL }
    }
    // Keyed on the player pair, so the media is set once per new pair. The old pair is handed to
    // DualVideoPlayersDisposer when the effect leaves.
    DisposableEffect(portraitPlayer, landscapePlayer) {
        setPortraitMedia(verticalUri, portraitPlayer)
        setLandscapeMedia(horizontalUri, landscapePlayer)
        DualVideoPlayersDisposer(portraitPlayer, landscapePlayer)
    }
    // Only the player of the current orientation plays, on its own surface.
    val player = if (landscape) landscapePlayer else portraitPlayer
    // Reruns whenever player changes, that is, on rotation. Turning to landscape sets portrait to
    // false and landscape to true, so only one player advances at a time.
    LaunchedEffect(player) {
        portraitPlayer.playWhenReady = !landscape
        landscapePlayer.playWhenReady = landscape
    }
    // key(player) discards the old SurfaceView and builds a new one bound to the new player.
    // Without it, AndroidView's factory would not run again and the surface would stay bound to
    // the previous player.
    key(player) {
        AndroidView(
            factory = { SurfaceView(it).also { view -> player.setVideoSurfaceView(view) } },
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Shows the unlocked home screen: an optional wallpaper, the timer when the flavor asks for it, a
 * grid of pinned apps and, depending on the flavor, a logout button.
 */
@Composable
private fun HomeScreen(viewModel: MainViewModel, imageLoader: ImageLoader) {
    val context = LocalContext.current
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The home wallpaper has no fallback. An empty uri for the current orientation leaves the
    // background empty.
    val wallpaper = if (landscape) viewModel.homeWallpaperHorizontalUri.value else viewModel.homeWallpaperVerticalUri.value

    Box(modifier = Modifier.fillMaxSize()) {
        if (wallpaper.isNotEmpty()) {
            AsyncImage(
                model = wallpaper,
                contentDescription = null,
                imageLoader = imageLoader,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            if (viewModel.flavorConfig.shouldShowTimer(viewModel)) {
                Text("Time left")
                // timeLeft holds the seconds from the latest TIME_TICK, formatted by formatTime.
                Text(formatTime(viewModel.timeLeft.intValue), style = MaterialTheme.typography.headlineLarge)
            }
            // Adaptive(96.dp) fits as many columns of at least 96dp as the width allows. For
            // example, a 432dp-wide grid gives 4 columns of 108dp.
            LazyVerticalGrid(columns = GridCells.Adaptive(96.dp), modifier = Modifier.weight(1f)) {
                items(viewModel.pinnedApps.value) { app ->
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier
                            .clickable {
                                // A package without a launch intent is skipped silently.
                                context.packageManager.getLaunchIntentForPackage(app.packageName)
                                    ?.let { context.startActivity(it) }
                            }
                            .padding(8.dp)
                    ) {
                        AsyncImage(
                            model = Uri.parse("appicon://${app.packageName}"),
                            contentDescription = app.name,
                            imageLoader = imageLoader,
                            modifier = Modifier.size(64.dp)
                        )
                        Text(app.name, color = viewModel.pinnedAppTextColor.value)
                    }
                }
            }
            if (viewModel.flavorConfig.shouldShowLogoutButton(viewModel)) {
                // Logout goes through handleLoginLogout with empty credentials, the same entry the
                // account dialog uses for login.
                Button(onClick = { viewModel.handleLoginLogout("", "") }) { Text("Logout") }
            }
        }
    }
}

/**
 * Has no dismiss action, so tapping outside or pressing back does nothing. Only Done ends the
 * flow, through finalizeAddCoin.
 */
@Composable
private fun AddCoinDialog(viewModel: MainViewModel) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Insert Coin") },
        text = {
            if (viewModel.isRequestingCoins.value) {
                // Shown while isRequestingCoins is true, before the countdown and minutes appear.
                Text("Waiting...")
            } else {
                Column {
                    // addCoinTimer and pendingMinutes are driven by the view model and only
                    // displayed here.
                    Text("Time left to insert: ${viewModel.addCoinTimer.intValue} s")
                    Text("Minutes: ${viewModel.pendingMinutes.intValue}")
                }
            }
        },
        confirmButton = { Button(onClick = { viewModel.finalizeAddCoin() }) { Text("Done") } }
    )
}

@Composable
private fun AccountDialog(viewModel: MainViewModel) {
    // Follows the account manager's logged-in account, so the dialog switches between the form and
    // the logged-in line on its own.
    val loggedIn by viewModel.flavorConfig.accountManager.loggedInAccount.collectAsState()
    // The typed fields last only while the dialog stays composed; reopening it starts them empty.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { viewModel.isAccountDialogVisible.value = false },
        title = { Text("Account") },
        text = {
            val account = loggedIn
            if (account != null) {
                Text("Logged in as ${account.username}")
            } else {
                Column {
                    OutlinedTextField(username, { username = it }, label = { Text("Username") }, singleLine = true)
                    OutlinedTextField(
                        password, { password = it }, label = { Text("Password") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = { viewModel.handleLoginLogout(username, password) }) {
                // The label follows the logged-in state, but the click always calls
                // handleLoginLogout with the typed fields.
                Text(if (loggedIn != null) "Logout" else "Login")
            }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.isAccountDialogVisible.value = false }) { Text("Cancel") }
        }
    )
}

@Composable
private fun EspDevicesDialog(viewModel: MainViewModel) {
    // A new discovery manager is created each time the dialog appears.
    val discoveryManager = remember { DeviceDiscoveryManager() }
    val devices by discoveryManager.discoveredDevices.collectAsState()
    // Discovery starts with the dialog and stops in onDispose when it closes, so scanning runs
    // only while the list is on screen.
    LaunchedEffect(discoveryManager) { discoveryManager.startDiscovery() }
    DisposableEffect(discoveryManager) { onDispose { discoveryManager.stopDiscovery() } }

    AlertDialog(
        onDismissRequest = { viewModel.isMqttDialogVisible.value = false },
        title = { Text("ESP devices") },
        text = {
            Column {
                // Shows "Searching..." until the first device arrives. Entries then appear as
                // discoveredDevices emits.
                if (devices.isEmpty()) Text("Searching...")
                devices.forEach { Text("${it.name} - ${it.ip}") }
            }
        },
        confirmButton = {
            Button(onClick = { viewModel.isEspWifiDialogVisible.value = true }) { Text("Send WiFi via Bluetooth") }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.isMqttDialogVisible.value = false }) { Text("Close") }
        }
    )
}

/**
 * Only collects the password. Checking it is left to onSubmit.
 */
@Composable
private fun AdminLoginDialog(onDismiss: () -> Unit, onSubmit: (String) -> Unit) {
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Admin") },
        text = {
            OutlinedTextField(
                password, { password = it }, label = { Text("Admin password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
        },
        confirmButton = { Button(onClick = { onSubmit(password) }) { Text("Enter") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * Shows the admin tab row with an Exit button and draws the selected tab's content in a scrolling
 * column.
 */
@Composable
private fun AdminPanel(viewModel: MainViewModel) {
    val flavorConfig = viewModel.flavorConfig
    // Rebuilt whenever the external timer is switched, which adds or drops tabs.
    val tabs = remember(viewModel.isExternalTimerEnabled.value) {
        // Only the Accounts title can be dropped, when the flavor says so; every other title
        // passes through.
        flavorConfig.adminTabs.filter { it != "Accounts" || flavorConfig.shouldShowAccountsTab(viewModel) }
    }
    // Kept by title, so a tab stays selected when others come or go.
    var selected by remember { mutableStateOf(tabs.first()) }
    // When the selected title is no longer in tabs, indexOf gives -1 and coerceAtLeast turns it
    // into 0. For example, if Accounts disappears while selected, the first tab is shown.
    val index = tabs.indexOf(selected).coerceAtLeast(0)

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PrimaryScrollableTabRow(selectedTabIndex = index, modifier = Modifier.weight(1f)) {
                tabs.forEachIndexed { i, title ->
                    Tab(selected = i == index, onClick = { selected = title }, text = { Text(title) })
                }
            }
            Button(onClick = { viewModel.setAdminMode(false) }) { Text("Exit") }
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A title with no branch here renders an empty page.
            when (tabs[index]) {
                "General" -> GeneralTab(viewModel)
                "Accounts" -> AccountsTab(viewModel)
                "Rates" -> RatesTab(viewModel)
                "Charge" -> ChargeTab(viewModel)
                "Apps" -> AppsTab(viewModel)
                "UI" -> UiTab(viewModel)
                "Updates" -> UpdatesTab(viewModel)
                "System" -> SystemTab(viewModel)
            }
        }
    }
}

/** Labelled fields (label to starting value) and one button that receives what they hold. */
@Composable
private fun FieldsRow(button: String, fields: List<Pair<String, String>>, onClick: (List<String>) -> Unit) {
    // Keyed on the field list, which compares by content. A recomposition with changed starting
    // values, such as after a save updates the view model, resets the fields to them. An equal
    // list keeps whatever was typed.
    val values = remember(fields) { fields.map { mutableStateOf(it.second) } }
    Column {
        fields.forEachIndexed { i, (label, _) ->
            OutlinedTextField(
                value = values[i].value,
                onValueChange = { values[i].value = it },
                label = { Text(label) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Values are passed in field order, which is why callers read them as it[0], it[1] and so
        // on.
        Button(onClick = { onClick(values.map { it.value }) }) { Text(button) }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun GeneralTab(viewModel: MainViewModel) {
    Text(if (viewModel.isActivated.value) "Activated" else "Not activated")
    // Prefilled with the licence that is already activated.
    FieldsRow("Activate", listOf("License key" to viewModel.activatedLicense.value)) {
        viewModel.verifyLicense(it[0])
    }
    Text("MQTT: " + if (viewModel.isMqttConnected.value) "Connected" else "Disconnected")
    FieldsRow(
        "Save MQTT",
        listOf(
            "MQTT server" to viewModel.mqttServer.value,
            "MQTT port" to viewModel.mqttPort.value,
            "MQTT device id" to viewModel.mqttDeviceId.value
        )
    ) { viewModel.updateMqttSettings(it[0], it[1], it[2]) }
    if (viewModel.flavorConfig.showModesTab) {
        Text("Operation mode: ${viewModel.operationMode.intValue}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (0..3).forEach { mode ->
                Button(onClick = { viewModel.setOperationMode(mode) }) { Text("Mode $mode") }
            }
        }
    }
}

@Composable
private fun AccountsTab(viewModel: MainViewModel) {
    val accountManager = viewModel.flavorConfig.accountManager
    // Follows the account list, so every create, save or delete recomposes the rows.
    val accounts by accountManager.allAccounts.collectAsState()
    accounts.forEach { account ->
        Text("${account.username}: ${formatTime(account.time)}")
        Row {
            Box(modifier = Modifier.weight(1f)) {
                FieldsRow("Save time", listOf("Time (s)" to account.time.toString())) {
                    // Input that does not parse as a number is ignored. Otherwise the account is
                    // copied with only its time changed.
                    it[0].toIntOrNull()?.let { time -> accountManager.updateAccount(account.username, account.copy(time = time)) }
                }
            }
            // Deletes by username.
            TextButton(onClick = { accountManager.deleteAccount(account.username) }) { Text("Delete") }
        }
    }
    FieldsRow("Create", listOf("Username" to "", "Password" to "")) {
        // The new account starts with the current timeLeft as its time.
        accountManager.createAndLogout(it[0], it[1], viewModel.timeLeft.intValue)
    }
}

@Composable
private fun RatesTab(viewModel: MainViewModel) {
    FieldsRow(
        "Save rates",
        listOf(
            "1 coin (min)" to viewModel.rate1.intValue.toString(),
            "5 coins (min)" to viewModel.rate5.intValue.toString(),
            "10 coins (min)" to viewModel.rate10.intValue.toString(),
            "20 coins (min)" to viewModel.rate20.intValue.toString()
        )
    ) {
        // A field that does not parse keeps its current rate. For example, inputs 5, "x", 60 and
        // 130 save rate5 unchanged.
        viewModel.updateRates(
            it[0].toIntOrNull() ?: viewModel.rate1.intValue,
            it[1].toIntOrNull() ?: viewModel.rate5.intValue,
            it[2].toIntOrNull() ?: viewModel.rate10.intValue,
            it[3].toIntOrNull() ?: viewModel.rate20.intValue
        )
    }
    FieldsRow("Save wait time", listOf("Coin wait time (s)" to viewModel.coinWaitTime.intValue.toString())) {
        // The wait time is saved only when the input parses.
        it[0].toIntOrNull()?.let { seconds -> viewModel.updateWaitTime(seconds) }
    }
}

@Composable
private fun ChargeTab(viewModel: MainViewModel) {
    FieldsRow(
        "Save charge",
        listOf(
            "Min %" to viewModel.chargeMinPercent.intValue.toString(),
            "Max %" to viewModel.chargeMaxPercent.intValue.toString()
        )
    ) {
        // Same fallback as the rates: an unparsable percentage keeps its current value.
        viewModel.updateChargeProtectionSettings(
            it[0].toIntOrNull() ?: viewModel.chargeMinPercent.intValue,
            it[1].toIntOrNull() ?: viewModel.chargeMaxPercent.intValue
        )
    }
    // This flag is also the key of AdminPanel's tab list, so toggling it rebuilds the tabs.
    SwitchRow("External timer", viewModel.isExternalTimerEnabled.value) { viewModel.updateExternalTimerEnabled(it) }
    Esp32Section(viewModel)
}

@Composable
private fun AppsTab(viewModel: MainViewModel) {
    // These package-name sets let each checkbox test membership directly.
    val pinned = viewModel.pinnedApps.value.map { it.packageName }.toSet()
    val frozen = viewModel.deepFreezeApps.value.map { it.packageName }.toSet()
    val categories = viewModel.appCategories.value

    SwitchRow("Deep freeze", viewModel.isDeepFreezeEnabled.value) { viewModel.updateDeepFreezeEnabled(it) }
    SwitchRow("Auto redirect", viewModel.isAutoRedirectEnabled.value) { viewModel.updateAutoRedirectEnabled(it) }

    Text("Categories", style = MaterialTheme.typography.titleMedium)
    FieldsRow("Add category", listOf("Category" to "")) { viewModel.addCategory(it[0]) }
    categories.forEachIndexed { i, category ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(category, modifier = Modifier.weight(1f))
            // Asks reorderCategories to move the row from i to i - 1.
            TextButton(onClick = { viewModel.reorderCategories(i, i - 1) }) { Text("Up") }
            TextButton(onClick = { viewModel.removeCategory(category) }) { Text("Remove") }
        }
    }

    Text("Apps", style = MaterialTheme.typography.titleMedium)
    Button(onClick = { viewModel.fetchInstalledApps() }) { Text("Load apps") }
    viewModel.installedApps.value.forEach { app ->
        val pkg = app.packageName
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(app.name, modifier = Modifier.weight(1f))
            Text("Pin")
            // Saves the whole pinned set with this package added or removed. For example,
            // unticking b in {a, b} saves {a}.
            Checkbox(checked = pkg in pinned, onCheckedChange = {
                viewModel.savePinnedApps(if (it) pinned + pkg else pinned - pkg)
            })
            Text("Freeze")
            Checkbox(checked = pkg in frozen, onCheckedChange = {
                viewModel.saveDeepFreezeApps(if (it) frozen + pkg else frozen - pkg)
            })
            // Each tap moves the app to the next category; after the last one it has none.
            val current = viewModel.appCategoryMapping[pkg] ?: ""
            TextButton(onClick = {
                viewModel.assignAppToCategory(pkg, categories.getOrElse(categories.indexOf(current) + 1) { "" })
            }) { Text(current.ifEmpty { "No category" }) }
        }
    }
}

@Composable
private fun UiTab(viewModel: MainViewModel) {
    SwitchRow("Floating timer", viewModel.isFloatingTimerEnabled.value) {
        // The switch and the size field call the same update, each passing the other's current
        // value.
        viewModel.updateFloatingTimerSettings(it, viewModel.floatingTimerSize.intValue)
    }
    FieldsRow("Save size", listOf("Floating timer size" to viewModel.floatingTimerSize.intValue.toString())) {
        // Sizes that do not parse are ignored.
        it[0].toIntOrNull()?.let { size -> viewModel.updateFloatingTimerSettings(viewModel.isFloatingTimerEnabled.value, size) }
    }
    FieldsRow(
        "Save position",
        listOf(
            "Floating timer x" to viewModel.floatingTimerX.intValue.toString(),
            "Floating timer y" to viewModel.floatingTimerY.intValue.toString()
        )
    ) {
        // An unparsable coordinate keeps its current value.
        viewModel.updateFloatingTimerPosition(
            it[0].toIntOrNull() ?: viewModel.floatingTimerX.intValue,
            it[1].toIntOrNull() ?: viewModel.floatingTimerY.intValue
        )
    }
    SwitchRow("Basic indicator", viewModel.isBasicIndicatorEnabled.value) { viewModel.updateBasicIndicatorSettings(it) }

    FieldsRow(
        "Save insert coin vertical",
        listOf(
            "Insert coin vertical uri" to (viewModel.insertCoinVerticalUri.value),
            "Insert coin vertical type" to viewModel.insertCoinVerticalType.value
        )
    ) { viewModel.updateInsertCoinVerticalWallpaper(it[0], it[1]) }
    FieldsRow(
        "Save insert coin horizontal",
        listOf(
            "Insert coin horizontal uri" to (viewModel.insertCoinHorizontalUri.value),
            "Insert coin horizontal type" to viewModel.insertCoinHorizontalType.value
        )
    ) { viewModel.updateInsertCoinHorizontalWallpaper(it[0], it[1]) }
    FieldsRow("Save home vertical", listOf("Home vertical uri" to viewModel.homeWallpaperVerticalUri.value)) {
        viewModel.updateHomeVerticalWallpaper(it[0])
    }
    FieldsRow("Save home horizontal", listOf("Home horizontal uri" to viewModel.homeWallpaperHorizontalUri.value)) {
        viewModel.updateHomeHorizontalWallpaper(it[0])
    }
    FieldsRow(
        "Save wallpaper",
        listOf(
            "Wallpaper uri" to viewModel.wallpaperUri.value,
            "Wallpaper type" to viewModel.wallpaperType.value
        )
    ) { viewModel.updateWallpaper(it[0], it[1]) }
    // The field starts empty each time. The reset button below passes an empty uri to the same
    // method.
    FieldsRow("Set home screen wallpaper", listOf("Home screen wallpaper uri" to "")) {
        viewModel.setHomeScreenWallpaper(it[0])
    }
    Button(onClick = { viewModel.setHomeScreenWallpaper("") }) { Text("Reset home screen wallpaper") }

    Button(onClick = { viewModel.isColorPickerDialogVisible.value = true }) { Text("Pinned app text colour") }
}

@Composable
private fun ColorPickerDialog(viewModel: MainViewModel) {
    // Shared by picking a colour and by Cancel.
    val close = { viewModel.isColorPickerDialogVisible.value = false }
    val colors = listOf(
        "White" to Color.White, "Black" to Color.Black, "Red" to Color.Red,
        "Yellow" to Color.Yellow, "Green" to Color.Green, "Blue" to Color.Blue
    )
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Pinned app text colour") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                colors.forEach { (name, color) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Picking a colour saves it and closes the dialog in one tap.
                            viewModel.updatePinnedAppTextColor(color)
                            close()
                        }
                    ) {
                        Box(modifier = Modifier.size(32.dp).background(color).border(1.dp, Color.Gray))
                        Text(name, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = close) { Text("Cancel") } }
    )
}

@Composable
private fun UpdatesTab(viewModel: MainViewModel) {
    Button(onClick = { viewModel.checkForUpdate() }) { Text("Check for update") }
    if (viewModel.isCheckingUpdate.value) Text("Checking...")
    if (viewModel.isDownloading.value) {
        // Progress is read inside a lambda, so only the indicator redraws as downloadProgress
        // changes.
        LinearProgressIndicator(progress = { viewModel.downloadProgress.floatValue }, modifier = Modifier.fillMaxWidth())
    }
    // Shows whatever status text the view model last set for checking or downloading.
    Text(viewModel.updateStatusMessage.value)
    Button(onClick = { viewModel.checkLocalApk() }) { Text("Check local APK") }
    if (viewModel.isApkFound.value) {
        // Shown only after checkLocalApk has set isApkFound.
        Button(onClick = { viewModel.installLocalApk() }) { Text("Install") }
    }
}

@Composable
private fun SystemTab(viewModel: MainViewModel) {
    val context = LocalContext.current
    SwitchRow("Block settings", viewModel.isSettingsBlocked.value) { viewModel.updateSettingsBlocked(it) }
    SwitchRow("Network lock", viewModel.isNetworkLocked.value) { viewModel.updateNetworkLocked(it) }
    SwitchRow("Volume lock", viewModel.isVolumeLocked.value) {
        // Like the floating timer, the switch and the level field both call updateVolumeLock, each
        // passing the other's current value.
        viewModel.updateVolumeLock(it, viewModel.lockedVolumeLevel.intValue)
    }
    FieldsRow("Save volume", listOf("Volume level" to viewModel.lockedVolumeLevel.intValue.toString())) {
        // Levels that do not parse are ignored.
        it[0].toIntOrNull()?.let { level -> viewModel.updateVolumeLock(viewModel.isVolumeLocked.value, level) }
    }
    // The field starts empty, so saving without typing passes an empty string.
    FieldsRow("Save password", listOf("New admin password" to "")) { viewModel.updateAdminPassword(it[0]) }
    Button(onClick = { viewModel.rebootDevice() }) { Text("Reboot") }

    Text("Battery optimisation: " + if (viewModel.isIgnoringBatteryOptimizations.value) "Ignored" else "Active")
    Button(onClick = { viewModel.requestIgnoreBatteryOptimizations() }) { Text("Request") }

    FieldsRow("Check", listOf("Recovery device id" to "")) {
        // The result is only shown as a toast; nothing else changes.
        val message = if (viewModel.validateRecoveryDeviceId(it[0])) "Device ID matches" else "Device ID does not match"
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // The four totals are displayed as the view model holds them. Only the reset button below
    // changes them from this tab.
    Text("Revenue today: ${viewModel.dailyRevenue.value}")
    Text("Revenue this week: ${viewModel.weeklyRevenue.value}")
    Text("Revenue this month: ${viewModel.monthlyRevenue.value}")
    Text("Revenue total: ${viewModel.totalRevenueOverall.value}")
    Button(onClick = { viewModel.resetRevenueStats() }) { Text("Reset revenue") }
}

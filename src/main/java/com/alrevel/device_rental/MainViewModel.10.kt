package com.alrevel.device_rental

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Handles the deep-freeze timer, revenue bookkeeping, recovery-ID checks,
// download progress tracking and local APK installs.
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE)

    private val flavorConfig = FlavorConfig.from(BuildConfig.APP_FLAVOR)

    // ================= STATE =================
    val timeLeft = mutableIntStateOf(0)
    val isAdminMode = mutableStateOf(false)
    val isPowerConnected = mutableStateOf(true)
    val isDeviceOwner = mutableStateOf(false)
    val downloadProgress = mutableFloatStateOf(0f)
    val isDownloading = mutableStateOf(false)
    val downloadId = mutableStateOf(-1L)
    val isDeepFreezeEnabled = mutableStateOf(true)
    var isDeepFreezeCleared: Boolean = false
    val operationMode = mutableIntStateOf(0)

    val totalRevenueOverall = mutableStateOf(0L)
    val dailyRevenue = mutableStateOf(0L)
    val weeklyRevenue = mutableStateOf(0L)
    val monthlyRevenue = mutableStateOf(0L)

    val isApkFound = mutableStateOf(false)
    val updateStatusMessage = mutableStateOf("")

    private var deepFreezeTimerJob: Job? = null

    // ── Deep Freeze timer ────────────────────────────────────────────────────────
    private fun checkDeepFreezeTimer() {
        // Mode 0 triggers on power loss, any other mode on an expired timer
        val shouldTrigger = isDeepFreezeEnabled.value && isDeviceOwner.value && !isAdminMode.value &&
            when (operationMode.intValue) {
                0    -> !isPowerConnected.value
                else -> timeLeft.intValue <= 0
            }

        if (shouldTrigger) {
            if (deepFreezeTimerJob?.isActive == true) return
            if (isDeepFreezeCleared) return
            deepFreezeTimerJob = viewModelScope.launch {
                delay(60_000L)
                val stillTriggered = isDeviceOwner.value && !isAdminMode.value &&
                    when (operationMode.intValue) {
                        0    -> !isPowerConnected.value
                        else -> timeLeft.intValue <= 0
                    }
                if (stillTriggered) {
                    getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.CLEAR_DATA").apply {
                        setPackage(getApplication<Application>().packageName)
                    })
                    isDeepFreezeCleared = true
                    Log.d("DeepFreeze", "Deep Freeze triggered. OperationMode=${operationMode.intValue}")
                }
            }
        } else {
            deepFreezeTimerJob?.cancel()
        }
    }

    // ── Revenue ──────────────────────────────────────────────────────────────────
    fun updateRevenue(amount: Long) {
        val today           = getTodayDateString()
        val newOverallRev   = prefs.getLong("total_revenue_overall", 0L) + amount
        val newDailyRev     = prefs.getLong("revenue_amount_$today",  0L) + amount
        prefs.edit {
            putLong("total_revenue_overall", newOverallRev)
            putLong("revenue_amount_$today", newDailyRev)

            val dates = prefs.getStringSet("revenue_dates", mutableSetOf())?.toMutableSet()
                ?: mutableSetOf<String>()
            dates.add(today)
            putStringSet("revenue_dates", dates)
        }

        totalRevenueOverall.value = newOverallRev
        calculateRevenueStats()
    }

    private fun getTodayDateString(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun calculateRevenueStats() {
        val today = getTodayDateString()
        dailyRevenue.value = prefs.getLong("revenue_amount_$today", 0L)

        val cal         = Calendar.getInstance()
        val sdf         = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        var weeklyTotal = 0L
        repeat(7) {
            weeklyTotal += prefs.getLong("revenue_amount_" + sdf.format(cal.time), 0L)
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        weeklyRevenue.value = weeklyTotal

        cal.time = Date()
        var monthlyTotal = 0L
        repeat(30) {
            monthlyTotal += prefs.getLong("revenue_amount_" + sdf.format(cal.time), 0L)
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        monthlyRevenue.value = monthlyTotal
    }

    fun resetRevenueStats() {
        val dates = prefs.getStringSet("revenue_dates", emptySet()) ?: emptySet()
        prefs.edit {
            putLong("total_revenue_overall", 0L)
            dates.forEach {
                remove("revenue_amount_$it")
                remove("revenue_coins_$it")
            }
            remove("total_coins_overall")
            remove("revenue_dates")
        }
        totalRevenueOverall.value = 0L
        calculateRevenueStats()
    }

    // ── Recovery Device ID validation ───────────────────────────────────────────
    fun validateRecoveryDeviceId(inputDeviceId: String): Boolean {
        val actualDeviceId = Settings.Secure.getString(
            getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID
        ) ?: ""
        return inputDeviceId.trim() == actualDeviceId
    }

    // ── UPDATE HELPERS ──────────────────────────────────────────────────────────

    fun checkLocalApk() {
        val context = getApplication<Application>()
        val fileName = flavorConfig.apkFileName
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        if (file.exists()) {
            isApkFound.value = true
            updateStatusMessage.value = "APK found and ready to install."
        } else {
            isApkFound.value = false
            updateStatusMessage.value = "APK not found. Please download it first."
        }
    }

    fun startProgressTracking(id: Long) {
        if (id == -1L) return
        downloadId.value = id
        isDownloading.value = true
        downloadProgress.floatValue = 0f

        // Polls DownloadManager once per second until the download finishes or disappears
        viewModelScope.launch(Dispatchers.IO) {
            var downloading = true
            val dm = getApplication<Application>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            while (downloading) {
                val query = DownloadManager.Query().setFilterById(id)
                val cursor = dm.query(query)
                if (cursor != null && cursor.moveToFirst()) {
                    val bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    if (bytesTotal > 0) {
                        val progress = bytesDownloaded.toFloat() / bytesTotal
                        withContext(Dispatchers.Main) {
                            downloadProgress.floatValue = progress
                        }
                    }

                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false
                        withContext(Dispatchers.Main) {
                            isDownloading.value = false
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                checkLocalApk()
                            }
                        }
                    }
                } else {
                    downloading = false
                    withContext(Dispatchers.Main) {
                        isDownloading.value = false
                    }
                }
                cursor?.close()
                delay(1000)
            }
        }
    }

    fun installLocalApk() {
        val context = getApplication<Application>()
        val fileName = flavorConfig.apkFileName
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        if (file.exists()) {
            UpdateManager(context).installApk(file)
        } else {
            updateStatusMessage.value = "APK not found. Please download it first."
            isApkFound.value = false
        }
    }
}

/*
 * Fetches an update APK through the system DownloadManager into the app's external Downloads
 * folder, and later hands a downloaded file to the package installer. The download call only
 * queues the file. Installing is a separate call, made once the file is on disk. The installer
 * reads that file through the FileProvider authority built from the package name.
 */
package com.alrevel.device_rental

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

class UpdateManager(private val context: Context) {

    /**
     * Queues the APK into the app's Downloads folder under the flavor's file name, where
     * checkLocalApk looks. Returns the download id, or -1 when nothing was queued.
     */
    fun downloadAndInstall(url: String): Long {
        // A blank URL is refused before anything is deleted, so an existing APK on disk survives
        // this call.
        if (url.isBlank()) return -1L
        return try {
            val fileName = FlavorConfig.get(context).apkFileName
            // An old copy would make DownloadManager pick another name.
            File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).delete()
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Any exception from parsing the URL, resolving the folder or reaching the service
            // ends in the catch below, so callers only need to check for -1.
            dm.enqueue(request)
        } catch (e: Exception) {
            Log.e("UpdateManager", "Download failed to start", e)
            -1L
        }
    }

    /**
     * The package installer reads the file through the app's FileProvider, since file:// URIs
     * may not leave the app.
     */
    fun installApk(file: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a context that is not an Activity start the installer. The read grant
            // lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}

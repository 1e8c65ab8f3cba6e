/*
 * Ends a coin session by sending broadcasts to this app's own package. It adds the paid minutes,
 * then at once stops coin listening and marks the session finalized. A coins/unrequest publish
 * request follows two seconds later from a detached coroutine.
 */
package com.alrevel.device_rental

import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun finalizeCoinSession(context: Context, minutes: Int) {
    Log.d("CoinSession", "finalizeCoinSession triggered: adding $minutes mins")

    // Zero or negative minutes add no time, but the stop, finalize and delayed publish broadcasts
    // still go out.
    if (minutes > 0) {
        val addIntent = Intent("com.example.jds_client.ADD_TIME").apply {
            putExtra("minutes", minutes)
            // setPackage limits each broadcast to this app.
            setPackage(context.packageName)
        }
        context.sendBroadcast(addIntent)
    }

    // 1. Wait 2 seconds before publishing
    GlobalScope.launch {
        delay(2000)

        // 2. Ask the client to publish coins/unrequest
        val unrequestIntent = Intent("com.example.jds_client.PUBLISH_MQTT").apply {
            putExtra("topic", "coins/unrequest")
            putExtra("payload", "0")
            setPackage(context.packageName)
        }
        context.sendBroadcast(unrequestIntent)
        Log.d("CoinSession", "Delayed coins/unrequest sent")
    }

    // 3. Stop coin listening and close the session right away
    context.sendBroadcast(Intent("com.example.jds_client.STOP_COIN_LISTENING").setPackage(context.packageName))

    context.sendBroadcast(Intent("com.example.jds_client.COIN_SESSION_FINALIZED").setPackage(context.packageName))
}

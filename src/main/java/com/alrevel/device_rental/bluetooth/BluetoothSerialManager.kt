/*
 * Lists bonded Bluetooth devices and keeps at most one RFCOMM socket for writing text to one of
 * them. connect closes any previous socket before dialling and stores the new one only after it
 * has connected. send therefore sees either a connected socket or none. Every failure is logged
 * and becomes an empty list or false instead of an exception.
 */
package com.alrevel.device_rental.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * One RFCOMM serial (SPP) link at a time; missing Bluetooth permission reads as no devices or a
 * failed connect.
 */
@SuppressLint("MissingPermission")
class BluetoothSerialManager(private val context: Context) {
    /**
     * Null until a connect succeeds and again after close; send refuses to write while it is null.
     */
    private var socket: BluetoothSocket? = null

    fun getPairedDevices(): List<BluetoothDevice> {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return emptyList()
        return try {
            adapter.bondedDevices?.toList() ?: emptyList()
        } catch (e: SecurityException) {
            Log.e("BluetoothSerialManager", "No permission to list paired devices", e)
            emptyList()
        }
    }

    /**
     * Runs on the IO dispatcher because socket connect blocks until the remote side answers or the
     * attempt fails.
     */
    suspend fun connect(device: BluetoothDevice): Boolean = withContext(Dispatchers.IO) {
        close()
        try {
            val newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            newSocket.connect()
            socket = newSocket
            true
        } catch (e: Exception) {
            Log.e("BluetoothSerialManager", "Connect failed", e)
            false
        }
    }

    fun send(text: String): Boolean {
        val current = socket ?: return false
        return try {
            val out = current.outputStream
            // toByteArray encodes as UTF-8, and no terminator or newline is added, so the receiver
            // gets only the string's bytes.
            out.write(text.toByteArray())
            out.flush()
            true
        } catch (e: Exception) {
            Log.e("BluetoothSerialManager", "Send failed", e)
            false
        }
    }

    fun close() {
        try {
            socket?.close()
        } catch (e: Exception) {
            Log.e("BluetoothSerialManager", "Close failed", e)
        }
        socket = null
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}

/*
 * Listens for UDP datagrams on port 4210 and collects devices that announce themselves as
 * "name|ip" text. startDiscovery runs a blocking receive loop on an IO thread and publishes a list
 * without duplicate IPs through the StateFlow. stopDiscovery can run from another thread: it
 * clears the volatile flag and closes the socket, which ends the loop at once or within one
 * receive timeout.
 */
package com.alrevel.device_rental.network

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class DeviceDiscoveryManager {

    private val _discoveredDevices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<DiscoveredDevice>> = _discoveredDevices.asStateFlow()

    @Volatile
    private var isListening = false
    private var socket: DatagramSocket? = null

    suspend fun startDiscovery(): Unit = withContext(Dispatchers.IO) {
        // A second call while a loop is running returns immediately.
        if (isListening) return@withContext
        
        isListening = true
        // Each new session starts from an empty list.
        _discoveredDevices.value = emptyList()
        
        try {
            // The socket is created unbound so reuseAddress can be set before bind, since the
            // option only takes effect then.
            socket = DatagramSocket(null).apply {
                reuseAddress = true
                // The 5000 ms timeout makes the loop recheck isListening at least every five
                // seconds.
                soTimeout = 5000 // 5 seconds
                bind(InetSocketAddress(4210))
            }

            Log.d("DeviceDiscovery", "Started listening on port 4210")
            // The buffer is reused for every packet, and datagrams longer than 1024 bytes are cut
            // off.
            val buffer = ByteArray(1024)

            while (isListening) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket?.receive(packet)
                    val data = String(packet.data, 0, packet.length).trim()
                    Log.d("DeviceDiscovery", "Received packet: $data from ${packet.address.hostAddress}")

                    if (data.contains("|")) {
                        val parts = data.split("|")
                        if (parts.size >= 2) {
                            val name = parts[0].trim()
                            val ip = parts[1].trim() // STRICTLY use the IP from the payload
                            
                            // update applies the change atomically; an IP already in the list
                            // keeps the name it first arrived with.
                            _discoveredDevices.update { devices ->
                                if (devices.any { it.ip == ip }) {
                                    devices
                                } else {
                                    devices + DiscoveredDevice(name, ip)
                                }
                            }
                        }
                    }
                } catch (_: SocketTimeoutException) {
                    // Timeout is fine, just check if we should still be listening
                } catch (e: Exception) {
                    // Closing the socket in stopDiscovery makes receive throw, and the cleared
                    // flag keeps that exit from being logged.
                    if (isListening) Log.e("DeviceDiscovery", "Error receiving packet", e)
                }
            }
        } catch (e: Exception) {
            Log.e("DeviceDiscovery", "Discovery error", e)
        } finally {
            // Runs even when bind fails, so the flag is cleared and the socket closed on every
            // exit.
            stopDiscovery()
        }
    }

    fun stopDiscovery() {
        isListening = false
        socket?.close()
        socket = null
        Log.d("DeviceDiscovery", "Stopped discovery")
    }
}

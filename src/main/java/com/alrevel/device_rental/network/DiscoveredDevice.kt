/*
 * One announced device, holding the name and IP from its payload.
 */
package com.alrevel.device_rental.network

data class DiscoveredDevice(val name: String, val ip: String)

// Stand-in for the licence server, which can't be had here: an HTTP server on this machine that
// answers every verify-license call with 403 and an error body, so it never grants a licence.
// Tests and the start command point the "device_rental.license_url" setting at its url.
package com.alrevel.device_rental.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object LicenseServerStub {
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/functions/v1/verify-license") { exchange ->
            val body = """{"error":"License key not valid for this device"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        "http://127.0.0.1:${server.address.port}/"
    }
}

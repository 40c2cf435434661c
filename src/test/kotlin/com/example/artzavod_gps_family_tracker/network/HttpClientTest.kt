/*
 * Checks that HttpClient.requestJson turns an error reply without a body into a failed Result
 * holding an ApiException with the HTTP code and a message built from errorPrefix, traced here as
 * 404 giving "Load failed: HTTP 404".
 */
package com.example.artzavod_gps_family_tracker.network

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HttpClientTest {
    /** No stand-in route answers an error without a body, so a server on this machine does. */
    @Test
    fun anErrorReplyWithoutABodyReportsItsHttpCode() {
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A length of -1 sends the 404 with no body.
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(404, -1); exchange.close() }
        server.start()
        try {
            val url = "http://localhost:${server.address.port}/api/groups"
            val error = HttpClient.requestJson(url, "GET", errorPrefix = "Load failed").exceptionOrNull() as ApiException
            assertEquals(404, error.httpCode)
            assertEquals("Load failed: HTTP 404", error.message)
        } finally {
            server.stop(0)
        }
    }
}

package com.valrotro.jerv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reply and error branches of NativeApi, against a server that returns exact bodies. */
@RunWith(RobolectricTestRunner::class)
class NativeApiBranchesTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var status = 200
    private var body = ""

    @Before
    fun start() {
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        System.setProperty("jerv.baseUrl", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stop() = server.stop(0)

    private fun chat() = runCatching {
        runBlocking { NativeApi.sendChat(listOf(ChatMessage("1", "user", "Hi")), null, null, NativeSession("a", "r", null, null)) }
    }

    private fun chatError() = chat().exceptionOrNull() as? NativeApiException

    @Test
    fun readsTheLineProtocolAndItsErrors() {
        body = "0:\"Hel\"\n: keep-alive\n0:\"lo\\nthere\"\n9:\"ignored\"\n"
        assertEquals("Hello\nthere", chat().getOrThrow())
        body = "0:\"Hel\"\n3:\"quota reached\"\n"
        assertEquals("quota reached", chatError()?.message)
    }

    @Test
    fun anSseErrorEventWinsAndAnEmptyReplyFails() {
        body = "data: {\"type\":\"text\",\"text\":\"partial\"}\n\ndata: {\"type\":\"error\",\"error\":\"Overloaded\"}\n\n"
        assertEquals("Overloaded", chatError()?.message)
        body = "event: done\ndata: {\"type\":\"text-delta\",\"delta\":\"  \"}\ndata: [DONE]\n"
        assertEquals("JERV returned an empty response. Please try again.", chatError()?.message)
    }

    @Test
    fun emptyErrorBodiesFallBackToTheStatusText() {
        body = ""
        status = 401
        assertEquals("Your session expired. Please sign in again.", chatError()?.message)
        status = 500
        val error = runCatching { runBlocking { NativeApi.signIn("a@b", "c") } }.exceptionOrNull() as NativeApiException
        assertEquals(500, error.statusCode)
        assertEquals("JERV request failed (HTTP 500).", error.message)
    }
}

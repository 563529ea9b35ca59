// Stand-in web services for runs and tests here: each answers on 127.0.0.1 from a small data file.
package io.github.zenvevio.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A stand-in for one web service. [property] is the app's `cs.*` base-URL setting that [start]
 * points at this server; the data file comes from the setting `standin.<name>.data`, else [data].
 */
abstract class StandInServer(val name: String, val property: String, private val data: String) {
    class Request(val method: String, val path: String, val query: Map<String, String>, val body: String, val headers: Map<String, String>)
    class Response(val body: String, val status: Int = 200, val type: String = "application/json", val bytes: ByteArray = body.toByteArray(),
                   val headers: Map<String, String> = emptyMap())

    private var server: HttpServer? = null

    /** The data file's text, read on each request so a run can change it. */
    protected fun dataText(): String = File(System.getProperty("standin.$name.data") ?: data).readText()

    /** Answers one request; null is a 404. */
    abstract fun handle(request: Request): Response?

    /** Starts on a free loopback port, sets [property] to the base URL and returns it. */
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        s.createContext("/") { ex -> answer(ex) }
        s.start()
        return "http://127.0.0.1:${s.address.port}".also { System.setProperty(property, it) }
    }

    fun stop() { server?.stop(0); server = null }

    private fun answer(ex: HttpExchange) {
        val res = runCatching {
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            handle(Request(ex.requestMethod, ex.requestURI.path, q, ex.requestBody.readBytes().decodeToString(),
                ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }))
        }.getOrElse { Response("""{"error":"${it.message}"}""", 500) } ?: Response("""{"error":"not found"}""", 404)
        val bytes = res.bytes
        ex.responseHeaders.add("Content-Type", res.type)
        res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(res.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** A WAV file of [seconds] of silence: 8 kHz mono 16-bit PCM. */
fun wav(seconds: Int): ByteArray {
    val size = seconds * 16000
    return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(size).array()
}

/*
 * Each route becomes an HttpServer context that calls its handler and writes back the Answer's
 * type, status and body. The server is bound to port 0 and started while the object is built, so
 * it is serving before origin is read, and close stops it at once.
 */
package com.altatix

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A small HTTP server on loopback for tests: each path answers with what its handler gives. */
class LocalSite(routes: Map<String, (HttpExchange) -> Answer>) : AutoCloseable {
    data class Answer(val body: ByteArray, val type: String = "text/html; charset=utf-8", val status: Int = 200) {
        constructor(text: String, type: String = "text/html; charset=utf-8") : this(text.toByteArray(), type)
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        routes.forEach { (path, answer) ->
            createContext(path) { exchange ->
                val it = answer(exchange)
                exchange.responseHeaders.add("Content-Type", it.type)
                // For HttpServer, -1 means the response has no body; 0 would mean a chunked body
                // of unknown length.
                exchange.sendResponseHeaders(it.status, if (it.body.isEmpty()) -1 else it.body.size.toLong())
                exchange.responseBody.use { out -> out.write(it.body) }
            }
        }
        start()
    }

    /**
     * The port is the one the system picked for port 0.
     */
    val origin = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

// Stand-in for the venue's backend, which can't be had here: a small HTTP server on 127.0.0.1 at a
// port it is given (0 picks a free one), state in memory, only the endpoints the app calls.
// Its entitlement endpoint (check_entitlements.php, primary and backup paths) is the licence
// server: it always refuses, so every feature stays locked behind it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class BackendStub(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Base URL for the app's server setting (the "buddies.server" system property). */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        // Streams hold their thread for as long as they stay open.
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, JSONObject().put("success", false).put("error", e.toString()))
            }
        }
    }

    fun start(): BackendStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/health" -> reply(exchange, 200, JSONObject().put("status", "ok"))
            // The licence server: every request is refused.
            path.endsWith("/apps/buddies/check_entitlements.php") ->
                reply(exchange, 403, JSONObject().put("success", false).put("error", "Licence refused"))
            else -> reply(exchange, 404, JSONObject().put("success", false).put("error", "Not found: $path"))
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Runs the stand-in alone: the port is the first argument (0 or none picks a free one). */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = BackendStub(args.firstOrNull()?.toInt() ?: 0).start()
            println("Backend stand-in at ${stub.url}")
            Thread.currentThread().join()
        }
    }
}

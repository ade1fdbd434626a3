// Stand-in for the venue's backend, which can't be had here: a small HTTP server on 127.0.0.1 at a
// port it is given (0 picks a free one), state in memory, only the endpoints the app calls.
// Its entitlement endpoint (check_entitlements.php, primary and backup paths) is the licence
// server: it always refuses, so every feature stays locked behind it.
// Streams (text/event-stream, kept open): notifications at /sse/notifications (+ /global and
// /device/{phone}); their events come from what happens, and POST /staff/notify lets the venue's
// staff post {"message", "type", "phone"} to everyone or to one phone.
// Trivia (TriviaStub): the API under /trivia, its streams under /sse/trivia. Loyalty: LoyaltyStub.
// Buddies, TV wall, photos and the venue's lists: BuddiesStub.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ConcurrentHashMap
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

    /** What device_debug.php was sent, in order. */
    val debugReports = CopyOnWriteArrayList<JSONObject>()

    /** Open streams by topic ("notifications/global", "notifications/device/5550100001", ...). */
    private val streams = ConcurrentHashMap<String, CopyOnWriteArrayList<OutputStream>>()

    /** How many streams of [topic] are open. */
    fun subscribers(topic: String): Int = streams[topic]?.size ?: 0

    val trivia = TriviaStub(this)
    val loyalty = LoyaltyStub(this)
    val buddies = BuddiesStub(this)

    /** Sends one event to every open stream of [topic]; returns how many got it. */
    fun publish(topic: String, payload: JSONObject): Int {
        val subscribers = streams[topic] ?: return 0
        var delivered = 0
        for (out in subscribers) {
            try {
                synchronized(out) {
                    out.write("data: $payload\n\n".toByteArray())
                    out.flush()
                }
                delivered++
            } catch (e: IOException) {
                subscribers.remove(out)
            }
        }
        return delivered
    }

    fun start(): BackendStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/health" -> reply(exchange, 200, JSONObject().put("status", "ok"))
            path.startsWith("/sse/") -> stream(exchange, path.removePrefix("/sse/"))
            path.startsWith("/trivia/") -> trivia.handle(exchange, path.removePrefix("/trivia/"))
            path == "/staff/trivia/score" -> trivia.score(exchange)
            path.startsWith("/apps/buddies/loyalty/") || path == "/apps/buddies/points" ->
                loyalty.handle(exchange, path.removePrefix("/apps/buddies/"))
            path.startsWith("/media/") -> buddies.serveMedia(exchange, path.removePrefix("/media/"))
            path.startsWith("/data/") -> buddies.data(path.removePrefix("/data/"))
                ?.let { reply(exchange, 200, it) } ?: reply(exchange, 404, JSONObject().put("success", false))
            path == "/staff/notify" -> {
                val body = body(exchange)
                val phone = body.optString("phone")
                val topic = if (phone.isEmpty()) "notifications/global" else "notifications/device/$phone"
                val event = JSONObject().put("message", body.getString("message")).put("type", body.optString("type", "info"))
                reply(exchange, 200, JSONObject().put("success", true).put("delivered", publish(topic, event)))
            }
            // The licence server: every request is refused.
            path.endsWith("/apps/buddies/check_entitlements.php") ->
                reply(exchange, 403, JSONObject().put("success", false).put("error", "Licence refused"))
            path == "/apps/buddies/device_debug.php" -> {
                val report = body(exchange)
                debugReports.add(report)
                val message = "Stored debug report #${debugReports.size} for device ${report.optString("device_id")}"
                reply(exchange, 200, JSONObject().put("success", true).put("message", message))
            }
            path.startsWith("/apps/buddies/") -> buddies.handle(exchange, path.removePrefix("/apps/buddies/"))
            else -> reply(exchange, 404, JSONObject().put("success", false).put("error", "Not found: $path"))
        }
    }

    /** Keeps a stream open, with a comment line every 15 s, until the client goes. */
    private fun stream(exchange: HttpExchange, topic: String) {
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        val subscribers = streams.getOrPut(topic) { CopyOnWriteArrayList() }
        try {
            while (true) {
                synchronized(out) {
                    out.write(": open\n\n".toByteArray())
                    out.flush()
                }
                if (out !in subscribers) subscribers.add(out)
                Thread.sleep(15000)
            }
        } catch (e: Exception) {
            subscribers.remove(out)
        } finally {
            exchange.close()
        }
    }

    internal fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    internal fun body(exchange: HttpExchange): JSONObject {
        val text = exchange.requestBody.readBytes().decodeToString()
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    internal fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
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

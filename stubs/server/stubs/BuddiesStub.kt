// Part of the backend stand-in: Buddies (profiles, roster, presence, favorites, blocks, messages,
// chat images), the TV wall, selfie and profile photo uploads, and the venue's lists (events, staff,
// merch) from the data files beside it. State in memory. Images are served at /media/{name},
// whatever optimisation query follows.
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

class BuddiesStub(private val stub: BackendStub) {
    class Buddy(val id: Int, val phone: String) {
        var nickname = "Buddy"
        var about = ""
        var photoUrl: String? = null
        var lastPresenceMs = 0L
    }

    class Message(val id: Int, val fromId: Int, val toId: Int, val body: String, val imageId: String?, val createdAt: Long) {
        var read = false
    }

    val buddies = LinkedHashMap<String, Buddy>()
    val favorites = HashSet<Pair<Int, Int>>()
    val blocks = HashSet<Pair<Int, Int>>()
    val messages = ArrayList<Message>()
    val tvMessages = ArrayList<JSONObject>()
    private val media = HashMap<String, ByteArray>()
    private var nextId = 1

    /** Presence within this window puts a buddy in Here Now. */
    private val hereNowMs = 3 * 3600_000L

    fun handle(exchange: HttpExchange, endpoint: String) {
        val query = stub.query(exchange)
        val reply: JSONObject? = synchronized(this) {
            when (endpoint) {
                "selfieUpload.php" -> upload(exchange.requestBody.readBytes(), query["phone"].orEmpty(), query["profile"] == "1")
                "buddyTvSend.php" -> tvSend(stub.body(exchange))
                "merch.php" -> data("merch.json")
                "buddyRegister.php" -> register(stub.body(exchange))
                "buddyList.php" -> roster(query["phone"].orEmpty())
                "buddyPresence.php" -> presence(stub.body(exchange))
                "buddyDelete.php" -> delete(stub.body(exchange))
                "buddyBlock.php" -> toggle(stub.body(exchange), "blocked_id", "block", blocks)
                "buddyFavorite.php" -> toggle(stub.body(exchange), "favorited_id", "favorite", favorites)
                "buddyMessages.php" -> messagesFor(query["phone"].orEmpty(), query["with"]?.toIntOrNull())
                "buddyMessageSend.php" -> send(stub.body(exchange))
                "buddyMessageDelete.php" -> clearThread(stub.body(exchange))
                "buddyImageUpload.php" -> JSONObject().put("image_id", store(exchange.requestBody.readBytes()))
                "buddyImageFetch.php" -> {
                    serveMedia(exchange, query["id"].orEmpty())
                    return
                }
                else -> null
            }
        }
        if (reply == null) stub.reply(exchange, 404, JSONObject().put("success", false).put("message", "Unknown endpoint"))
        else stub.reply(exchange, 200, reply)
    }

    /** The venue's lists: /data/events.json, /data/staff.json. */
    fun data(name: String): JSONObject? {
        val text = javaClass.getResourceAsStream("/stubs/$name")?.use { it.readBytes().decodeToString() } ?: return null
        return JSONObject(text.replace("\"/media/", "\"${stub.url}/media/"))
    }

    fun serveMedia(exchange: HttpExchange, name: String) {
        val bytes = synchronized(this) { media[name] } ?: javaClass.getResourceAsStream("/stubs/media/$name")?.use { it.readBytes() }
        if (bytes == null) {
            stub.reply(exchange, 404, JSONObject().put("success", false))
            return
        }
        exchange.responseHeaders.set("Content-Type", if (name.endsWith(".png")) "image/png" else "image/jpeg")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun store(bytes: ByteArray): String = "img${nextId++}.jpg".also { media[it] = bytes }

    private fun upload(bytes: ByteArray, phone: String, profile: Boolean): JSONObject {
        if (bytes.isEmpty()) return JSONObject().put("success", false).put("message", "No photo")
        val url = "${stub.url}/media/${store(bytes)}"
        if (profile) buddies[phone]?.photoUrl = url
        return JSONObject().put("success", true).put("data", JSONObject().put("photoUrl", url))
    }

    private fun tvSend(body: JSONObject): JSONObject {
        if (body.optString("body").isBlank()) return JSONObject().put("success", false).put("message", "Empty message")
        tvMessages.add(body)
        return JSONObject().put("success", true).put("message", "Your message is on the TV!")
    }

    private fun register(body: JSONObject): JSONObject {
        val phone = body.optString("phone_number")
        if (phone.isEmpty()) return JSONObject().put("success", false).put("message", "Phone number required")
        val buddy = buddies.getOrPut(phone) { Buddy(nextId++, phone) }
        buddy.nickname = body.optString("nickname", buddy.nickname)
        buddy.about = body.optString("about", buddy.about)
        if (body.has("photo_url")) buddy.photoUrl = body.optString("photo_url")
        return JSONObject().put("success", true).put("buddy_id", buddy.id).put("message", "Profile saved.")
    }

    private fun recency(buddy: Buddy, now: Long): String {
        val minutes = (now - buddy.lastPresenceMs) / 60_000
        return when {
            buddy.lastPresenceMs == 0L -> ""
            minutes < 60 -> "Here now"
            minutes < 24 * 60 -> "${minutes / 60} h ago"
            else -> "${minutes / (24 * 60)} d ago"
        }
    }

    private fun roster(phone: String): JSONObject {
        val self = buddies[phone] ?: return JSONObject().put("success", false).put("message", "No profile")
        val now = System.currentTimeMillis()
        val favs = JSONArray()
        val hereNow = JSONArray()
        val lately = JSONArray()
        for (b in buddies.values) {
            if (b.id == self.id) continue
            val favorite = (self.id to b.id) in favorites
            val entry = JSONObject().put("buddy_id", b.id).put("nickname", b.nickname).put("photo_url", b.photoUrl ?: JSONObject.NULL)
                .put("recency_label", recency(b, now)).put("blocked", (self.id to b.id) in blocks).put("about", b.about)
                .put("favorite", favorite)
            when {
                favorite -> favs.put(entry)
                b.lastPresenceMs > 0 && now - b.lastPresenceMs < hereNowMs -> hereNow.put(entry)
                b.lastPresenceMs > 0 -> lately.put(entry)
            }
        }
        return JSONObject().put("success", true).put("favorites", favs).put("here_now", hereNow).put("lately", lately)
    }

    private fun presence(body: JSONObject): JSONObject {
        val buddy = buddies[body.optString("phone_number")]
            ?: return JSONObject().put("success", false).put("message", "Make a profile first.")
        buddy.lastPresenceMs = System.currentTimeMillis()
        return JSONObject().put("success", true).put("message", "You're checked in: Here Now.")
    }

    private fun delete(body: JSONObject): JSONObject {
        val buddy = buddies.remove(body.optString("phone_number")) ?: return JSONObject().put("success", false)
        favorites.removeIf { it.first == buddy.id || it.second == buddy.id }
        blocks.removeIf { it.first == buddy.id || it.second == buddy.id }
        messages.removeIf { it.fromId == buddy.id || it.toId == buddy.id }
        return JSONObject().put("success", true).put("message", "Profile deleted.")
    }

    private fun toggle(body: JSONObject, idKey: String, on: String, set: HashSet<Pair<Int, Int>>): JSONObject {
        val self = buddies[body.optString("phone_number")] ?: return JSONObject().put("success", false)
        val pair = self.id to body.optInt(idKey)
        if (body.optString("action") == on) set.add(pair) else set.remove(pair)
        return JSONObject().put("success", true)
    }

    private fun messagesFor(phone: String, withId: Int?): JSONObject {
        val self = buddies[phone] ?: return JSONObject().put("success", false)
        val mine = messages.filter { it.fromId == self.id || it.toId == self.id }
        if (withId != null) {
            val thread = mine.filter { it.fromId == withId || it.toId == withId }
            thread.filter { it.toId == self.id }.forEach { it.read = true }
            val list = JSONArray()
            thread.forEach {
                list.put(JSONObject().put("id", it.id).put("mine", it.fromId == self.id).put("body", it.body)
                    .put("image_id", it.imageId ?: JSONObject.NULL).put("created_at", it.createdAt))
            }
            return JSONObject().put("success", true).put("messages", list)
        }
        val threads = JSONArray()
        val now = System.currentTimeMillis()
        mine.groupBy { if (it.fromId == self.id) it.toId else it.fromId }.forEach { (otherId, thread) ->
            val other = buddies.values.firstOrNull { it.id == otherId } ?: return@forEach
            // A buddy the guest blocked has no thread listed.
            if ((self.id to otherId) in blocks) return@forEach
            val last = thread.last()
            threads.put(JSONObject().put("buddy_id", otherId).put("nickname", other.nickname)
                .put("photo_url", other.photoUrl ?: JSONObject.NULL).put("last_body", last.body).put("last_ts", last.createdAt)
                .put("unread_count", thread.count { it.toId == self.id && !it.read })
                .put("online", other.lastPresenceMs > 0 && now - other.lastPresenceMs < hereNowMs)
                .put("favorite", (self.id to otherId) in favorites))
        }
        return JSONObject().put("success", true).put("self_id", self.id).put("threads", threads)
    }

    /** A blocked sender's message is not delivered. */
    private fun send(body: JSONObject): JSONObject {
        val self = buddies[body.optString("phone_number")] ?: return JSONObject().put("success", false).put("message", "No profile")
        val to = buddies.values.firstOrNull { it.id == body.optInt("to_id") }
            ?: return JSONObject().put("success", false).put("message", "No such buddy")
        if ((to.id to self.id) in blocks) return JSONObject().put("success", false).put("message", "Message not delivered.")
        val imageId = if (body.isNull("image_id")) null else body.optString("image_id")
        val message = Message(nextId++, self.id, to.id, body.optString("body"), imageId, System.currentTimeMillis() / 1000)
        messages.add(message)
        stub.publish("notifications/device/${to.phone}", JSONObject().put("type", "buddy_message").put("from_id", self.id)
            .put("message", "${self.nickname}: ${message.body.ifEmpty { "sent a photo" }}"))
        return JSONObject().put("success", true).put("id", message.id)
    }

    private fun clearThread(body: JSONObject): JSONObject {
        val self = buddies[body.optString("phone_number")] ?: return JSONObject().put("success", false)
        val other = body.optInt("with_id")
        messages.removeIf { (it.fromId == self.id && it.toId == other) || (it.fromId == other && it.toId == self.id) }
        return JSONObject().put("success", true)
    }
}

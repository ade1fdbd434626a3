package com.talvetix.v2

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Network client for Buddies v2. Every call hits a per-feature endpoint under
 * apps/buddies.
 */
object BuddyApi {
    /** The backend's base, AppConfig.APPS_BASE, so the server setting moves it too. */
    private val BASE get() = AppConfig.APPS_BASE
    val listURL get() = "$BASE/buddyList.php"
    val messagesURL get() = "$BASE/buddyMessages.php"
    val sendURL get() = "$BASE/buddyMessageSend.php"
    val registerURL get() = "$BASE/buddyRegister.php"
    val presenceURL get() = "$BASE/buddyPresence.php"
    val uploadURL get() = "$BASE/selfieUpload.php"
    /** Chat-image upload (raw jpeg bytes): returns the image_id. */
    val imageUploadURL get() = "$BASE/buddyImageUpload.php"
    val imageFetchURL get() = "$BASE/buddyImageFetch.php"

    /** Client that adds the app's client headers to every request. */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AppConfig.clientHeaderInterceptor())
        .build()

    /** Remap a raw image URL to the optimization host and resize/compress it
     *  there (webp). square=true also center-crops to width×width.
     *  Null or empty in → null out (callers skip appending). */
    fun optoUrl(raw: String?, width: Int, quality: Int = 75, square: Boolean = false): String? {
        if (raw.isNullOrEmpty()) return null
        val base = raw.replace("https://media.example", "https://images.example")
        val sep = if (base.contains("?")) "&" else "?"
        var url = "$base${sep}width=$width&format=webp&quality=$quality&dpr=2"
        if (square) url += "&height=$width&fit=crop"
        return url
    }

    /** Stream URL for a chat image id. */
    fun chatImageUrl(imageId: String, selfPhone: String): String =
        "$BASE/buddyImageFetch.php?id=$imageId&phone=${URLEncoder.encode(selfPhone, "UTF-8")}"

    /** Keeps only digits; drops a leading 1 from 11-digit numbers. */
    fun normalizePhone(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return if (digits.length == 11 && digits.startsWith("1")) digits.drop(1) else digits
    }

    /** POST a JSON body; parses the reply JSON (null on failure). */
    suspend fun postJson(url: String, payload: JSONObject): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val body = payload.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url(url).post(body).build()
            client.newCall(request).execute().use { resp ->
                resp.body?.string()?.let { JSONObject(it) }
            }
        } catch (e: Exception) { null }
    }

    /** GET a URL and parse the reply JSON (null on failure). */
    suspend fun getJson(url: String): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { resp ->
                resp.body?.string()?.let { JSONObject(it) }
            }
        } catch (e: Exception) { null }
    }

    /** Self-removal: deletes the buddy profile server-side. */
    suspend fun deleteProfile(selfPhone: String): JSONObject? = postJson(
        "$BASE/buddyDelete.php",
        JSONObject().apply { put("phone_number", selfPhone) }
    )

    /** Sends a TV message tagged with the given location. */
    suspend fun sendTvMessage(selfPhone: String, body: String, lat: Double, lng: Double): JSONObject? =
        postJson("$BASE/buddyTvSend.php", JSONObject().apply {
            put("phone_number", selfPhone)
            put("body", body)
            put("lat", lat)
            put("lng", lng)
        })

    /** Per-chat clear: deletes the thread with one buddy server-side. */
    suspend fun clearThread(selfPhone: String, buddyId: Int): JSONObject? =
        postJson("$BASE/buddyMessageDelete.php", JSONObject().apply {
            put("phone_number", selfPhone)
            put("with_id", buddyId)
        })

    /** Adds a buddy to the member's favorites server-side. */
    suspend fun favoriteBuddy(selfPhone: String, buddyId: Int): JSONObject? =
        postJson("$BASE/buddyFavorite.php", JSONObject().apply {
            put("action", "favorite")
            put("phone_number", selfPhone)
            put("favorited_id", buddyId)
        })

    suspend fun unfavoriteBuddy(selfPhone: String, buddyId: Int): JSONObject? =
        postJson("$BASE/buddyFavorite.php", JSONObject().apply {
            put("action", "unfavorite")
            put("phone_number", selfPhone)
            put("favorited_id", buddyId)
        })

    /** Blocks a buddy server-side. */
    suspend fun blockBuddy(selfPhone: String, buddyId: Int): JSONObject? =
        postJson("$BASE/buddyBlock.php", JSONObject().apply {
            put("action", "block")
            put("phone_number", selfPhone)
            put("blocked_id", buddyId)
        })

    suspend fun unblockBuddy(selfPhone: String, buddyId: Int): JSONObject? =
        postJson("$BASE/buddyBlock.php", JSONObject().apply {
            put("action", "unblock")
            put("phone_number", selfPhone)
            put("blocked_id", buddyId)
        })

    private fun parseEntries(arr: JSONArray?): List<BuddyListEntry> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { b ->
            BuddyListEntry(
                b.optInt("buddy_id", 0),
                b.optString("nickname", "Buddy"),
                if (b.isNull("photo_url")) null else b.optString("photo_url"),
                b.optString("recency_label", ""),
                b.optBoolean("blocked", false),
                b.optString("about", ""),
                b.optBoolean("favorite", false)
            )
        }
    }

    suspend fun fetchRoster(selfPhone: String): RosterData {
        val url = "$listURL?phone=${URLEncoder.encode(selfPhone, "UTF-8")}"
        val data = getJson(url) ?: return RosterData(emptyList(), emptyList(), emptyList())
        return RosterData(
            parseEntries(data.optJSONArray("favorites")),
            parseEntries(data.optJSONArray("here_now")),
            parseEntries(data.optJSONArray("lately"))
        )
    }

    /** All threads for self, each carrying its own online flag. */
    suspend fun fetchThreads(selfPhone: String): List<BuddyThreadSummary> {
        val url = "$messagesURL?phone=${URLEncoder.encode(selfPhone, "UTF-8")}"
        val data = getJson(url) ?: return emptyList()
        val selfId = data.optInt("self_id", 0)
        if (selfId > 0) NotificationService.setSelfBuddyId(selfId)   // record own buddy id
        val arr = data.optJSONArray("threads") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { t ->
            BuddyThreadSummary(
                buddyId = t.optInt("buddy_id", 0),
                nickname = t.optString("nickname", "Buddy"),
                photoUrl = if (t.isNull("photo_url")) null else t.optString("photo_url"),
                lastBody = t.optString("last_body", ""),
                lastTs = t.optLong("last_ts", 0L),
                unreadCount = t.optInt("unread_count", 0),
                online = t.optBoolean("online", true),   // online unless the server says otherwise
                favorite = t.optBoolean("favorite", false)
            )
        }
    }

    /** Chat transcript with one buddy. */
    suspend fun fetchThread(selfPhone: String, buddyId: Int): List<BuddyMessageItem> {
        val url = "$messagesURL?phone=${URLEncoder.encode(selfPhone, "UTF-8")}&with=$buddyId"
        val data = getJson(url) ?: return emptyList()
        val arr = data.optJSONArray("messages") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { m ->
            BuddyMessageItem(
                id = m.optInt("id", 0),
                mine = m.optBoolean("mine", false),
                body = m.optString("body", ""),
                imageId = if (m.isNull("image_id")) null else m.optString("image_id"),
                createdAt = m.optLong("created_at", 0L)
            )
        }
    }

    /** Self's total unread message count across all buddies (badge driver). */
    suspend fun totalUnread(selfPhone: String): Int =
        fetchThreads(selfPhone).sumOf { it.unreadCount }

    /** Upload chat-image jpeg bytes; returns the image_id to attach to a message, or null. */
    suspend fun uploadMessageImage(jpegBytes: ByteArray, selfPhone: String): String? =
        withContext(Dispatchers.IO) {
            try {
                val url = "$imageUploadURL?phone=${URLEncoder.encode(selfPhone, "UTF-8")}"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"; AppConfig.applyClientHeaders(conn)
                conn.setRequestProperty("Content-Type", "image/jpeg"); conn.doOutput = true
                conn.outputStream.use { it.write(jpegBytes); it.flush() }
                if (conn.responseCode == 200) {
                    val data = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    if (data.isNull("image_id")) null else data.optString("image_id")
                } else null
            } catch (e: Exception) { null }
        }

    /** Send to one buddy, optionally attaching an uploaded image id. */
    suspend fun sendMessage(selfPhone: String, toId: Int, body: String, imageId: String?): JSONObject? {
        val payload = JSONObject().apply {
            put("phone_number", selfPhone)
            put("to_id", toId)
            put("body", body)
            if (imageId != null) put("image_id", imageId)
        }
        return postJson(sendURL, payload)
    }
}

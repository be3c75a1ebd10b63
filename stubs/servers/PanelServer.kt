// Stand-in for testing: replaces the Xtream IPTV panel (player_api.php and the live/movie/series stream URLs).
// Answers are computed from stubs/data/panel.json, the accounts (plus those trials add) and the clock; streams
// serve stubs/data/media: movies and episodes the WAV tone, live channels an HLS playlist of MP3 segments.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

class PanelServer(dataDir: File) {
    private class Account(val username: String, val password: String, val trial: Boolean, val createdAt: Long, val expDate: Long)

    private val data = readJson(File(dataDir, "panel.json"))
    private val media = File(dataDir, "media")
    private val tone = File(media, "tone.wav").readBytes()
    private val liveSegment = File(media, "live.mp3").readBytes()
    private val live = data.objects("live_streams")
    private val movies = data.objects("movies")
    private val series = data.objects("series")
    private val accounts = CopyOnWriteArrayList<Account>()

    /** Every request as path[?query], in arrival order: streams, segments, images and player_api calls. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = httpServer(::handle)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** The first account of the data. */
    val username: String
    val password: String

    init {
        data.objects("accounts").forEach { addAccount(it.str("username")!!, it.str("password")!!, it["days"].asInt, trial = false) }
        username = accounts[0].username
        password = accounts[0].password
    }

    fun addAccount(username: String, password: String, days: Int = 1, trial: Boolean = true) {
        val now = nowSeconds()
        accounts += Account(username, password, trial, now, now + days * 86_400L)
    }

    fun stop() = server.stop(0)

    /** Name of the live channel with this stream id, or null. */
    fun channelName(streamId: String?): String? = live.firstOrNull { it.str("stream_id") == streamId }?.str("name")

    private fun account(username: String?, password: String?) = accounts.firstOrNull { it.username == username && it.password == password }

    private fun handle(ex: HttpExchange) {
        requests += ex.requestURI.toString()
        val parts = ex.requestURI.path.trim('/').split('/')
        when {
            parts == listOf("player_api.php") -> playerApi(ex, ex.query())
            parts.size == 2 && parts[0] == "images" && parts[1].endsWith(".png") && File(media, parts[1]).isFile ->
                ex.sendMedia(File(media, parts[1]).readBytes(), "image/png")
            parts[0] == "movie" || parts[0] == "series" -> vodStream(ex, parts[0], parts.drop(1))
            else -> liveStream(ex, parts)
        }
    }

    // /movie/{u}/{p}/{id}.{ext} and /series/{u}/{p}/{episodeId}.{ext}
    private fun vodStream(ex: HttpExchange, kind: String, parts: List<String>) {
        if (parts.size != 3) return ex.send(404)
        if (account(parts[0], parts[1]) == null) return ex.send(401)
        val id = parts[2].substringBefore('.')
        // Every known movie or episode gets the same WAV tone, whatever extension the URL asks
        // for, unlike a real panel, which serves the title's own file.
        val known = if (kind == "movie") movies.any { it.str("stream_id") == id } else episodes().any { it.second.str("id") == id }
        if (!known) return ex.send(404)
        ex.sendMedia(tone, "audio/wav")
    }

    // /{u}/{p}/{streamId} is a live HLS playlist whose window follows the clock; /{u}/{p}/{streamId}/{seq}.mp3 a segment
    private fun liveStream(ex: HttpExchange, parts: List<String>) {
        if (parts.size !in 3..4) return ex.send(404)
        if (account(parts[0], parts[1]) == null) return ex.send(401)
        val id = parts[2].substringBefore('.')
        if (channelName(id) == null) return ex.send(404)
        if (parts.size == 4) {
            // Any numeric segment name gets the same MP3 bytes, even a number outside the
            // playlist's window, so every segment of every channel is identical, unlike a real
            // live stream.
            return if (parts[3].substringBefore(".mp3").toLongOrNull() != null) ex.sendMedia(liveSegment, "audio/mpeg") else ex.send(404)
        }
        val seq = System.currentTimeMillis() / SEGMENT_MS
        val playlist = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:${seq - 2}\n")
            for (s in seq - 2..seq) append("#EXTINF:1.800,\n$id/$s.mp3\n")
        }
        ex.send(200, playlist.toByteArray(), "application/vnd.apple.mpegurl")
    }

    private fun playerApi(ex: HttpExchange, q: Map<String, String>) {
        val acc = account(q["username"], q["password"]) ?: return ex.sendJson(200, mapOf("user_info" to mapOf("auth" to 0)))
        val category = q["category_id"]
        fun List<JsonObject>.inCategory() = withIndex().filter { category == null || it.value.str("category_id") == category }
        ex.sendJson(200, when (q["action"]) {
            "get_live_categories" -> data["live_categories"]
            "get_vod_categories" -> data["vod_categories"]
            "get_series_categories" -> data["series_categories"]
            "get_live_streams" -> live.inCategory().map { (i, c) ->
                mapOf("num" to i + 1, "name" to c.str("name"), "stream_type" to "live", "stream_id" to c["stream_id"],
                    "stream_icon" to image(c.str("stream_icon")), "epg_channel_id" to c.str("epg_channel_id"), "category_id" to c.str("category_id"))
            }
            "get_vod_streams" -> movies.inCategory().map { (i, m) ->
                mapOf("num" to i + 1, "name" to m.str("name"), "stream_type" to "movie", "stream_id" to m["stream_id"],
                    "stream_icon" to image("poster.png"), "rating" to m.str("rating"), "rating_5based" to m["rating_5based"],
                    "added" to added(m), "category_id" to m.str("category_id"), "container_extension" to m.str("container_extension"))
            }
            "get_series" -> series.inCategory().map { (i, s) -> seriesInfo(s) + mapOf("num" to i + 1, "series_id" to s["series_id"]) }
            "get_vod_info" -> movies.firstOrNull { it.str("stream_id") == q["vod_id"] }?.let { vodInfo(it) }
                ?: mapOf("info" to JsonArray(), "movie_data" to JsonArray())
            "get_series_info" -> series.firstOrNull { it.str("series_id") == q["series_id"] }?.let { seriesDetails(it) }
                ?: mapOf("seasons" to JsonArray(), "info" to JsonArray(), "episodes" to JsonArray())
            "get_short_epg" -> mapOf("epg_listings" to epg(q["stream_id"], q["limit"]?.toIntOrNull() ?: 4))
            else -> userInfo(ex, acc)
        })
    }

    /**
     * Connections are not counted. active_cons stays "0" and max_connections stays "1" for every
     * account, however many streams are open.
     */
    private fun userInfo(ex: HttpExchange, acc: Account): Map<String, Any?> {
        val now = nowSeconds()
        return mapOf(
            "user_info" to mapOf(
                "username" to acc.username, "password" to acc.password, "message" to data.str("message"), "auth" to 1,
                "status" to if (acc.expDate > now) "Active" else "Expired", "exp_date" to acc.expDate.toString(),
                "is_trial" to if (acc.trial) "1" else "0", "active_cons" to "0", "created_at" to acc.createdAt.toString(),
                "max_connections" to "1", "allowed_output_formats" to listOf("m3u8")
            ),
            "server_info" to mapOf(
                "url" to ex.localAddress.address.hostAddress, "port" to port.toString(), "https_port" to "",
                "server_protocol" to "http", "timezone" to TimeZone.getDefault().id, "timestamp_now" to now,
                "time_now" to format(now * 1000)
            )
        )
    }

    private fun vodInfo(m: JsonObject): Map<String, Any?> {
        val minutes = m["duration_min"].asInt
        return mapOf(
            "info" to mapOf(
                "movie_image" to image("poster.png"), "backdrop_path" to listOf(image("backdrop.png")), "name" to m.str("name"),
                "plot" to m.str("plot"), "description" to m.str("plot"), "genre" to m.str("genre"), "cast" to m.str("cast"),
                "actors" to m.str("cast"), "director" to m.str("director"), "duration_secs" to minutes * 60,
                "duration" to "%02d:%02d:00".format(minutes / 60, minutes % 60), "releasedate" to m.str("releasedate"),
                "year" to m.str("year"), "rating" to m.str("rating")
            ),
            "movie_data" to mapOf(
                "stream_id" to m["stream_id"], "name" to m.str("name"), "added" to added(m),
                "category_id" to m.str("category_id"), "container_extension" to m.str("container_extension")
            )
        )
    }

    private fun seriesInfo(s: JsonObject): Map<String, Any?> = mapOf(
        "name" to s.str("name"), "cover" to image("poster.png"), "plot" to s.str("plot"), "cast" to s.str("cast"),
        "director" to s.str("director"), "genre" to s.str("genre"), "releaseDate" to s.str("releaseDate"),
        "rating" to s.str("rating"), "rating_5based" to s["rating_5based"], "backdrop_path" to listOf(image("backdrop.png")),
        "episode_run_time" to s.str("episode_run_time"), "category_id" to s.str("category_id")
    )

    private fun seriesDetails(s: JsonObject): Map<String, Any?> {
        val minutes = s["episode_run_time"].asInt
        val seasons = s.objects("seasons")
        return mapOf(
            "seasons" to seasons.map {
                mapOf("season_number" to it["season_number"], "name" to "Temporada ${it.str("season_number")}", "air_date" to it.str("air_date"),
                    "episode_count" to it.objects("episodes").size, "cover" to image("poster.png"))
            },
            "info" to seriesInfo(s),
            "episodes" to seasons.associate { season ->
                season.str("season_number")!! to season.objects("episodes").mapIndexed { i, e ->
                    mapOf("id" to e.str("id"), "episode_num" to i + 1, "title" to e.str("title"), "season" to season["season_number"],
                        "container_extension" to s.str("container_extension"),
                        "info" to mapOf("movie_image" to image("backdrop.png"), "duration_secs" to minutes * 60,
                            "duration" to "%02d:%02d:00".format(minutes / 60, minutes % 60)))
                }
            }
        )
    }

    // The programmes still on air or to come, from the data's minute offsets around the current half hour
    private fun epg(streamId: String?, limit: Int): List<Map<String, Any?>> {
        val channel = live.firstOrNull { it.str("stream_id") == streamId } ?: return emptyList()
        val now = System.currentTimeMillis()
        // The programmes are laid out again on each call from the current half hour, so the guide
        // repeats every half hour with the same titles instead of following a real schedule.
        val base = now - now % (30 * 60_000L)
        return channel.objects("epg").mapIndexed { i, p ->
            val start = base + p["offset"].asLong * 60_000L
            Triple(i, p, start to start + p["length"].asLong * 60_000L)
        }.filter { it.third.second > now }.sortedBy { it.third.first }.take(limit).map { (i, p, time) ->
            mapOf(
                "id" to "$streamId${i + 1}", "epg_id" to "$streamId", "title" to base64(p.str("title")), "lang" to "pt",
                "start" to format(time.first), "end" to format(time.second), "description" to base64(p.str("description")),
                "channel_id" to channel.str("epg_channel_id"), "start_timestamp" to (time.first / 1000).toString(),
                "stop_timestamp" to (time.second / 1000).toString()
            )
        }
    }

    private fun episodes() = series.flatMap { s -> s.objects("seasons").flatMap { it.objects("episodes") }.map { s to it } }

    private fun image(name: String?) = name?.let { "$baseUrl/images/$it" }

    private fun added(m: JsonObject) = (nowSeconds() - m["added_days_ago"].asLong * 86_400L).toString()

    private fun base64(text: String?) = Base64.getEncoder().encodeToString((text ?: "").toByteArray())

    private fun format(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(millis))

    private fun nowSeconds() = System.currentTimeMillis() / 1000

    private companion object {
        const val SEGMENT_MS = 1800L
    }
}

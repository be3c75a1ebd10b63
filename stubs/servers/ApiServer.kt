// Stand-in for testing: replaces the app's own API (RetrofitClient.authApi): notification, trial, version,
// games/standings, games/matches and karaoke, computed from stubs/data/api.json, the panel's channels and the clock.
// A trial creates a real account in the PanelServer; karaoke clips play from this server's /media/{id}.mp4.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

class ApiServer(dataDir: File, private val panel: PanelServer) {
    private val data = readJson(File(dataDir, "api.json"))
    private val media = File(dataDir, "media")
    private val tone = File(media, "tone.wav").readBytes()
    private val trial = data.getAsJsonObject("trial")
    private val random = SecureRandom()
    private var trialsMade = 0

    /** Trials still available; tests may set it (0 makes "trial" answer 404). */
    @Volatile var trialsLeft: Int = trial["count"].asInt
    /** Every request as path[?query], in arrival order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = httpServer(::handle)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        requests += ex.requestURI.toString()
        when (val path = ex.requestURI.path.trim('/')) {
            "notification" -> ex.sendJson(200, data["notification"])
            "trial" -> newTrial(ex)
            "version" -> data.getAsJsonObject("version").let {
                ex.sendJson(200, mapOf("version" to it["version"].asInt, "url" to baseUrl + it.str("file")))
            }
            "games/standings" -> ex.sendJson(200, standings())
            "games/matches" -> ex.sendJson(200, matches())
            "karaoke" -> ex.sendJson(200, data.objects("karaoke").map {
                mapOf("id" to it.str("id"), "title" to it.str("title"), "artist" to it.str("artist"),
                    "thumbnail" to it.str("thumbnail")?.let { t -> "${baseUrl}media/$t" }, "url" to "${baseUrl}media/${it.str("id")}.mp4")
            })
            else -> {
                val name = path.removePrefix("media/")
                when {
                    !path.startsWith("media/") || name.contains('/') -> ex.send(404)
                    data.objects("karaoke").any { "${it.str("id")}.mp4" == name } -> ex.sendMedia(tone, "audio/wav")
                    name.endsWith(".png") && File(media, name).isFile -> ex.sendMedia(File(media, name).readBytes(), "image/png")
                    else -> ex.send(404)
                }
            }
        }
    }

    @Synchronized
    private fun newTrial(ex: HttpExchange) {
        if (trialsLeft <= 0) return ex.sendJson(404, mapOf("status" to false))
        trialsLeft--
        trialsMade++
        val username = trial.str("prefix") + trialsMade
        val password = (100_000 + random.nextInt(900_000)).toString()
        panel.addAccount(username, password, trial["days"].asInt)
        ex.sendJson(200, mapOf("username" to username, "password" to password))
    }

    // Points are 3 a win and 1 a draw; the table is ordered by points, then wins, then name
    private fun standings() = data.objects("standings").map {
        val (wins, draws, losses) = listOf("wins", "draws", "losses").map { k -> it[k].asInt }
        Triple(it.str("team")!!, listOf(wins, draws, losses), wins * 3 + draws)
    }.sortedWith(compareByDescending<Triple<String, List<Int>, Int>> { it.third }.thenByDescending { it.second[0] }.thenBy { it.first })
        .mapIndexed { i, (team, wdl, points) ->
            mapOf("position" to i + 1, "team" to team, "played" to wdl.sum(), "wins" to wdl[0], "draws" to wdl[1],
                "losses" to wdl[2], "points" to points)
        }

    // Kick-off is the data's offset in minutes from now; a match that has not started has no score yet
    private fun matches(): List<Map<String, Any?>> {
        val now = System.currentTimeMillis()
        val format = SimpleDateFormat("dd/MM HH:mm", Locale.US)
        return data.objects("matches").sortedBy { it["offset"].asLong }.map {
            val started = it["offset"].asLong <= 0
            mapOf("id" to it.str("id"), "homeTeam" to it.str("homeTeam"), "awayTeam" to it.str("awayTeam"),
                "time" to format.format(Date(now + it["offset"].asLong * 60_000L)),
                "homeScore" to if (started) it["homeScore"]?.asInt else null, "awayScore" to if (started) it["awayScore"]?.asInt else null,
                "channelId" to it.str("channelId"), "channelName" to panel.channelName(it.str("channelId")))
        }
    }
}

// Stand-in for testing: starts every stand-in server the app talks to (Xtream panel, the app's own API,
// weather, speed test, DLNA renderer) on 127.0.0.1 and points the app's settings at them.
// Also the small HTTP helpers the stand-ins share. `main` starts them alone and prints their addresses.
package stubs

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class StandIns(dataDir: File = findDataDir()) {
    val panel = PanelServer(dataDir)
    val api = ApiServer(dataDir, panel)
    val weather = WeatherServer(dataDir)
    val speedTest = SpeedTestServer()
    val dlna = DlnaRenderer(dataDir)

    val panelUrl: String get() = panel.baseUrl
    val apiUrl: String get() = api.baseUrl
    val weatherUrl: String get() = weather.baseUrl
    val speedTestUrl: String get() = speedTest.baseUrl
    val ssdpAddress: String get() = dlna.ssdpAddress

    /** Writes the server addresses into the app's settings; with signedIn, also the panel's first account. */
    fun pointAt(context: Context, signedIn: Boolean = false) {
        // The view-model factory is a JVM-wide singleton holding the first test's Application; drop it so
        // this test's view models get this test's Application (and so these settings).
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val edit = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("panel_url", panelUrl)
            .putString("api_url", apiUrl)
            .putString("weather_url", weatherUrl)
            .putString("speed_test_url", speedTestUrl)
            .putString("ssdp_address", ssdpAddress)
        if (signedIn) edit.putString("dns_url", panelUrl).putString("username", panel.username).putString("password", panel.password)
        edit.commit()
    }

    fun stop() {
        panel.stop(); api.stop(); weather.stop(); speedTest.stop(); dlna.stop()
    }

    companion object {
        /** stubs/data in the working directory or the nearest parent that has one. */
        fun findDataDir(): File = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/data") }
            .firstOrNull { File(it, "panel.json").isFile } ?: error("stubs/data not found")
    }
}

fun main(args: Array<String>) {
    val standIns = StandIns(args.firstOrNull()?.let(::File) ?: StandIns.findDataDir())
    println("panel_url      ${standIns.panelUrl}  (account ${standIns.panel.username} / ${standIns.panel.password})")
    println("api_url        ${standIns.apiUrl}")
    println("weather_url    ${standIns.weatherUrl}")
    println("speed_test_url ${standIns.speedTestUrl}")
    println("ssdp_address   ${standIns.ssdpAddress}  (description ${standIns.dlna.location})")
    Thread.currentThread().join()
}

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

internal fun readJson(file: File): JsonObject = JsonParser.parseString(file.readText()).asJsonObject

internal fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

internal fun JsonObject.objects(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject } ?: emptyList()

/** An HTTP server on 127.0.0.1 at a free port; each exchange is closed after the handler, a crash answers 500. */
internal fun httpServer(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { exchange ->
            try {
                handler(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                runCatching { exchange.send(500) }
            } finally {
                exchange.close()
            }
        }
        executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "stand-in-http").apply { isDaemon = true } }
        start()
    }

internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    } ?: emptyMap()

internal fun HttpExchange.send(code: Int, body: ByteArray = ByteArray(0), type: String = "application/json; charset=utf-8") {
    if (body.isNotEmpty()) responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}

internal fun HttpExchange.sendJson(code: Int, value: Any?) = send(code, gson.toJson(value).toByteArray())

/** A media file, honouring a single "Range: bytes=a-b" request as players send when seeking. */
internal fun HttpExchange.sendMedia(bytes: ByteArray, type: String) {
    val range = Regex("bytes=(\\d*)-(\\d*)").find(requestHeaders.getFirst("Range") ?: "")?.destructured
    var from = 0
    var to = bytes.size - 1
    if (range != null) {
        val (a, b) = range
        if (a.isEmpty()) from = maxOf(0, bytes.size - (b.toIntOrNull() ?: 0)) else from = a.toInt()
        if (a.isNotEmpty() && b.isNotEmpty()) to = minOf(to, b.toInt())
        if (from > to) {
            responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return send(416)
        }
        responseHeaders.set("Content-Range", "bytes $from-$to/${bytes.size}")
    }
    responseHeaders.set("Accept-Ranges", "bytes")
    send(if (range != null) 206 else 200, bytes.copyOfRange(from, to + 1), type)
}

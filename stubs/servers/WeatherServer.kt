// Stand-in for testing: replaces the weather server (settings weather_url). "search?name=" finds the places of
// stubs/data/weather.json whose name contains the text; "forecast?latitude=&longitude=" gives the nearest place's weather.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Collections
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class WeatherServer(dataDir: File) {
    private val places = readJson(File(dataDir, "weather.json")).objects("places")
    /** Every request as path[?query], in arrival order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = httpServer(::handle)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        requests += ex.requestURI.toString()
        val q = ex.query()
        when (ex.requestURI.path.trim('/')) {
            "search" -> {
                val name = q["name"]?.trim()?.lowercase(Locale.ROOT) ?: return ex.sendJson(400, mapOf("error" to "name is required"))
                ex.sendJson(200, places.filter { it.str("name")!!.lowercase(Locale.ROOT).contains(name) }.map {
                    mapOf("name" to it.str("name"), "country" to it.str("country"), "latitude" to it["latitude"].asDouble,
                        "longitude" to it["longitude"].asDouble)
                })
            }
            "forecast" -> {
                val lat = q["latitude"]?.toDoubleOrNull()
                val lon = q["longitude"]?.toDoubleOrNull()
                if (lat == null || lon == null) return ex.sendJson(400, mapOf("error" to "latitude and longitude are required"))
                val place = places.minBy { distanceKm(lat, lon, it["latitude"].asDouble, it["longitude"].asDouble) }
                ex.sendJson(200, mapOf("temperature" to place["temperature"].asDouble, "description" to place.str("description"),
                    "humidity" to place["humidity"].asInt, "windSpeed" to place["windSpeed"].asDouble))
            }
            else -> ex.send(404)
        }
    }

    // Great-circle distance (haversine)
    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }
}

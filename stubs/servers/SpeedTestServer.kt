// Stand-in for testing: replaces the speed-test server (settings speed_test_url): "ping" answers at once,
// "download?bytes=N" sends N random bytes (at most 10 MB), POST "upload" reads the whole body and answers {"bytes":N}.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Random

class SpeedTestServer {
    private val server = httpServer(::handle)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        when (ex.requestURI.path.trim('/')) {
            "ping" -> ex.send(200)
            "download" -> {
                val bytes = ex.query()["bytes"]?.toLongOrNull()?.takeIf { it >= 0 } ?: return ex.sendJson(400, mapOf("error" to "bytes is required"))
                var left = minOf(bytes, MAX_DOWNLOAD)
                ex.responseHeaders.set("Content-Type", "application/octet-stream")
                ex.sendResponseHeaders(200, if (left == 0L) -1 else left)
                val chunk = ByteArray(64 * 1024)
                val random = Random()
                while (left > 0) {
                    random.nextBytes(chunk)
                    val n = minOf(left, chunk.size.toLong()).toInt()
                    ex.responseBody.write(chunk, 0, n)
                    left -= n
                }
            }
            "upload" -> {
                if (ex.requestMethod != "POST") return ex.send(405)
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = ex.requestBody.read(buffer)
                    if (n < 0) break
                    total += n
                }
                ex.sendJson(200, mapOf("bytes" to total))
            }
            else -> ex.send(404)
        }
    }

    private companion object {
        const val MAX_DOWNLOAD = 10L * 1024 * 1024
    }
}

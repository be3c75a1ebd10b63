/*
 * Finds DLNA media renderers on the network and tells one to play a URL. discoverDevices sends an
 * SSDP M-SEARCH, gathers the LOCATION headers of the answers and fetches each description to name
 * the device. resolveAvTransportControlUrl reads a description again to find the AVTransport
 * control URL. sendPlayCommand then posts the SOAP actions SetAVTransportURI and Play to that URL.
 * All blocking network work runs on Dispatchers.IO through one OkHttp client with short timeouts.
 */
package com.example.unitvplusnative.util

import android.content.Context
import android.util.Log
import com.example.unitvplusnative.data.SettingsRepository
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * DLNA/UPnP casting: SSDP discovery of media renderers and AVTransport SOAP commands.
 */
object DlnaManager {
    private const val TAG = "DlnaManager"
    private const val MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
    private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    /**
     * MX: 2 in the search lets devices wait up to 2 s before answering, so 2.5 s of listening
     * covers that window.
     */
    private const val SEARCH_MILLIS = 2500L

    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Sends an M-SEARCH to the SSDP address from the settings, collects the LOCATION of every answer
     * for about 2.5 s, then names each device by the friendlyName of its description.
     */
    suspend fun discoverDevices(context: Context): List<DlnaDevice> = withContext(Dispatchers.IO) {
        val address = SettingsRepository(context).ssdpAddress
        val host = address.substringBeforeLast(":")
        val port = address.substringAfterLast(":").toIntOrNull() ?: 1900
        // A linked set drops repeated LOCATIONs, since a device may answer more than once, and
        // keeps the arrival order.
        val locations = linkedSetOf<String>()
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 300
                val search = "M-SEARCH * HTTP/1.1\r\nHOST: $host:$port\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $MEDIA_RENDERER\r\n\r\n"
                    .toByteArray()
                socket.send(DatagramPacket(search, search.size, InetAddress.getByName(host), port))
                val buffer = ByteArray(4096)
                val end = System.currentTimeMillis() + SEARCH_MILLIS
                while (isActive && System.currentTimeMillis() < end) {
                    // The buffer is reused for each answer; packet.length tells how much of it
                    // belongs to the current one.
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) {
                        continue
                    }
                    String(packet.data, 0, packet.length).lineSequence()
                        .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                        ?.substringAfter(":")?.trim()
                        ?.let { locations.add(it) }
                }
            }
        } catch (e: Exception) {
            // A socket error ends the search, but any devices already found are still described
            // below.
            Log.e(TAG, "SSDP search failed", e)
        }
        // A device whose description cannot be fetched is dropped. A missing friendlyName falls
        // back to the location URL.
        locations.mapNotNull { location ->
            val xml = try { fetch(location) } catch (e: Exception) { null } ?: return@mapNotNull null
            DlnaDevice(readTag(xml, "friendlyName") ?: location, location)
        }
    }

    /**
     * Reads the device description and returns the AVTransport service's controlURL made absolute,
     * or null when it has none or cannot be read.
     */
    suspend fun resolveAvTransportControlUrl(locationUrl: String): String? = withContext(Dispatchers.IO) {
        try {
            val xml = fetch(locationUrl) ?: return@withContext null
            // The non-greedy match takes each <service> block separately, and the first whose
            // serviceType contains "AVTransport" is used.
            val service = Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL).findAll(xml)
                .map { it.groupValues[1] }
                .firstOrNull { readTag(it, "serviceType")?.contains("AVTransport") == true }
                ?: return@withContext null
            val controlUrl = readTag(service, "controlURL") ?: return@withContext null
            calculateAbsoluteUrl(readTag(xml, "URLBase") ?: locationUrl, controlUrl)
        } catch (e: Exception) {
            Log.e(TAG, "Device description failed", e)
            null
        }
    }

    // Resolves path ("/x", "x" or a full URL) against base, like a browser link
    fun calculateAbsoluteUrl(base: String, path: String): String = URL(URL(base), path).toString()

    /**
     * SetAVTransportURI, then Play. True only when both answer HTTP 2xx.
     */
    suspend fun sendPlayCommand(controlUrl: String, mediaUrl: String): Boolean = withContext(Dispatchers.IO) {
        // The media URL goes inside XML, so a query's "&" becomes "&amp;".
        val uri = escapeXml(mediaUrl)
        // && makes Play run only after SetAVTransportURI has succeeded.
        soapAction(controlUrl, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>$uri</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>") &&
            soapAction(controlUrl, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")
    }

    private fun soapAction(controlUrl: String, action: String, arguments: String): Boolean {
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:$action xmlns:u=\"$AV_TRANSPORT\">$arguments</u:$action></s:Body></s:Envelope>"
        val request = Request.Builder()
            .url(controlUrl)
            .header("SOAPACTION", "\"$AV_TRANSPORT#$action\"")
            .post(envelope.toRequestBody("text/xml; charset=utf-8".toMediaType()))
            .build()
        // Only the status code counts; the SOAP answer body is not read. A network error throws
        // out of sendPlayCommand.
        return client.newCall(request).execute().use { it.isSuccessful }
    }

    /**
     * Returns null for a non-2xx answer and throws on network errors, which both callers catch.
     */
    private fun fetch(url: String): String? =
        client.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body?.string() else null }

    // Text of the first <name> element, with or without a namespace prefix
    private fun readTag(xml: String, name: String): String? =
        Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?$name>", RegexOption.DOT_MATCHES_ALL)
            .find(xml)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * "&" is replaced first, so the entities added by the later replacements are not escaped a
     * second time.
     */
    private fun escapeXml(text: String): String = text
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")
}

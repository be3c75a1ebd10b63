// Stand-in for testing: replaces a DLNA/UPnP media renderer (a smart TV) on the network. It answers SSDP M-SEARCH
// on a UDP socket (settings ssdp_address), serves its device description (names from stubs/data/dlna.json) and
// takes AVTransport SOAP commands at the controlURL it describes. Tests read currentUri/playing and may set refuse.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread

class DlnaRenderer(dataDir: File) {
    private val data = readJson(File(dataDir, "dlna.json"))
    private val udn = data.str("udn")!!
    private val controlUrl = data.str("controlUrl")!!
    private val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))

    /** When true, every AVTransport command fails with HTTP 500 and UPnP error 501. */
    @Volatile var refuse = false
    /** The URI of the last accepted SetAVTransportURI, and whether Play followed it. */
    @Volatile var currentUri: String? = null
        private set
    @Volatile var playing = false
        private set
    /** Every SOAP action received, in order (refused ones too). */
    val actions: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = httpServer(::handle)
    val udpPort: Int get() = socket.localPort
    val ssdpAddress: String get() = "127.0.0.1:$udpPort"
    val location: String get() = "http://127.0.0.1:${server.address.port}/description.xml"

    init {
        thread(isDaemon = true, name = "stand-in-ssdp") { listen() }
    }

    fun stop() {
        socket.close()
        server.stop(0)
    }

    // Answers an M-SEARCH (MAN "ssdp:discover") whose ST is one this device has, as a unicast reply to the sender
    private fun listen() {
        val buffer = ByteArray(4096)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: IOException) {
                break
            }
            val lines = String(packet.data, 0, packet.length, Charsets.UTF_8).split("\r\n", "\n")
            if (!lines[0].startsWith("M-SEARCH * ")) continue
            val headers = lines.drop(1).filter { ':' in it }.associate { it.substringBefore(':').trim().uppercase() to it.substringAfter(':').trim() }
            val st = headers["ST"]
            if (headers["MAN"]?.trim('"') != "ssdp:discover" || st !in listOf("ssdp:all", "upnp:rootdevice", DEVICE_TYPE, AV_TRANSPORT, udn)) continue
            val answerSt = if (st == "ssdp:all") DEVICE_TYPE else st
            val answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $location\r\n" +
                "SERVER: Linux UPnP/1.0 StandIn/1.0\r\nST: $answerSt\r\nUSN: ${if (answerSt == udn) udn else "$udn::$answerSt"}\r\n\r\n"
            val bytes = answer.toByteArray()
            try {
                // The reply goes out at once; UPnP devices wait a random delay of up to the MX
                // header's seconds before answering.
                socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
            } catch (e: IOException) {
                break
            }
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            // Only the description and the AVTransport controlURL are served. The
            // RenderingControl, SCPD and event URLs that the description lists all answer 404
            // here, where a real renderer serves them.
            ex.requestMethod == "GET" && path == "/description.xml" -> ex.send(200, description().toByteArray(), "text/xml; charset=\"utf-8\"")
            ex.requestMethod == "POST" && path == controlUrl -> control(ex)
            else -> ex.send(404)
        }
    }

    private fun description() = """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
<specVersion><major>1</major><minor>0</minor></specVersion>
<device>
<deviceType>$DEVICE_TYPE</deviceType>
<friendlyName>${escape(data.str("friendlyName"))}</friendlyName>
<manufacturer>${escape(data.str("manufacturer"))}</manufacturer>
<modelName>${escape(data.str("modelName"))}</modelName>
<UDN>$udn</UDN>
<serviceList>
<service>
<serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>
<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>
<SCPDURL>/RenderingControl/scpd.xml</SCPDURL>
<controlURL>/RenderingControl/control</controlURL>
<eventSubURL>/RenderingControl/event</eventSubURL>
</service>
<service>
<serviceType>$AV_TRANSPORT</serviceType>
<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
<SCPDURL>/AVTransport/scpd.xml</SCPDURL>
<controlURL>$controlUrl</controlURL>
<eventSubURL>/AVTransport/event</eventSubURL>
</service>
</serviceList>
</device>
</root>
"""

    // AVTransport: SetAVTransportURI stores CurrentURI, Play needs one, Pause/Stop stop, GetTransportInfo reports the state
    private fun control(ex: HttpExchange) {
        val action = ex.requestHeaders.getFirst("SOAPAction")?.trim('"')?.substringAfter('#') ?: ""
        val body = ex.requestBody.readBytes()
        actions += action
        if (refuse) return soapError(ex, 501, "Action Failed")
        val elements = try {
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(body))
            doc.getElementsByTagName("*").let { list -> (0 until list.length).map { list.item(it) } }
        } catch (e: Exception) {
            return soapError(ex, 402, "Invalid Args")
        }
        // Arguments are found by local name anywhere in the body. InstanceID is never checked
        // here, unlike a real AVTransport, which rejects an unknown instance.
        fun arg(name: String) = elements.firstOrNull { it.nodeName.substringAfter(':') == name }?.textContent
        if (arg(action) == null) return soapError(ex, 401, "Invalid Action")
        var out = ""
        // Pause leaves the state STOPPED here, where a real AVTransport reports PAUSED_PLAYBACK.
        // Any other action, such as Seek or GetPositionInfo, answers 401.
        when (action) {
            "SetAVTransportURI" -> {
                val uri = arg("CurrentURI")?.trim()
                if (uri.isNullOrEmpty()) return soapError(ex, 402, "Invalid Args")
                currentUri = uri
                playing = false
            }
            "Play" -> {
                if (currentUri == null) return soapError(ex, 701, "Transition not available")
                playing = true
            }
            "Pause", "Stop" -> playing = false
            "GetTransportInfo" -> out = "<CurrentTransportState>${if (playing) "PLAYING" else "STOPPED"}</CurrentTransportState>" +
                "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
            else -> return soapError(ex, 401, "Invalid Action")
        }
        ex.send(200, envelope("<u:${action}Response xmlns:u=\"$AV_TRANSPORT\">$out</u:${action}Response>").toByteArray(), XML)
    }

    private fun soapError(ex: HttpExchange, code: Int, description: String) = ex.send(500, envelope(
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
            "<errorDescription>$description</errorDescription></UPnPError></detail></s:Fault>"
    ).toByteArray(), XML)

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
        "<s:Body>$body</s:Body></s:Envelope>"

    private fun escape(text: String?) = (text ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private companion object {
        const val DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        const val XML = "text/xml; charset=\"utf-8\""
    }
}

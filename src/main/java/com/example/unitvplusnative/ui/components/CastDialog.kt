/*
 * Shows a dialog that finds TVs in two ways at once, through MediaRouter routes for Cast and
 * remote playback and through a DLNA scan by DlnaManager, merges both into one list and starts
 * playback on the device the user taps. Remembered mutable states hold the discovery and
 * connection status; the effects write them and the list and screens recompute from them. A Wi-Fi
 * multicast lock and the router callback last exactly as long as the dialog. A tap first reuses a
 * live Cast session, then tries a DLNA play command, then hands a Cast route to the caller and
 * waits for the session listener to report success or failure. sendStreamToCastSession builds the
 * Cast media request and loads it once the session's remote media client exists.
 */
package com.example.unitvplusnative.ui.components

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.example.unitvplusnative.util.DlnaDevice
import com.example.unitvplusnative.util.DlnaManager
import com.google.android.gms.cast.framework.SessionManagerListener
import kotlinx.coroutines.launch

/**
 * Entry point of the dialog. With a null or empty streamUrl, a Cast connection is still made but
 * nothing is played, and DLNA items do nothing when tapped. onCastStarted fires after a stream is
 * sent to a Cast session or accepted by a DLNA device. onDeviceSelected receives the tapped Cast
 * route and is expected to select it; if it throws, the system Cast settings are opened instead.
 */
@Composable
fun CastDialog(
    onDismissRequest: () -> Unit,
    streamUrl: String? = null,
    mediaTitle: String? = null,
    onCastStarted: () -> Unit = {},
    onDeviceSelected: (MediaRouter.RouteInfo) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // MediaRouter.getInstance returns a shared router, so remembering it only avoids repeated
    // lookups; the callback added below must be removed from this same instance.
    val mediaRouter = remember { MediaRouter.getInstance(context) }
    
    // Only routes that support at least one of these three control categories are reported to the
    // callback, so the remote playback and live audio or video receivers are discovered during the
    // active scan.
    val routeSelector = remember {
        MediaRouteSelector.Builder()
            .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
            .addControlCategory("android.media.intent.category.LIVE_AUDIO")
            .addControlCategory("android.media.intent.category.LIVE_VIDEO")
            .build()
    }

    // Discovery and connection state shared by the effects, the click handlers and the layout;
    // each write triggers recomposition.
    val dlnaDevices = remember { mutableStateOf<List<DlnaDevice>>(emptyList()) }
    val routes = remember { mutableStateOf<List<MediaRouter.RouteInfo>>(emptyList()) }
    // Starts as true, so the search spinner shows on the first frame, before the DLNA scan has
    // even begun.
    val isSearching = remember { mutableStateOf(true) }
    // True while a DLNA command or a Cast route selection is in flight. It blocks dismissal, hides
    // the close button, swaps the list for a progress screen and tells the session listener
    // whether a session event came from a tap in this dialog.
    val isConnecting = remember { mutableStateOf(false) }
    val connectingTo = remember { mutableStateOf("") }

    // 1. Multicast Lock do Wi-Fi e escuta nativa do MediaRouter
    DisposableEffect(Unit) {
        // The lock is declared outside the try, so onDispose can release whatever was acquired
        // even if a later step failed.
        var multicastLock: android.net.wifi.WifiManager.MulticastLock? = null
        try {
            val wifiManager = context.applicationContext.getSystemService(android.content.Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
            multicastLock = wifiManager?.createMulticastLock("duckplay_discovery_lock")
            // With reference counting on, one acquire needs exactly one release; the single
            // release in onDispose balances the single acquire here.
            multicastLock?.setReferenceCounted(true)
            // A missing permission or a missing Wi-Fi service only skips the lock; discovery still
            // starts below.
            multicastLock?.acquire()
        } catch (e: Exception) {
            // Ignora se não houver permissão ou falha
        }

        // Each route event rebuilds the whole list from router.routes instead of adding or
        // removing one entry, so the state always matches the router's current view. The filter
        // drops the default route, which plays on this phone, and any route that is disabled.
        val mediaRouterCallback = object : MediaRouter.Callback() {
            override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
                routes.value = router.routes.filter { !it.isDefault && it.isEnabled }
            }
            override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
                routes.value = router.routes.filter { !it.isDefault && it.isEnabled }
            }
            override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
                routes.value = router.routes.filter { !it.isDefault && it.isEnabled }
            }
            // Unselection is ignored; losing a Cast connection is reported through the session
            // listener further down.
            override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {}
        }
        try {
            // The active-scan flag keeps the router probing for receivers while the dialog is
            // open, and the list is seeded right away because routes already known before
            // registering trigger no added event.
            mediaRouter.addCallback(routeSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
            routes.value = mediaRouter.routes.filter { !it.isDefault && it.isEnabled }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs when the dialog leaves composition. The callback is removed first to stop the
        // active scan, then the lock is released only if it is still held, so a failed acquire
        // does not cause a release on a lock that is not held.
        onDispose {
            try {
                mediaRouter.removeCallback(mediaRouterCallback)
            } catch (e: Exception) {}
            try {
                if (multicastLock?.isHeld == true) {
                    multicastLock.release()
                }
            } catch (e: Exception) {}
        }
    }

    // 2. Inicia a varredura DLNA uma vez ao abrir
    LaunchedEffect(Unit) {
        // Runs once per dialog opening. Whatever list the scan returns replaces the DLNA state in
        // one write, so DLNA devices all appear together, while Cast routes can show up earlier
        // one by one.
        isSearching.value = true
        val found = DlnaManager.discoverDevices(context)
        dlnaDevices.value = found
        isSearching.value = false
    }

    // 3. Detecta quando o usuário conecta a sessão do Google Cast ou quando falha e dispara a transmissão!
    DisposableEffect(streamUrl, mediaTitle) {
        val sessionListener = object : SessionManagerListener<com.google.android.gms.cast.framework.CastSession> {
            // Shared handler for a started or resumed session. A session plus a URL sends the
            // stream and reports the cast as started; a session without a URL only confirms the
            // connection; a null session counts as a failure. The dialog is dismissed only when
            // isConnecting shows the connection came from a tap here, so a session resumed in the
            // background does not close the dialog unasked.
            private fun onSessionEvent(session: com.google.android.gms.cast.framework.CastSession?) {
                if (session != null && !streamUrl.isNullOrEmpty()) {
                    sendStreamToCastSession(context, session, streamUrl, mediaTitle)
                    android.widget.Toast.makeText(context, "✅ Conectado ao Cast e Transmitindo!", android.widget.Toast.LENGTH_LONG).show()
                    onCastStarted()
                    
                    if (isConnecting.value) {
                        onDismissRequest()
                    }
                } else if (session != null) {
                    android.widget.Toast.makeText(context, "✅ Conectado ao Transmissor do Cast", android.widget.Toast.LENGTH_SHORT).show()
                    if (isConnecting.value) {
                        onDismissRequest()
                    }
                } else {
                    // A null session with isConnecting true ends the progress screen and brings
                    // the device list back.
                    if (isConnecting.value) {
                        isConnecting.value = false
                        android.widget.Toast.makeText(context, "⚠️ Falha na conexão Wi-Fi. Verifique se as redes são iguais.", android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onSessionStarted(session: com.google.android.gms.cast.framework.CastSession?, sessionId: String?) {
                onSessionEvent(session)
            }

            override fun onSessionResumed(session: com.google.android.gms.cast.framework.CastSession?, wasSuspended: Boolean) {
                onSessionEvent(session)
            }

            // The failure callbacks below act only while isConnecting is true, so failures of
            // sessions not started from this dialog stay silent and change no state.
            override fun onSessionResumeFailed(session: com.google.android.gms.cast.framework.CastSession?, error: Int) {
                if (isConnecting.value) {
                    isConnecting.value = false
                    android.widget.Toast.makeText(context, "⚠️ Erro de reconexão. Código de falha: $error", android.widget.Toast.LENGTH_LONG).show()
                }
            }

            override fun onSessionStartFailed(session: com.google.android.gms.cast.framework.CastSession?, error: Int) {
                if (isConnecting.value) {
                    isConnecting.value = false
                    android.widget.Toast.makeText(context, "⚠️ Erro ao iniciar Cast. Código de falha: $error", android.widget.Toast.LENGTH_LONG).show()
                }
            }

            // Intermediate transitions need no reaction; only the final outcomes change the
            // dialog.
            override fun onSessionStarting(session: com.google.android.gms.cast.framework.CastSession?) {}
            override fun onSessionResuming(session: com.google.android.gms.cast.framework.CastSession?, sessionId: String?) {}
            override fun onSessionEnding(session: com.google.android.gms.cast.framework.CastSession?) {}
            override fun onSessionEnded(session: com.google.android.gms.cast.framework.CastSession?, error: Int) {
                if (isConnecting.value) {
                    isConnecting.value = false
                    android.widget.Toast.makeText(context, "⚠️ Falha na conexão Wi-Fi. Verifique se as redes são iguais.", android.widget.Toast.LENGTH_LONG).show()
                }
            }
            override fun onSessionSuspended(session: com.google.android.gms.cast.framework.CastSession?, reason: Int) {
                if (isConnecting.value) {
                    isConnecting.value = false
                    android.widget.Toast.makeText(context, "⚠️ Cast suspenso. Motivo: $reason", android.widget.Toast.LENGTH_LONG).show()
                }
            }
        }

        // getSharedInstance can throw when Cast services are not available on the device. It is
        // caught as a Throwable and turned into null, so the dialog still works for DLNA and the
        // listener is simply never registered.
        val castContext = try {
            com.google.android.gms.cast.framework.CastContext.getSharedInstance(context.applicationContext)
        } catch (e: Throwable) {
            null
        }
        try {
            castContext?.sessionManager?.addSessionManagerListener(sessionListener, com.google.android.gms.cast.framework.CastSession::class.java)
        } catch (e: Throwable) {
            // Ignora erro de CastContext indisponível no Aparelho
        }

        // The same listener object and session class are passed on removal, so exactly this
        // registration is undone.
        onDispose {
            try {
                castContext?.sessionManager?.removeSessionManagerListener(sessionListener, com.google.android.gms.cast.framework.CastSession::class.java)
            } catch (e: Throwable) {}
        }
    }

    // Padroniza e junta todos os aparelhos descobertos (DLNA + Cast nativo filtrado)
    val discovered = remember(dlnaDevices.value, routes.value) {
        val list = mutableListOf<DiscoveredTvItem>()
        
        // Adiciona dispositivos DLNA primeiro
        dlnaDevices.value.forEach {
            // The description uses the host part of the device's location URL, so a device at host
            // H reads "Smart TV (H)"; a URL that cannot be parsed falls back to the DLNA label.
            list.add(
                DiscoveredTvItem(
                    name = it.name,
                    description = "Smart TV (${try { java.net.URL(it.locationUrl).host } catch (e: Exception) { "DLNA" }})",
                    dlnaDevice = it
                )
            )
        }
        
        // Adiciona dispositivos nativos do Cast
        routes.value.forEach {
            list.add(
                DiscoveredTvItem(
                    name = it.name,
                    description = it.description ?: "Google Cast / TV",
                    route = it
                )
            )
        }
        
        // Remove duplicatas pelo nome legível
        list.distinctBy { it.name }
    }

    // Outside taps and the back button are ignored while a connection is in progress, so the user
    // cannot leave a half-finished selection.
    Dialog(
        onDismissRequest = { 
            if (!isConnecting.value) onDismissRequest() 
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction = 0.88f)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF141A24))
                .padding(20.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Cabeçalho
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Tv,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = Color(0xFFFF5722)
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            text = if (isConnecting.value) "Conectando..." else "Selecionar TV",
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The close button exists only when not connecting, which matches the guard on
                    // the dialog's own dismiss request.
                    if (!isConnecting.value) {
                        Text(
                            text = "✕",
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { onDismissRequest() }
                                .padding(6.dp),
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The branches are checked in order. Connection progress wins over everything. The
                // search spinner shows only while the scan runs and nothing has been found, so
                // Cast routes that arrive early are listed even before the DLNA scan ends. The
                // empty message shows only after the scan is done.
                when {
                    isConnecting.value -> {
                        // Tela de progresso da conexão
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 28.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(48.dp),
                                color = Color(0xFFFF5722),
                                strokeWidth = 4.dp
                            )
                            Spacer(modifier = Modifier.height(18.dp))
                            // connectingTo is set only on the Cast route path, so on the DLNA path
                            // this shows whatever name was stored before.
                            Text(
                                text = "Conectando a ${connectingTo.value}...",
                                color = Color.White.copy(alpha = 0.9f),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "Aguarde o início da transmissão",
                                color = Color.White.copy(alpha = 0.5f),
                                fontSize = 14.sp
                            )
                        }
                    }
                    isSearching.value && discovered.isEmpty() -> {
                        // Tela de loading de busca
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 28.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(44.dp),
                                color = Color(0xFFFF5722),
                                strokeWidth = 4.dp
                            )
                            Spacer(modifier = Modifier.height(18.dp))
                            Text(
                                text = "Procurando TVs na rede Wi-Fi...",
                                color = Color.White.copy(alpha = 0.9f),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                    discovered.isEmpty() -> {
                        // Nenhuma TV encontrada (atalho para ajustes nativos do celular)
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "Nenhuma TV encontrada no Wi-Fi.",
                                color = Color.White.copy(alpha = 0.7f),
                                fontSize = 15.sp
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            Text(
                                text = "Abrir busca nativa do celular",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // The dialog is dismissed before the settings screen
                                        // opens. The first intent uses the platform constant and
                                        // the second a literal action string; if both fail nothing
                                        // more happens.
                                        onDismissRequest()
                                        try {
                                            context.startActivity(Intent(android.provider.Settings.ACTION_CAST_SETTINGS))
                                        } catch (e: Exception) {
                                            try {
                                                context.startActivity(Intent("android.settings.CAST_SETTINGS"))
                                            } catch (e2: Exception) {}
                                        }
                                    }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                color = Color(0xFFFF5722),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    else -> {
                        // Lista de dispositivos encontrados (DLNA + Cast filtrado)
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 350.dp)
                        ) {
                            // The tap handler tries three paths in order and stops at the first
                            // that applies, using return@clickable.
                            items(discovered) { item ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .clickable {
                                            // 1. Se já existe sessão do Cast, envia o stream diretamente
                                            val currentCastSession = try {
                                                // A Cast session that is already connected takes
                                                // priority over the tapped item, even a DLNA one:
                                                // the stream goes to the device of that session, not
                                                // necessarily to the tapped TV.
                                                val cc = com.google.android.gms.cast.framework.CastContext.getSharedInstance(context.applicationContext)
                                                cc?.sessionManager?.currentCastSession
                                            } catch (e: Throwable) {
                                                null
                                            }

                                            // Without a URL, a live session does not take this
                                            // shortcut, and the tap falls through to the DLNA or
                                            // route paths.
                                            if (currentCastSession != null && !streamUrl.isNullOrEmpty()) {
                                                sendStreamToCastSession(context, currentCastSession, streamUrl, mediaTitle)
                                                android.widget.Toast.makeText(context, "✅ Enviando para " + currentCastSession.castDevice?.friendlyName, android.widget.Toast.LENGTH_SHORT).show()
                                                onDismissRequest()
                                                return@clickable
                                            }

                                            // 2. Dispositivo DLNA: envia o comando de reprodução
                                            if (item.dlnaDevice != null && !streamUrl.isNullOrEmpty()) {
                                                // The DLNA exchange runs in the composition's
                                                // coroutine scope, so it is cancelled if the dialog
                                                // leaves composition before it finishes.
                                                scope.launch {
                                                    isConnecting.value = true
                                                    try {
                                                        // Resolve a URL de controle AVTransport do aparelho
                                                        val controlUrl = DlnaManager.resolveAvTransportControlUrl(item.dlnaDevice.locationUrl)
                                                        // When the device description yields no AVTransport
                                                        // control URL, a common default control path is
                                                        // resolved against the location URL instead.
                                                        val controlUrlFinal = controlUrl ?: DlnaManager.calculateAbsoluteUrl(item.dlnaDevice.locationUrl, "/upnp/control/avtransport1")
                                                        
                                                        val success = DlnaManager.sendPlayCommand(controlUrlFinal, streamUrl)
                                                        // Both outcomes clear isConnecting, so the progress
                                                        // screen never stays stuck; only success closes the
                                                        // dialog and reports the cast as started.
                                                        if (success) {
                                                            isConnecting.value = false
                                                            android.widget.Toast.makeText(context, "✅ Transmitindo via DLNA para " + item.name, android.widget.Toast.LENGTH_LONG).show()
                                                            onCastStarted()
                                                            onDismissRequest()
                                                        } else {
                                                            isConnecting.value = false
                                                            android.widget.Toast.makeText(context, "⚠️ Erro DLNA: " + item.name + " recusou o comando", android.widget.Toast.LENGTH_LONG).show()
                                                        }
                                                    } catch (e: Exception) {
                                                        // A refused command or an exception keeps the dialog
                                                        // open, so the user can pick another device.
                                                        isConnecting.value = false
                                                        android.widget.Toast.makeText(context, "⚠️ Erro DLNA: " + e.message, android.widget.Toast.LENGTH_LONG).show()
                                                    }
                                                }
                                                // Returning here keeps a DLNA item with no URL from
                                                // reaching the route path; such an item only falls
                                                // through to the route check, which it fails, so the
                                                // tap does nothing.
                                                return@clickable
                                            }

                                            // 3. Rota do Cast: a seleção fica a cargo do chamador
                                            if (item.route != null) {
                                                // The progress screen shows before the caller is
                                                // called; success or failure is reported later by
                                                // the session listener, which clears this flag or
                                                // closes the dialog.
                                                isConnecting.value = true
                                                connectingTo.value = item.name
                                                
                                                try {
                                                    onDeviceSelected(item.route)
                                                } catch (e: Exception) {
                                                    isConnecting.value = false
                                                    try {
                                                        val settingsIntent = Intent(android.provider.Settings.ACTION_CAST_SETTINGS)
                                                        context.startActivity(settingsIntent)
                                                        android.widget.Toast.makeText(context, "💡 Abrindo ajustes de Cast. Conecte-se à TV e reabra o MBC para transmitir.", android.widget.Toast.LENGTH_LONG).show()
                                                    } catch (e3: Exception) {
                                                        android.widget.Toast.makeText(context, "⚠️ Erro ao selecionar a rota.", android.widget.Toast.LENGTH_SHORT).show()
                                                    }
                                                }
                                            }
                                        }
                                        .padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Tv,
                                        contentDescription = null,
                                        modifier = Modifier.size(28.dp),
                                        tint = Color.White.copy(alpha = 0.85f)
                                    )
                                    Spacer(modifier = Modifier.width(14.dp))
                                    // weight(1f) lets the text column take the rest of the row
                                    // after the icon, so long names do not push past the row's
                                    // edge.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = item.name,
                                            color = Color.White,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        Text(
                                            text = item.description,
                                            color = Color.White.copy(alpha = 0.6f),
                                            fontSize = 13.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Called from both the session listener and the tap handler; it returns at once when there is no
 * URL and catches every Throwable, so a failure only prints a stack trace and is never passed back
 * to the caller.
 */
private fun sendStreamToCastSession(context: android.content.Context, session: com.google.android.gms.cast.framework.CastSession, streamUrl: String?, mediaTitle: String?) {
    if (streamUrl.isNullOrEmpty()) return
    try {
        var finalUrl = streamUrl
        // Matching uses contains, not endsWith, so the extension can sit anywhere in the URL,
        // including its query. HLS is checked first, so a URL containing both ".m3u8" and ".mp4"
        // is sent as HLS.
        val isHls = finalUrl.contains(".m3u8", ignoreCase = true)
        val isMp4 = finalUrl.contains(".mp4", ignoreCase = true)
        val isMkv = finalUrl.contains(".mkv", ignoreCase = true)

        // MKV is declared with the MP4 content type. A URL with no known extension gets ".m3u8"
        // appended after trailing slashes are trimmed: for example, ".../live/123/" becomes
        // ".../live/123.m3u8", sent as HLS.
        val contentType = when {
            isHls -> "application/x-mpegurl"
            isMp4 -> "video/mp4"
            isMkv -> "video/mp4"
            else -> {
                // Sem extensão conhecida: trata como HLS
                finalUrl = finalUrl.trimEnd('/') + ".m3u8"
                "application/x-mpegurl"
            }
        }

        // HLS e fontes sem extensão vão como ao vivo; MP4/MKV como buffered
        val streamType = if (!isHls && (isMp4 || isMkv)) com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED else com.google.android.gms.cast.MediaInfo.STREAM_TYPE_LIVE

        // The movie metadata type carries only a title here; a null mediaTitle falls back to a
        // fixed default name.
        val metadata = com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, mediaTitle ?: "DuckPlay TV")
        }
        
        // finalUrl is used here, so the ".m3u8" added above is the URL the receiver actually
        // loads.
        val mediaInfo = com.google.android.gms.cast.MediaInfo.Builder(finalUrl)
            .setStreamType(streamType)
            .setContentType(contentType)
            .setMetadata(metadata)
            .build()
            
        // The handler runs on the main looper, so the first check is posted and runs after the
        // current call returns, not inline.
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        
        // Aguarda o RemoteMediaClient ficar disponível antes de carregar a mídia
        val runnable = object : Runnable {
            var attempts = 0
            override fun run() {
                val remoteMediaClient = session.remoteMediaClient
                if (remoteMediaClient != null) {
                    // The load call with autoplay set to true and start position 0 begins playback
                    // from the start as soon as the receiver has loaded the media.
                    remoteMediaClient.load(mediaInfo, true, 0L)
                } else {
                    if (attempts < 12 && session.isConnected) {
                        attempts++
                        handler.postDelayed(this, 250L)
                    }
                }
            }
        }
        handler.post(runnable)
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}

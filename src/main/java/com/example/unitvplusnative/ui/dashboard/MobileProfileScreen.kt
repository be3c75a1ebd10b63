/*
 * Shows the account details and a list of settings options, and opens the dialog for whichever
 * option is tapped. The nullable `dialog` state picks at most one dialog, and every dialog closes
 * by setting it back to null through `close`. Clearing, reloading and logging out are confirm
 * actions that change stored data and then call the screen's callbacks. The updates and parental
 * dialogs each step between two stages held in their own remembered state. The speed test runs
 * three network steps on the IO dispatcher and writes its results into Compose state objects that
 * the dialog reads as they change.
 */
package com.example.unitvplusnative.ui.dashboard

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.unitvplusnative.data.DataCache
import com.example.unitvplusnative.data.HistoryManager
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.ui.components.PinField
import com.example.unitvplusnative.utils.ParentalControlManager
import com.example.unitvplusnative.utils.UpdateChecker
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One value per option in the list below; a null `dialog` means no dialog is shown.
 */
private enum class ProfileDialog { SPEED_TEST, CLEAR, RELOAD, PARENTAL, UPDATES, EXIT }

// Sizes of the speed test transfers
private const val DOWNLOAD_BYTES = 5_000_000
/**
 * The upload body is a zero-filled array of this size, built in memory on each run.
 */
private const val UPLOAD_BYTES = 2_000_000

/**
 * The account and the settings: each option opens its dialog.
 */
@Composable
fun MobileProfileScreen(onBack: () -> Unit, onReload: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { SettingsRepository(context) }
    var dialog by remember { mutableStateOf<ProfileDialog?>(null) }
    // Passed as the dismiss action of every dialog, so any way of closing a dialog returns the
    // screen to the no-dialog state.
    val close = { dialog = null }

    // While no dialog is open, the system back press leaves the screen the same way as the arrow
    // button.
    BackHandler(onBack = onBack)

    // The order of this list is the order of the rows; row `index` below reads entry `index`.
    val options = listOf<Triple<String, ImageVector, () -> Unit>>(
        Triple("Teste de Velocidade", Icons.Default.Speed, { dialog = ProfileDialog.SPEED_TEST }),
        Triple("Limpar Dados", Icons.Default.Delete, { dialog = ProfileDialog.CLEAR }),
        Triple("Recarregar Conteúdo", Icons.Default.Refresh, { dialog = ProfileDialog.RELOAD }),
        Triple("Controle Parental", Icons.Default.Lock, { dialog = ProfileDialog.PARENTAL }),
        Triple("Verificar Atualizações", Icons.Default.SystemUpdate, { dialog = ProfileDialog.UPDATES }),
        Triple("Sair da Conta", Icons.AutoMirrored.Filled.ExitToApp, { dialog = ProfileDialog.EXIT })
    )
    val optionContent = OptionItemContent(options)

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0C0F12)),
        contentPadding = PaddingValues(24.dp)
    ) {
        item {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar", tint = Color.White)
            }
        }
        item(content = accountTitle)
        item {
            Column(
                modifier = Modifier.fillMaxWidth().background(Color(0xFF1E293B), RoundedCornerShape(10.dp)).padding(16.dp)
            ) {
                // A null username or server is shown as "-".
                Text("Usuário: ${settings.username ?: "-"}", color = Color.White, fontSize = 16.sp)
                Text("Servidor: ${settings.dnsUrl ?: "-"}", color = TextSec, fontSize = 14.sp)
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
        item(content = settingsTitle)
        // One lazy row per option, built by index with the list scope as the receiver.
        items(options.size) { index -> optionContent(this, index) }
    }

    // The `null` branch is needed because the `when` covers the nullable enum, and it draws
    // nothing.
    when (dialog) {
        ProfileDialog.SPEED_TEST -> SpeedTestDialog(settings.speedTestUrl, close)
        // The cache and the playback history are both cleared before the toast, and only then is
        // the dialog closed.
        ProfileDialog.CLEAR -> ProfileAlert("Limpar Dados", close, clearNowLabel, {
            DataCache.clear()
            HistoryManager.getInstance(context).clearHistory()
            Toast.makeText(context, "Dados limpos", Toast.LENGTH_SHORT).show()
            dialog = null
        }, cancelClearLabel) {
            Text("Apagar o cache e o histórico de reprodução?")
        }
        // The cache is cleared before `onReload` runs, and the dialog is already reset when the
        // callback is called.
        ProfileDialog.RELOAD -> ProfileAlert("Recarregar Conteúdo", close, reloadNowLabel, {
            DataCache.clear()
            dialog = null
            onReload()
        }, cancelReloadLabel) {
            Text("Buscar novamente as listas do servidor?")
        }
        // The stored account is cleared first, then the dialog is closed, then `onLogout` is
        // called.
        ProfileDialog.EXIT -> ProfileAlert("Sair da Conta", close, exitNowLabel, {
            settings.clearAccount()
            dialog = null
            onLogout()
        }, cancelExitLabel) {
            Text("Deseja sair da sua conta neste aparelho?")
        }
        ProfileDialog.UPDATES -> UpdatesDialog(close)
        ProfileDialog.PARENTAL -> ParentalDialog(close)
        null -> Unit
    }
}

@Composable
fun OptionItem(title: String, icon: ImageVector, onClick: () -> Unit) {
    // Each row is a full-width clickable card with an icon and a title.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFF1E293B)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = Color.White)
            Spacer(modifier = Modifier.width(16.dp))
            Text(title, color = Color.White, fontSize = 16.sp)
        }
    }
}

/**
 * A profile dialog: the confirming label on the right, the dismissing one beside it; either may be absent.
 */
@Composable
private fun ProfileAlert(
    title: String,
    onDismiss: () -> Unit,
    confirm: (@Composable RowScope.() -> Unit)?,
    onConfirm: () -> Unit,
    dismiss: (@Composable RowScope.() -> Unit)?,
    text: @Composable () -> Unit
) {
    // `confirmButton` cannot be null in `AlertDialog`, so a missing label falls back to
    // `emptyDashboardContent`. A missing dismiss label leaves `dismissButton` null, which removes
    // that button. Both the dismiss button and a tap outside call `onDismiss`.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirm?.let { { TextButton(onClick = onConfirm, content = it) } } ?: emptyDashboardContent,
        dismissButton = dismiss?.let { { TextButton(onClick = onDismiss, content = it) } },
        title = { Text(title) },
        text = text,
        containerColor = Color(0xFF1E293B),
        titleContentColor = Color.White,
        textContentColor = Color.White.copy(alpha = 0.8f)
    )
}

@Composable
private fun UpdatesDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    // Once a result is set, the dialog turns into a message with one closing button and no second
    // button.
    val message = result
    if (message != null) {
        ProfileAlert("Atualizações", onDismiss, closeUpdatesLabel, onDismiss, null) { Text(message) }
        return
    }
    ProfileAlert("Atualizações", onDismiss, checkUpdatesLabel, {
        // `checking` only changes the body text while the check runs.
        checking = true
        // The coroutine belongs to this dialog's composition, so closing the dialog cancels a
        // check that is still running.
        scope.launch {
            // This needs the composition's context to be a `ComponentActivity`; any other context
            // makes the cast throw.
            val checker = UpdateChecker(context as ComponentActivity)
            if (checker.isUpdateAvailable()) {
                // The checker offers the download in its own dialog
                checker.showUpdateDialog()
                onDismiss()
            } else {
                // A null `lastResult` is reported as a failed check, and anything else as already
                // up to date.
                result = if (checker.lastResult == null) "Não foi possível verificar atualizações." else "Você já está usando a versão mais recente."
            }
        }
    }, cancelUpdatesLabel) {
        Text(if (checking) "Verificando..." else "Deseja verificar se há uma nova versão do aplicativo?")
    }
}

/**
 * OVERVIEW shows whether the control is on; ENTER_PIN takes a new PIN to turn it on, or the
 * current PIN to turn it off.
 */
@Composable
private fun ParentalDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val manager = remember { ParentalControlManager(context) }
    var parentalState by remember { mutableStateOf(ParentalState.OVERVIEW) }
    // Read from the manager only when the dialog first enters composition; after that only this
    // dialog's own toggles change it.
    var enabled by remember { mutableStateOf(manager.isEnabled()) }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    when (parentalState) {
        ParentalState.OVERVIEW -> if (enabled) {
            ProfileAlert("Controle Parental", onDismiss, disableControlLabel, { parentalState = ParentalState.ENTER_PIN }, closeEnabledLabel) {
                Text("Ativado: categorias adultas pedem o PIN.")
            }
        } else {
            ProfileAlert("Controle Parental", onDismiss, enableControlLabel, { parentalState = ParentalState.ENTER_PIN }, closeDisabledLabel) {
                Text("Desativado: categorias adultas abrem sem PIN.")
            }
        }
        // Dismissing this stage returns to OVERVIEW instead of closing the dialog, and it clears
        // the typed PIN and the error.
        ParentalState.ENTER_PIN -> ProfileAlert(
            if (enabled) "Digite o PIN atual" else "Crie um PIN de 4 dígitos",
            onDismiss = {
                pin = ""
                error = null
                parentalState = ParentalState.OVERVIEW
            },
            confirm = confirmLabel,
            onConfirm = {
                if (enabled && pin == manager.getPin()) {
                    // The control is turned off by storing `NO_PIN`, and this only happens when
                    // the typed PIN matches the stored one.
                    manager.setPin(ParentalControlManager.NO_PIN)
                    enabled = false
                    parentalState = ParentalState.OVERVIEW
                } else if (!enabled && pin.length == 4 && pin != ParentalControlManager.NO_PIN) {
                    manager.setPin(pin)
                    enabled = true
                    parentalState = ParentalState.OVERVIEW
                } else {
                    error = if (enabled) "PIN incorreto" else "Escolha 4 dígitos diferentes de 0000"
                }
                pin = ""
            },
            dismiss = cancelPinLabel
        ) { PinField(pin, { pin = it }, error) }
    }
}

/**
 * Runs the test when opened; closing the dialog cancels it.
 */
@Composable
private fun SpeedTestDialog(speedTestUrl: String, onDismiss: () -> Unit) {
    // These are kept as `MutableState` objects rather than delegated vars so they can be handed to
    // `runSpeedTest`, which writes to them from the IO dispatcher.
    val testState = remember { mutableStateOf(SpeedTestState.IDLE) }
    val pingMs = remember { mutableStateOf(0) }
    val dlMbps = remember { mutableStateOf(0f) }
    val ulMbps = remember { mutableStateOf(0f) }
    val progress = remember { mutableStateOf(0f) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on `Unit`, so the test starts once when the dialog appears and is cancelled when the
    // dialog leaves composition.
    LaunchedEffect(Unit) {
        try {
            runSpeedTest(
                speedTestUrl,
                testState,
                PingProgressUpdate(pingMs, progress),
                DownloadProgressUpdate(dlMbps, progress),
                UploadProgressUpdate(ulMbps, progress)
            )
        } catch (e: Exception) {
            // Any failure, including an HTTP error thrown by `call`, stops the test, and the
            // values measured so far stay on screen.
            error = "Falha no teste. Verifique sua conexão."
            testState.value = SpeedTestState.FINISHED
        }
    }

    // While the test runs, only a cancel button is shown and the confirm slot is empty. When it
    // has finished, only a close button is shown.
    val finished = testState.value == SpeedTestState.FINISHED
    ProfileAlert(
        "Teste de Velocidade",
        onDismiss,
        if (finished) closeLabel else null,
        onDismiss,
        if (finished) null else cancelButtonLabel
    ) {
        Column {
            Text(
                error ?: when (testState.value) {
                    SpeedTestState.IDLE, SpeedTestState.PINGING -> "Medindo latência..."
                    SpeedTestState.DOWNLOADING -> "Medindo download..."
                    SpeedTestState.UPLOADING -> "Medindo upload..."
                    SpeedTestState.FINISHED -> "Teste concluído"
                }
            )
            Spacer(modifier = Modifier.height(12.dp))
            LinearProgressIndicator(
                progress = { progress.value.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFFF5722)
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text("Ping: ${pingMs.value} ms")
            // `String.format` uses the default locale, so the decimal separator follows the device
            // language.
            Text("Download: ${"%.1f".format(dlMbps.value)} Mbps")
            Text("Upload: ${"%.1f".format(ulMbps.value)} Mbps")
        }
    }
}

/**
 * Ping is the time of one GET {base}ping; download and upload are bytes over time of a transfer
 * of DOWNLOAD_BYTES and UPLOAD_BYTES.
 */
private suspend fun runSpeedTest(
    baseUrl: String,
    testState: MutableState<SpeedTestState>,
    onPing: PingProgressUpdate,
    onDownload: DownloadProgressUpdate,
    onUpload: UploadProgressUpdate
) = withContext(Dispatchers.IO) {
    // A new client is built for every run, so the ping request also pays for DNS lookup and
    // connection setup.
    val client = OkHttpClient.Builder().build()
    // Throws `IOException` on any status outside 2xx. A missing body counts as zero bytes, and the
    // whole body is read into memory before the call returns.
    fun call(request: Request): ByteArray = client.newCall(request).execute().use {
        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
        it.body?.bytes() ?: ByteArray(0)
    }
    // Megabits per second of a transfer that took the nanoseconds since start
    fun mbps(bytes: Int, start: Long): Float = bytes * 8f / 1_000_000f / ((System.nanoTime() - start) / 1e9f)

    // These state writes run on the IO dispatcher, and Compose picks them up for the dialog.
    testState.value = SpeedTestState.PINGING
    // For example, a reply that takes 1,500,000 ns gives (1,500,000 + 999,999) / 1,000,000 = 2 ms.
    var start = System.nanoTime()
    call(Request.Builder().url("${baseUrl}ping").build())
    // Rounded up, so a reply under 1 ms does not read as 0 ms
    onPing(((System.nanoTime() - start + 999_999) / 1_000_000).toInt())

    testState.value = SpeedTestState.DOWNLOADING
    start = System.nanoTime()
    // The rate uses the size actually received, not `DOWNLOAD_BYTES`, so a shorter reply is
    // measured by what arrived. The timing includes reading the full body.
    val received = call(Request.Builder().url("${baseUrl}download?bytes=$DOWNLOAD_BYTES").build()).size
    onDownload(mbps(received, start))

    testState.value = SpeedTestState.UPLOADING
    start = System.nanoTime()
    // The upload time runs until the server's response has been fully read.
    call(Request.Builder().url("${baseUrl}upload").post(ByteArray(UPLOAD_BYTES).toRequestBody()).build())
    onUpload(mbps(UPLOAD_BYTES, start))

    // This is reached only when all three steps succeed; on failure the dialog sets FINISHED
    // itself.
    testState.value = SpeedTestState.FINISHED
}

/**
 * Writes the value into the state, which recomposes any composable that reads it. The three
 * setters below do the same for their own states.
 */
fun setPingMs(pingMs: MutableState<Int>, value: Int) {
    pingMs.value = value
}

fun setDlMbps(dlMbps: MutableState<Float>, value: Float) {
    dlMbps.value = value
}

fun setUlMbps(ulMbps: MutableState<Float>, value: Float) {
    ulMbps.value = value
}

fun setProgress(progress: MutableState<Float>, value: Float) {
    progress.value = value
}

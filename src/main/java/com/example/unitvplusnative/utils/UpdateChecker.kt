package com.example.unitvplusnative.utils

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import com.example.unitvplusnative.api.RetrofitClient
import com.example.unitvplusnative.api.VersionResponse
import kotlinx.coroutines.launch

/**
 * Compares the API's latest version with the installed versionCode and offers the update.
 */
class UpdateChecker(private val activity: ComponentActivity) {
    // The last answer of the API; null until a check succeeded
    var lastResult: VersionResponse? = null
        private set

    suspend fun isUpdateAvailable(): Boolean {
        val latest = try {
            RetrofitClient.authApi.getLatestVersion()
        } catch (e: Exception) {
            return false
        }
        lastResult = latest
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return latest.version > PackageInfoCompat.getLongVersionCode(info)
    }

    fun checkForUpdates() {
        activity.lifecycleScope.launch {
            if (isUpdateAvailable() && !activity.isFinishing) showUpdateDialog()
        }
    }

    /** Offers the version of [lastResult], with a download button when it has a url. */
    fun showUpdateDialog() {
        val url = lastResult?.url
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Nova versão disponível")
            .setMessage("Versão ${lastResult?.version} disponível para download.")
            .setNegativeButton("Depois", null)
        if (!url.isNullOrEmpty()) {
            dialog.setPositiveButton("Atualizar") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        dialog.show()
    }
}

/*
 * Fetches the global notification from the auth API and fills the caller's dialog state, so the
 * dialog opens in every case: with the server's message, with a "none registered" text, or with a
 * connection warning on any exception.
 */
package com.example.unitvplusnative.ui.dashboard

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.unitvplusnative.api.RetrofitClient

suspend fun fetchNotifications(
    notificationTitle: MutableState<String>,
    notificationMessage: MutableState<String>,
    serverNotificationVersion: MutableIntState,
    showNotificationDialog: MutableState<Boolean>
) {
    try {
        val response = RetrofitClient.authApi.getNotification()
        // A true status with a null or empty message also takes the fallback branch; the version
        // is updated only when a real message arrives.
        if (response.status && !response.message.isNullOrEmpty()) {
            notificationTitle.value = response.title ?: "Notificação Global"
            notificationMessage.value = response.message
            serverNotificationVersion.intValue = response.version
            showNotificationDialog.value = true
        } else {
            notificationTitle.value = "Notificações"
            notificationMessage.value = "Nenhuma nova notificação cadastrada pelo administrador."
            showNotificationDialog.value = true
        }
    } catch (e: Exception) {
        notificationTitle.value = "Aviso"
        notificationMessage.value = "Não foi possível conectar ao servidor para buscar notificações."
        showNotificationDialog.value = true
    }
}

package com.example.unitvplusnative.ui.dashboard

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class DashboardActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Manter a tela ligada enquanto o dashboard está aberto
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Aplicar densidade global para UI Compose (DPs)
        com.example.unitvplusnative.util.DensityHelper.apply(this)

        // Inicializar o SettingsRepository
        com.example.unitvplusnative.data.SettingsRepository(this)

        // Verificar atualizações
        com.example.unitvplusnative.utils.UpdateChecker(this).checkForUpdates()

        // Content is set only after DensityHelper.apply, so the first Compose frame already uses
        // the adjusted density.
        setContent {
            com.example.unitvplusnative.ui.theme.UnitVPlusTheme {
                DashboardScreen()
            }
        }
    }

    /**
     * This runs when the user chooses to leave, such as pressing Home, so the dashboard closes and
     * leaves Recents.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Garante que o app seja removido da lista de "Recentes" ao sair via Home
        finishAndRemoveTask()
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-aplicar a densidade se a configuração mudar
        com.example.unitvplusnative.util.DensityHelper.apply(this)
    }
}

/*
 * Holds the headings and button labels of the mobile profile screen, drawn with the phone Material
 * 3 Text rather than the TV Text used by the dashboard slots. Headings are list items in
 * LazyItemScope, and labels fill button rows in RowScope. Action labels are white and bold, while
 * most dismiss labels use TextSec at normal weight.
 */
package com.example.unitvplusnative.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Drawn at 24 sp bold with 8 dp of bottom padding, larger than the 18 sp settings heading.
 */
internal val accountTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Minha Conta", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
}

/**
 * The 8 dp spacer above the text separates this section from the item before it, and the title
 * keeps 8 dp of padding below.
 */
internal val settingsTitle: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
    Text("Configurações", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
}

internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Fechar", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val clearNowLabel: @Composable RowScope.() -> Unit = {
    Text("Limpar Agora", color = Color.White, fontWeight = FontWeight.Bold)
}

/**
 * Every TextSec cancel label draws the same content. Each is still its own instance, so
 * changing one does not change the others.
 */
internal val cancelClearLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = TextSec)
}

internal val reloadNowLabel: @Composable RowScope.() -> Unit = {
    Text("Recarregar Agora", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val cancelReloadLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = TextSec)
}

internal val exitNowLabel: @Composable RowScope.() -> Unit = {
    Text("Sair Agora", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val cancelExitLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = TextSec)
}

internal val checkUpdatesLabel: @Composable RowScope.() -> Unit = {
    Text("Verificar Atualizações", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val cancelUpdatesLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = TextSec)
}

/**
 * Unlike closeEnabledLabel and closeDisabledLabel, this close label is white and bold instead of
 * TextSec.
 */
internal val closeUpdatesLabel: @Composable RowScope.() -> Unit = {
    Text("Fechar", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val disableControlLabel: @Composable RowScope.() -> Unit = {
    Text("Desativar Controle", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val enableControlLabel: @Composable RowScope.() -> Unit = {
    Text("Ativar Controle", color = Color.White, fontWeight = FontWeight.Bold)
}

/**
 * Draws the same content as closeDisabledLabel, but the two are separate instances, so either can
 * change alone.
 */
internal val closeEnabledLabel: @Composable RowScope.() -> Unit = {
    Text("Fechar", color = TextSec)
}

internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text("Confirmar", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val cancelPinLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = TextSec)
}

internal val closeDisabledLabel: @Composable RowScope.() -> Unit = {
    Text("Fechar", color = TextSec)
}

/**
 * A Cancelar label in white bold, unlike the TextSec cancel labels above; changing those does not
 * affect this one.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = Color.White, fontWeight = FontWeight.Bold)
}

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
 * Uses androidx.compose.material3 Text, not the TV variant, so it takes the standard Material
 * theme rather than the TV one.
 */
internal val accountTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Minha Conta", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
}

internal val settingsTitle: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
    Text("Configurações", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
}

/**
 * Labels for primary actions are white and bold. Labels for dismissing are in TextSec with normal
 * weight, which keeps the confirming choice visually dominant.
 */
internal val closeLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Fechar", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val clearNowLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Limpar Agora", color = Color.White, fontWeight = FontWeight.Bold)
}

/**
 * Every cancelTextLabel value and closeTextLabel2 draw the same content. Each is still its own
 * instance, so changing one does not change the others.
 */
internal val cancelTextLabel1: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Cancelar", color = TextSec)
}

internal val reloadNowLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Recarregar Agora", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val cancelTextLabel2: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Cancelar", color = TextSec)
}

internal val exitNowLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Sair Agora", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val cancelTextLabel3: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Cancelar", color = TextSec)
}

internal val checkUpdatesLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Verificar Atualizações", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val cancelTextLabel5: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Cancelar", color = TextSec)
}

internal val closeLabel2: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Fechar", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val disableControlLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Desativar Controle", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val enableControlLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Ativar Controle", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val closeTextLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Fechar", color = TextSec)
}

internal val confirmLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Confirmar", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val cancelTextLabel6: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Cancelar", color = TextSec)
}

internal val closeTextLabel2: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Fechar", color = TextSec)
}

/**
 * This cancel label uses the primary style, unlike the TextSec cancel labels.
 */
internal val cancelButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Cancelar", color = Color.White, fontWeight = FontWeight.Bold)
}

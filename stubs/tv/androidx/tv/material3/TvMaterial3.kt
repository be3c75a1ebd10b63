// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which the Maven registry does not serve.
// Only the members this app calls, handing on to Compose Material3 and foundation: a clickable Surface
// that takes focused colours and scales up while focused, a plain Surface, Text, Icon, IconButton and
// MaterialTheme. Not the real library.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.darkColorScheme

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
annotation class ExperimentalTvMaterial3Api

class ClickableSurfaceShape internal constructor(val shape: Shape)

class ClickableSurfaceColors internal constructor(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color
)

class ClickableSurfaceScale internal constructor(val scale: Float, val focusedScale: Float)

class SurfaceColors internal constructor(val containerColor: Color, val contentColor: Color)

object ClickableSurfaceDefaults {
    /**
     * The real ClickableSurfaceDefaults.shape also takes focused, pressed and disabled shapes;
     * this stub keeps one shape for every state.
     */
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    /**
     * These defaults are fixed colours, whereas the real defaults come from the theme's colour
     * scheme. There are also no pressed or disabled colours, so a disabled surface is drawn like
     * an enabled one.
     */
    fun colors(
        containerColor: Color = Color(0xFF2B2B2B),
        contentColor: Color = Color.White,
        focusedContainerColor: Color = Color.White,
        focusedContentColor: Color = Color.Black
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = ClickableSurfaceScale(scale, focusedScale)
}

object SurfaceDefaults {
    fun colors(containerColor: Color = Color.Transparent, contentColor: Color = Color.White) =
        SurfaceColors(containerColor, contentColor)
}

/** A clickable surface: focusable, drawn in its focused colours and scale while it holds focus. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Unlike the real clickable Surface, this one draws no border, glow or tonal elevation, has no
    // onLongClick, and does not scale when pressed.
    Box(
        modifier = modifier
            .scale(if (focused) scale.focusedScale else scale.scale)
            .clip(shape.shape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor)
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
            .focusable(enabled, source),
        propagateMinConstraints = true
    ) {
        // This provides Compose Material3's LocalContentColor, not the TV library's own
        // composition local.
        CompositionLocalProvider(LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor) {
            content()
        }
    }
}

/** A plain, non-interactive surface. */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(0.dp),
    colors: SurfaceColors = SurfaceDefaults.colors(),
    content: @Composable BoxScope.() -> Unit
) {
    // The real plain Surface also takes a border, glow and tonal elevation. Its default container
    // colour comes from the theme, not Transparent.
    Box(modifier = modifier.clip(shape).background(colors.containerColor), propagateMinConstraints = true) {
        CompositionLocalProvider(LocalContentColor provides colors.contentColor) { content() }
    }
}

/**
 * The defaults here come from Compose Material3's LocalTextStyle and LocalContentColor, not the TV
 * library's own.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = androidx.compose.material3.LocalTextStyle.current
) = androidx.compose.material3.Text(
    text = text, modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
    textAlign = textAlign, lineHeight = lineHeight, overflow = overflow, maxLines = maxLines, style = style
)

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) = androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)

/**
 * The real IconButton has its own colours, scale and default size. This stub is a round clickable
 * Surface with a transparent container and no fixed size.
 */
@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit
) = Surface(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    shape = ClickableSurfaceDefaults.shape(androidx.compose.foundation.shape.CircleShape),
    colors = ClickableSurfaceDefaults.colors(containerColor = Color.Transparent),
    content = { Box(Modifier.matchParentSize(), contentAlignment = androidx.compose.ui.Alignment.Center) { content() } }
)

/** The TV theme: a dark Material3 theme. */
@Composable
fun MaterialTheme(content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = darkColorScheme(), content = content)

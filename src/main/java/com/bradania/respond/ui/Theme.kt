package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradania.respond.core.RespondCore

/**
 * The core of the surrounding [RespondTheme]; reading it outside one fails.
 */
val LocalCore = staticCompositionLocalOf<RespondCore> {
  error("no RespondCore")
}

/**
 * Has no default, so reading it fails unless a caller provides it; RespondTheme does not provide
 * this one.
 */
val LocalPlatform = staticCompositionLocalOf<RespondPlatform> {
  error("no RespondPlatform")
}

/**
 * Unlike LocalCore, this falls back to the light palette outside RespondTheme rather than failing.
 */
val LocalColors = staticCompositionLocalOf { RespondColors(dark = false) }

/** Reads [key] through the current [RespondCore]. */
@Composable
fun t(key: String): String = LocalCore.current.t(key)

/**
 * Provides the core, its palette and the core's layout direction, and maps the
 * palette onto Material's light or dark color scheme.
 */
@Composable
fun RespondTheme(
  core: RespondCore,
  dark: Boolean = isSystemInDarkTheme(),
  content: @Composable () -> Unit,
) {
  val colors = RespondColors(dark)
  // Both branches map the same roles; only the base differs, so roles not listed here keep
  // Material's light or dark defaults.
  val scheme = if (dark) darkColorScheme(
    primary = colors.accent,
    onPrimary = colors.onAccent,
    secondaryContainer = colors.soft,
    background = colors.ground,
    onBackground = colors.ink,
    surface = colors.surface,
    onSurface = colors.ink,
    onSurfaceVariant = colors.ink2,
    error = colors.danger,
    outline = colors.line,
    surfaceContainer = colors.surface,
    surfaceContainerHigh = colors.surface,
    surfaceContainerHighest = colors.soft,
  ) else lightColorScheme(
    primary = colors.accent,
    onPrimary = colors.onAccent,
    secondaryContainer = colors.soft,
    background = colors.ground,
    onBackground = colors.ink,
    surface = colors.surface,
    onSurface = colors.ink,
    onSurfaceVariant = colors.ink2,
    error = colors.danger,
    outline = colors.line,
    surfaceContainer = colors.surface,
    surfaceContainerHigh = colors.surface,
    surfaceContainerHighest = colors.soft,
  )

  // Layout direction comes from the core's isRightToLeft, not the device locale, so everything
  // inside follows the core's language even when it differs from the system setting.
  CompositionLocalProvider(
    LocalCore provides core,
    LocalColors provides colors,
    LocalLayoutDirection provides
      if (core.isRightToLeft()) LayoutDirection.Rtl else LayoutDirection.Ltr,
  ) {
    MaterialTheme(colorScheme = scheme, content = content)
  }
}

/**
 * A full-width card: surface fill, 1 dp hairline border, 12 dp corners,
 * 16 dp padding and 12 dp between its children.
 */
@Composable
fun Card(
  modifier: Modifier = Modifier,
  content: @Composable ColumnScope.() -> Unit,
) {
  val c = LocalColors.current
  val shape = RoundedCornerShape(12.dp)
  // Padding comes after the border, so the border sits on the outer edge and content is inset 16
  // dp inside it.
  Column(
    modifier = modifier
      .fillMaxWidth()
      .background(c.surface, shape)
      .border(1.dp, c.line, shape)
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    content = content,
  )
}

/**
 * A style whose paragraph direction follows its own text.
 */
fun TextStyle.ofContent(): TextStyle = copy(textDirection = TextDirection.Content)

/**
 * A card heading: a small bar in the mark color, the title, and an optional
 * trailing label pushed to the far edge.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CardHeading(text: String, trailing: String? = null, fromContent: Boolean = false) {
  val c = LocalColors.current
  // With fromContent, the title's paragraph direction follows its own text, so a title in another
  // script than the layout still lays out correctly.
  val heading = MaterialTheme.typography.titleMedium.copy(
    fontWeight = FontWeight.SemiBold,
  ).let { if (fromContent) it.ofContent() else it }
  // SpaceBetween pushes the trailing label to the far edge while both fit on one line; when they
  // don't, the label wraps below with a 4 dp gap.
  FlowRow(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalArrangement = Arrangement.spacedBy(4.dp),
    itemVerticalAlignment = Alignment.CenterVertically,
  ) {
    // The end padding keeps at least 12 dp between title and label when they share a line; in
    // right-to-left layouts that gap falls on the left.
    Row(
      modifier = Modifier.padding(end = 12.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The box has no content, so heightIn makes it 16 dp tall; it does not grow with a wrapped
      // title.
      Box(
        Modifier
          .width(4.dp)
          .heightIn(min = 16.dp)
          .background(c.mark, RoundedCornerShape(2.dp)),
      )
      Text(
        text = text,
        style = heading,
        color = c.ink,
        // Exposed as a heading to accessibility services.
        modifier = Modifier.semantics { heading() },
      )
    }
    // A null label adds nothing to the row, but an empty string still adds an empty text item.
    if (trailing != null) {
      Text(
        text = trailing,
        style = MaterialTheme.typography.bodyMedium,
        color = c.ink2,
      )
    }
  }
}

/**
 * A filled button in the accent color, at least 44 dp tall, with 10 dp
 * corners and 18/8 dp content padding.
 */
@Composable
fun PrimaryButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable RowScope.() -> Unit,
) {
  val c = LocalColors.current
  val colors = ButtonDefaults.buttonColors(
    containerColor = c.accent,
    contentColor = c.onAccent,
  )
  Button(
    onClick = onClick,
    enabled = enabled,
    modifier = modifier.heightIn(min = 44.dp),
    shape = RoundedCornerShape(10.dp),
    colors = colors,
    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
    content = content,
  )
}

/**
 * An outlined utility button: surface fill, hairline border, ink content,
 * at least 36 dp tall.
 */
@Composable
fun QuietButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable RowScope.() -> Unit,
) {
  val c = LocalColors.current
  OutlinedButton(
    onClick = onClick,
    enabled = enabled,
    modifier = modifier.heightIn(min = 36.dp),
    shape = RoundedCornerShape(8.dp),
    colors = ButtonDefaults.outlinedButtonColors(
      containerColor = c.surface,
      contentColor = c.ink,
    ),
    border = androidx.compose.foundation.BorderStroke(1.dp, c.line),
    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    content = content,
  )
}

/**
 * An 18 dp icon, an 8 dp gap and a label, emitted into the caller's layout.
 */
@Composable
fun IconLabel(icon: ImageVector, text: String) {
  // The icon has no content description; the label carries the meaning for accessibility services.
  Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
  // The gap is horizontal only, so callers should place this in a row, such as button content.
  Spacer(Modifier.width(8.dp))
  Text(text)
}

/** Spacing steps. */
object Space {
  val xxs = 4.dp
}

/** Padding steps. */
object Pad {
  val M = 16.dp
}

/** Text styles beyond Material's typography. */
object RespondType {
  val h3 = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
  val footnote = TextStyle(fontSize = 13.sp)
  val caption = TextStyle(fontSize = 12.sp)
}

/**
 * A [PrimaryButton] with an optional leading [icon] and a [label].
 */
@Composable
fun CalmButton(
  onClick: () -> Unit,
  label: String,
  icon: (@Composable () -> Unit)? = null,
  enabled: Boolean = true,
  modifier: Modifier = Modifier,
) {
  PrimaryButton(onClick = onClick, modifier = modifier, enabled = enabled) {
    if (icon != null) {
      icon()
      Spacer(Modifier.width(8.dp))
    }
    Text(label)
  }
}

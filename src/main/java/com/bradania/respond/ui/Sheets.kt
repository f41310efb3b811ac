/*
 * The sheets: Sheet, the paste-letter, rename and settings dialogs and their parts.
 * Holds shared composable lambdas for sheets: the clipboard-paste button's icon-and-label content,
 * a rename title, and a fixed horizontal gap.
 */
package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bradania.respond.core.FamilyApp

// Content of the quiet "paste from clipboard" button.
internal val quietButtonIcon: @Composable RowScope.() -> Unit = {
    IconLabel(RespondIcons.clipboard, t("pasteFromClipboard"))
}

/**
 * The title string is looked up through t on every composition.
 */
internal val renameTitle: @Composable () -> Unit = { Text(t("renameTitle")) }

/**
 * Only width is set, so this gap takes no height.
 */
internal val spacer: @Composable () -> Unit = { Spacer(Modifier.width(8.dp)) }

// --- Dialogs / settings -----------------------------------------------------
@Composable
fun Sheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val c = LocalColors.current
    // Turning off the platform default width lets the sheet body size itself instead of being held
    // to the system dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) { sheetBody(c, content) }
}

@Composable
fun PasteLetterDialog(
    title: String,
    initial: String = "",
    onDismiss: () -> Unit,
    split: (String) -> Unit,
) {
    val c = LocalColors.current
    val platform = LocalPlatform.current
    // The remembered state reads initial only on first composition, so a later change to initial
    // does not replace what the user has typed.
    val text = remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }

    Sheet(onDismiss) { pasteLetterBody(onDismiss, split, c, text, title, focus, platform) }

    // Keyed on Unit, this runs once each time the dialog enters composition. runCatching keeps a
    // focus request that fails, such as before the requester is attached, from crashing the
    // dialog.
    LaunchedEffect(Unit) {
        // Fresh entry -> focus the body so typing/pasting goes straight in.
        if (initial.isEmpty()) runCatching { focus.requestFocus() }
    }
}

@Composable
fun RenameDialog(current: String, onDismiss: () -> Unit, save: (String) -> Unit) {
    val c = LocalColors.current
    // current seeds the field once, so edits survive recomposition.
    val text = remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { renameSaveButton(save, text, c) },
        dismissButton = { renameCancelButton(onDismiss, c) },
        title = {
            Text(
                t("renameTitle"),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = { renameField(c, text) },
    )
}

@Composable
fun SettingsDialog(model: RespondModel, onDismiss: () -> Unit) {
    val c = LocalColors.current
    val platform = model.platform
    Sheet(onDismiss) { settingsDialogContent(onDismiss, model, platform, c) }
}

/** Rounded sheet shown in a dialog: edge-to-edge on narrow screens,
 *  a centred panel filling ~90% of the viewport otherwise. */
@Composable
private fun sheetBody(c: RespondColors, content: @Composable () -> Unit) {
    // Filling the window makes maxWidth the real viewport width, which the 600 dp test below
    // relies on.
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // On a phone the sheet goes edge-to-edge; on a wider screen it's a
        // rounded panel capped at 640 x 760 dp and ~90% of the viewport.
        val compact = maxWidth < 600.dp
        // Each cap comes before its fraction, so the smaller value wins. For example, a 900 x
        // 800 dp viewport gives min(810, 640) = 640 wide and min(720, 760) = 720 tall.
        Box(
            (if (compact) Modifier.fillMaxSize()
             else Modifier.widthIn(max = 640.dp).fillMaxWidth(.9f)
                               .heightIn(max = 760.dp).fillMaxSize(.9f))
                .background(c.ground, RoundedCornerShape(if (compact) 0.dp else 14.dp)),
        ) { content() }
    }
}

/** Sheet where the user pastes a letter's text and splits it. */
@Composable
fun PasteLetterDialog(onDismiss: () -> Unit, split: (String) -> Unit) {
    val c = LocalColors.current
    // Plain remember keeps the text across recompositions but not across activity recreation.
    var text by remember { mutableStateOf("") }
    Sheet(onDismiss) {
        Column(Modifier.padding(Pad.M), verticalArrangement = Arrangement.spacedBy(Pad.M)) {
            // FlowRow lets the two buttons wrap when translated labels do not fit on one line.
            FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                TextButton(onClick = onDismiss) { Text(t("cancel"), color = c.accent) }
                // Split is enabled only for non-blank text, but split receives the text exactly as
                // typed, untrimmed.
                TextButton(
                    onClick = { split(text) },
                    modifier = Modifier.testTag("ui.paste.split"),
                    enabled = text.isNotBlank()) {
                    // The colour follows the same isNotBlank check as enabled, so the label greys
                    // out exactly when the button is disabled.
                    Text(t("letterSplit"), color = if (text.isNotBlank()) c.accent else c.ink2,
                        fontWeight = FontWeight.SemiBold)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(Pad.M)) {
                Column {
                    Text(t("pasteLetterTitle"), style = RespondType.h3, color = c.ink,
                        modifier = Modifier.semantics { heading() })
                    Text(t("pasteLetterDesc"), style = RespondType.footnote, color = c.ink2)
                }
                Row(
                    Modifier.fillMaxWidth()
                        .background(c.amberSoft, RoundedCornerShape(7.dp))
                        .padding(10.dp, 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { Text(t("pasteLetterPrivacy"), style = RespondType.caption, color = c.ink) }
                // The height is fixed at 200 dp and maxLines caps the visible lines at 10, so
                // longer text scrolls inside the field.
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().height(200.dp),
                    placeholder = { Text(t("pasteLetterPlaceholder"), color = c.ink2) }, maxLines = 10,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = c.accent, unfocusedBorderColor = c.line,
                        focusedTextColor = c.ink, unfocusedTextColor = c.ink,
                        focusedContainerColor = c.ground,
                        unfocusedContainerColor = c.ground,
                        cursorColor = c.accent))
            }
        }
    }
}

@Composable
private fun pasteLetterBody(
    onDismiss: () -> Unit,
    split: (String) -> Unit,
    c: RespondColors,
    text: MutableState<String>,
    title: String,
    focus: FocusRequester,
    platform: RespondPlatform,
) {
    // Runs once, after the dialog content is composed. runCatching covers requestFocus
    // throwing when the requester is not yet attached to the field.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = c.ground,
        contentColor = c.ink,
        shape = RoundedCornerShape(0.dp),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // SpaceBetween puts Cancel at the start and Read at the end. The row wraps when
            // both do not fit.
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                QuietButton(onClick = onDismiss) {
                    // Decorative, because the Text beside it carries the label.
                    Icon(RespondIcons.back, contentDescription = null)
                    Text(t("cancel"))
                }
                CalmButton(
                    onClick = { split(text.value) },
                    label = t("paste_read"),
                    icon = { Icon(RespondIcons.chevronRight, contentDescription = null, modifier = Modifier.size(16.dp)) },
                    enabled = text.value.isNotBlank(),
                    modifier = Modifier.testTag("ui.paste.next"),
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = title,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        heading()
                        testTag = "ui.paste.title"
                    },
                    color = c.ink,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(c.surface, RoundedCornerShape(12.dp))
                        .border(1.dp, c.line, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    val textStyle =
                        MaterialTheme.typography.bodyLarge.ofContent().copy(
                            color = c.ink,
                        )
                    BasicTextField(
                        value = text.value,
                        onValueChange = { s -> text.value = s },
                        modifier = Modifier
                            .fillMaxSize()
                            .focusRequester(focus)
                            .testTag("ui.paste.text"),
                        textStyle = textStyle,
                        cursorBrush = SolidColor(c.accent),
                    )
                    // Checks isEmpty rather than isBlank, so typed spaces hide the placeholder
                    // even though Read stays disabled.
                    if (text.value.isEmpty()) {
                        Text(
                            text = t("letterPlaceholder"),
                            color = c.ink2,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        RespondIcons.lock,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp).padding(top = 1.dp),
                        tint = c.ink2,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = t("letterPrivacy"),
                        color = c.ink2,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(12.dp))
                    QuietButton(
                        onClick = {
                            platform.clipboardText()?.let { pasted ->
                                text.value = pasted
                            }
                        },
                    ) {
                        Icon(RespondIcons.clipboard, contentDescription = null)
                        Text(t("pasteLetter"))
                    }
                }
            }
        }
    }
}

@Composable
private fun SendingScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(rc.ground),
        contentAlignment = Alignment.Center,
    ) {
        GlowOrb(size = 56.dp)
    }
}

@Composable
private fun SendingDialog() {
    // Nothing the user does can close this dialog: the dismiss callback is empty and back and
    // outside taps are off. It goes away only when the caller stops showing it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = rc.ground,
            contentColor = rc.ink,
            modifier = Modifier.padding(24.dp),
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                GlowOrb(size = 44.dp)
                Text(t("sending"), color = rc.ink2, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** The current colours, as the sending screens read them. */
private val rc: RespondColors
    @Composable get() = LocalColors.current

/** A placeholder orb: one solid circle in the mark colour. */
@Composable
private fun GlowOrb(size: Dp) {
    Box(Modifier.size(size).background(rc.mark, CircleShape))
}

// Content of the settings dialog: a top bar above a scrolling list of cards.
@Composable
private fun settingsDialogContent(
    onDismiss: () -> Unit,
    model: RespondModel,
    platform: RespondPlatform,
    c: RespondColors,
) = Column(Modifier.fillMaxSize()) {
    TopBar(t("settings"), {}, {
        settingsCloseButton(onDismiss, c)
    })
    // Only this column scrolls, so the top bar stays fixed above the cards.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Card and footer share an inner column so the footer sits 6dp under its card instead of
        // taking the 20dp gap between sections.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Card {
                settingsShareSwitch(model)
            }
            Text(
                t("shareFooter"),
                color = c.ink2,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }

        Card { settingsDialogStatusCard(c, this) }

        Card { settingsDialogVersionCard(platform, model, c, this) }

        // The family section is only shown when the platform lists other apps.
        if (platform.familyApps.isNotEmpty()) {
            // The header and its card are grouped so they stay 6dp apart, while the whole section
            // keeps the 20dp gap from its neighbours.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    t("familyHeader"),
                    color = c.ink2,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
                Card { settingsDialogFamilyCard(platform, c, model, this) }
            }
        }

        Card { settingsDialogAboutCard(c, platform, this) }

    }
}

// Label of a family button row: the open-family text when the app is installed,
// otherwise the platform's family page text.
@Composable
private fun RowScope.quietButtonLabel(installed: Boolean, platform: RespondPlatform) {
    // The RowScope receiver means this can only be called inside a Row.
    Text(
        when (installed) {
            true -> t("familyOpen")
            // The key comes from the platform, so each platform can supply its own wording.
            false -> t(platform.familyPageKey)
        }
    )
}

// A clickable row: leading icon, label and an external-link icon.
@Composable
private fun LinkRow(icon: ImageVector, text: String, onClick: () -> Unit) {
    val c = LocalColors.current
    // Clickable comes before padding, so the vertical padding is part of the touch area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = c.accent)
        Spacer(Modifier.width(12.dp))
        // The label takes all spare width, which pushes the external-link icon to the end edge.
        Text(text, Modifier.weight(1f), color = c.accent)
        Icon(RespondIcons.external, null, Modifier.size(16.dp), tint = c.ink2)
    }
}

// One family app: name, line and a button that opens the app or its store page.
@Composable
private fun FamilyRow(model: RespondModel, app: FamilyApp) {
    val c = LocalColors.current
    val platform = model.platform
    // The install check runs once per app and is kept across recompositions, so an install or
    // removal made while this row is shown is not picked up until the row leaves composition or
    // gets a different app.
    val installed = remember(app) { platform.familyInstalled(app) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(t(app.nameKey), color = c.ink, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
        Text(t(app.lineKey), color = c.ink2, style = MaterialTheme.typography.bodyMedium)
        // Telemetry records the same cached installed value that picks the action, before the app
        // or store page is opened.
        QuietButton(
            onClick = {
                model.telemetry.familyOpened(app, installed)
                if (installed) platform.openFamilyApp(app) else platform.openUrl(platform.familyPage(app))
            },
            modifier = Modifier.padding(top = 4.dp),
        ) {
            Icon(if (installed) RespondIcons.check else RespondIcons.download, null, Modifier.size(18.dp), tint = c.ink)
            Spacer(Modifier.width(6.dp))
            Text(if (installed) t("family.open_app") else t("family.get_app"), color = c.ink)
        }
    }
}

// Save stays disabled while the entered name is blank.
@Composable
private fun renameSaveButton(save: (String) -> Unit, text: MutableState<String>, colors: RespondColors) =
    TextButton(onClick = { save(text.value) }, enabled = text.value.isNotBlank()) {
        Text(t("save"), color = colors.accent)
    }

/**
 * Cancel only calls onDismiss and leaves the typed text in state.
 */
@Composable
private fun renameCancelButton(onDismiss: () -> Unit, colors: RespondColors) =
    TextButton(onClick = onDismiss) { Text(t("cancel"), color = colors.accent) }

/**
 * Edits write to the same state the Save button reads, so typing toggles Save and Save receives
 * the text exactly as typed.
 */
@Composable
private fun renameField(colors: RespondColors, text: MutableState<String>) {
    // singleLine keeps a name to one line.
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it },
        textStyle = LocalTextStyle.current.ofContent(),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = colors.accent,
            focusedBorderColor = colors.accent
        )
    )
}

@Composable private fun settingsCloseButton(onDismiss: () -> Unit, colors: RespondColors) =
    TextButton(onClick = onDismiss) { Text(t("close"), color = colors.accent, fontWeight = FontWeight.SemiBold) }

/**
 * Tests locate the switch by this tag, so renaming it breaks those lookups.
 */
@Composable
private fun ColumnScope.settingsShareSwitch(model: RespondModel) =
    ShareSwitch(model, Modifier.testTag("ui.settings.share"))

@Composable
private fun ColumnScope.settingsAboutText(colors: RespondColors) =
    Text(t("aboutBody"), color = colors.ink2, style = MaterialTheme.typography.bodyMedium)

/**
 * The share-usage switch; the whole row toggles it. It writes through
 * [RespondModel.changeShareUsage].
 */
@Composable
fun ShareSwitch(model: RespondModel, modifier: Modifier = Modifier) {
    val c = LocalColors.current
    Row(
        modifier.fillMaxWidth().toggleable(
            value = model.shareUsage,
            role = Role.Switch,
            onValueChange = { model.changeShareUsage(it) },
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(t("shareUsage"), Modifier.weight(1f), color = c.ink)
        Spacer(Modifier.width(12.dp))
        Switch(checked = model.shareUsage, onCheckedChange = null)
    }
}

// The status legend: each status with its icon, colour and name.
@Composable
private fun settingsDialogStatusCard(c: RespondColors, scope: ColumnScope) {
    val core = LocalCore.current
    CardHeading(t("status"))
    for (s in core.statuses) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(RespondIcons.status(s), null, Modifier.size(18.dp), tint = c.status(s))
            Spacer(Modifier.width(8.dp))
            Text(core.statusName(s), color = c.ink)
        }
    }
}

// The app's name with its version and build.
@Composable
private fun settingsDialogVersionCard(
    platform: RespondPlatform,
    model: RespondModel,
    c: RespondColors,
    scope: ColumnScope,
) {
    val client = platform.client
    val build = if (client.build.isEmpty()) "" else " (${client.build})"
    Text(t("appName") + " " + client.version + build, color = c.ink2, style = MaterialTheme.typography.bodyMedium)
}

// One row per family app.
@Composable
private fun settingsDialogFamilyCard(
    platform: RespondPlatform,
    c: RespondColors,
    model: RespondModel,
    scope: ColumnScope,
) {
    for (app in platform.familyApps) FamilyRow(model, app)
}

// About text, then the privacy, terms and contact links.
@Composable
private fun settingsDialogAboutCard(c: RespondColors, platform: RespondPlatform, scope: ColumnScope) {
    val language = LocalCore.current.language
    scope.settingsAboutText(c)
    LinkRow(RespondIcons.lock, t("privacy")) { platform.openUrl(Site.privacyPolicy(language)) }
    LinkRow(RespondIcons.doc, t("terms")) { platform.openUrl(Site.terms(language)) }
    LinkRow(RespondIcons.mail, t("contact")) { platform.openUrl(Site.CONTACT) }
}

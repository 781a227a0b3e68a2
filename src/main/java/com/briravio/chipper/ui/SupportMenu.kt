/*
 * Builds the app's brand header and a pill-shaped support button whose dropdown leads to help
 * dialogs. SupportButton keeps two pieces of state: open controls the dropdown, and sheet names
 * which dialog is shown, with null meaning none. Each menu entry first closes the dropdown, then
 * either opens a link through the platform URI handler or sets sheet. The dialog reads sheet to
 * pick its icon, title and rows. Item lays out each menu entry, and Detail lays out each labeled
 * row and its action button inside the dialog.
 */
package com.briravio.chipper.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravio.chipper.R

/**
 * The menu subtitle, the dialog text and the opened or copied values are all built from these
 * constants, so one edit changes both what is shown and where a tap goes.
 */
private const val EMAIL = "contact@studio.example"
private const val GITHUB = "https://github.com/example-dev/chipper-studio"
private const val INSTA = "example.studio"
private const val PAYPAL_USER = "exampledonor"

/**
 * Both weights used by BrandLogo's spans are registered here, so the bold run and the normal run
 * each resolve to their own font file.
 */
private val Poppins = FontFamily(
    Font(R.font.poppins_bold, FontWeight.Bold),
    Font(R.font.poppins_regular, FontWeight.Normal)
)

@Composable
fun BrandLogo(modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.mark), null, Modifier.height(30.dp))
        Spacer(Modifier.width(9.dp))
        // One Text shows two weights: the first span is bold, including its trailing space, and
        // the second is normal, and both are drawn in Poppins through the fontFamily below.
        val name = buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Chipper ") }
            withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append("Studio") }
        }
        // maxLines = 1 keeps the name on a single line in narrow headers, and the negative letter
        // spacing tightens the glyphs slightly.
        Text(name, color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp,
            fontFamily = Poppins, letterSpacing = (-0.3).sp, maxLines = 1)
    }
}

/**
 * Renders one dropdown entry with a title over a smaller subtitle and a leading icon in a rounded
 * 34dp tile; the tile background is the same tint at 16% alpha, so each icon sits on a faint wash
 * of its own color.
 */
@Composable
private fun Item(icon: ImageVector, tint: Color, title: String, sub: String, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Column {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        },
        onClick = onClick,
        leadingIcon = {
            Box(Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
                    .background(tint.copy(alpha = 0.16f)), Alignment.Center) {
                Icon(icon, null, Modifier.size(19.dp), tint = tint)
            }
        },
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
    )
}

@Composable
fun SupportButton() {
    // open drives the dropdown's visibility; sheet selects the dialog: null hides it, "coffee"
    // shows the PayPal content, and any other non-null value falls to the contact branch.
    var open by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf<String?>(null) } // "coffee" | "contact"
    val uri = LocalUriHandler.current
    // The same interaction source is passed to clickable, so its press state can drive the scale
    // animation below.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // While the pill is pressed the target is 0.90, so it animates to 90% size, then springs back
    // to 1 on release.
    val s by animateFloatAsState(if (pressed) 0.90f else 1f, label = "s")

    Box {
        // graphicsLayer scales only at draw time, so the shrink never shifts neighboring layout;
        // clickable gets a null indication, which leaves the scale as the only press feedback.
        Row(
            Modifier.graphicsLayer { scaleX = s; scaleY = s }
                .clip(RoundedCornerShape(50))
                .background(pink.copy(alpha = 0.14f))
                .clickable(src, null) { open = true }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Favorite, null, Modifier.size(16.dp), tint = pinkDeep)
            Spacer(Modifier.width(6.dp))
            Text("Support", color = pinkDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        DropdownMenu(open, onDismissRequest = { open = false },
            shape = RoundedCornerShape(16.dp)) {
            Item(Icons.Default.Star, Color(0xFFE6A919), "Star on GitHub",
                 "Open the Chipper Studio repo") {
                // Every entry closes the menu first, so it never stays open behind the browser or
                // the dialog.
                open = false
                // runCatching discards any exception from openUri, so if no app can open the link
                // the tap simply does nothing.
                runCatching { uri.openUri(GITHUB) }
            }
            // Unlike the star entry, these two stay in the app and open a dialog by setting sheet.
            Item(Icons.Default.LocalCafe, Color(0xFF8B5A2B), "Buy me a coffee",
                 "PayPal @$PAYPAL_USER") { open = false; sheet = "coffee" }
            Item(Icons.Default.MailOutline, Color(0xFF1C96A2), "Contact / Inquiry",
                 "Email or Instagram") { open = false; sheet = "contact" }
        }
    }

    // Modal dialog for the chosen support option
    sheet?.let { kind ->
        val clip = LocalClipboardManager.current
        // These locals are read only while a dialog is present, because this block runs only for a
        // non-null sheet.
        val toaster = LocalToast.current
        // A tap outside the dialog and the Close button both clear sheet, which removes the dialog
        // on the next recomposition.
        AlertDialog(
            onDismissRequest = { sheet = null },
            icon = { Icon(if (kind == "coffee") Icons.Default.LocalCafe
                          else Icons.Default.MailOutline, null) },
            title = { Text(if (kind == "coffee") "Buy me a coffee" else "Contact / Inquiry") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The kind string picks the icon, title and rows; for example, sheet =
                    // "contact" fails each kind == "coffee" test, so the dialog shows the mail
                    // icon with the Email and Instagram rows.
                    if (kind == "coffee") {
                        Text("If Chipper Studio saves you time, you can send a coffee " +
                             "through PayPal. Thank you!",
                            style = MaterialTheme.typography.bodyMedium)
                        Detail("PayPal username", "@$PAYPAL_USER", "Open PayPal") {
                            runCatching { uri.openUri("https://paypal.me/$PAYPAL_USER") }
                        }
                        Detail("PayPal email", EMAIL, "Copy") {
                            // Copying changes nothing visible in the dialog, so the toaster
                            // message is the only confirmation the user gets.
                            clip.setText(AnnotatedString(EMAIL)); toaster.show("Email copied")
                        }
                    } else {
                        Text("Questions, ideas or business inquiries:",
                            style = MaterialTheme.typography.bodyMedium)
                        Detail("Email", EMAIL, "Write") {
                            // %20 is the URI encoding of a space, so the subject in the mail app
                            // reads as two words.
                            runCatching { uri.openUri("mailto:$EMAIL?subject=Chipper%20Studio") }
                        }
                        Detail("Instagram", "@$INSTA", "Open") {
                            runCatching { uri.openUri("https://instagram.com/$INSTA") }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { sheet = null }) { Text("Close") } }
        )
    }
}

/**
 * Draws one dialog row, with the label and value stacked on the left and a text button on the
 * right that runs onClick.
 */
@Composable
private fun Detail(label: String, value: String, action: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the button leaves, so long values wrap
        // there while the button stays at the row's end.
        Column(Modifier.weight(1f)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Text(value, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        TextButton(onClick = onClick) { Text(action) }
    }
}

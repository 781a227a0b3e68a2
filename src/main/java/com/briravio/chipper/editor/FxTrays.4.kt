package com.briravio.chipper.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects
import com.briravio.chipper.ui.LocalToast
import com.briravio.chipper.ui.pink

/** Tray for adding a third-party overlay; [tab] picks the section shown
 *  (add, tpl, chan, anim or font). Connected accounts are loaded once to
 *  offer channel names per platform. */
@Composable
fun ThirdsTray(app: AppModel, m: EdModel, d: Double, tab: String, setTab: (String) -> Unit) {
    val toaster = LocalToast.current
    var style by remember { mutableStateOf("darkpill") }
    var platform by remember { mutableStateOf("youtube") }
    var name by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    var font by remember { mutableStateOf("") }          // "" = the preset's own font
    var color by remember { mutableStateOf("") }         // "" = the preset's own colour
    var size by remember { mutableStateOf(1.0) }
    var anim by remember { mutableStateOf("slide") }
    var stays by remember { mutableStateOf(4.0) }
    var accounts by remember { mutableStateOf<Map<String, List<String>>>(emptyMap()) }

    LaunchedEffect(Unit) {
        // Any failure, or a reply without "accounts", leaves the map empty. The chan tab then asks
        // for a typed name.
        val a = runCatching { app.api.get("/api/accounts").optJSONObject("accounts") }.getOrNull() ?: return@LaunchedEffect
        // Each platform maps to display names. TikTok falls back to the account name when the
        // username is empty, and a missing platform gives an empty list.
        accounts = mapOf(
            "youtube" to (a.optJSONObject("youtube")?.optJSONArray("channels")?.objects()?.map { it.optString("title") } ?: emptyList()),
            "instagram" to (a.optJSONObject("instagram")?.optJSONArray("accounts")?.objects()?.map { "@" + it.optString("username") } ?: emptyList()),
            "facebook" to (a.optJSONObject("facebook")?.optJSONArray("pages")?.objects()?.map { it.optString("name") } ?: emptyList()),
            "tiktok" to (a.optJSONObject("tiktok")?.optJSONArray("accounts")?.objects()?.map { "@" + it.optString("username").ifEmpty { it.optString("name") } } ?: emptyList())
        )
        // Runs once after loading and fills the name only if the user has not typed one yet. It
        // uses the platform selected at that moment.
        accounts[platform]?.firstOrNull()?.let { if (name.isEmpty()) name = it }
    }

    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (tab) {
            "add" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Stays " + String.format("%.1f", stays) + " s", Modifier.width(96.dp), fontSize = 13.sp)
                // Snaps to half seconds: 3.26 becomes round(6.52)=7, then 3.5. The upper bound is
                // at least 2, so the range stays open even when the clip is shorter than 2 s.
                Slider(stays.toFloat(), { stays = Math.round(it * 2) / 2.0 }, Modifier.weight(1f), valueRange = 1f..maxOf(2f, m.len().toFloat()))
                Spacer(Modifier.width(8.dp)); Button(onClick = {
                    val line = Thirds.build(style, name.ifBlank { "Your Channel" }, handle, platform, font, color, size)
                    m.addThird(line, d, stays, anim)
                    toaster.show("Third party added for ${String.format("%.1f", stays)} s.")
                    setTab("")
                }) { Text("Add") }
            }
            "tpl" -> {
                // Platforms: pick the one that matches the clip.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Thirds.PLATFORMS.forEach { (key, p) ->
                        FilterChip(selected = platform == key,
                            onClick = { platform = key; name = accounts[key]?.firstOrNull() ?: "" },
                            label = { Text(p.label) })
                    }
                }
                // Templates: each tile previews the current settings.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Thirds.TEMPLATES.forEach { (key, label) ->
                        val demo = remember(key, name, handle, platform, font, color, size) {
                            Thirds.build(key, name.ifBlank { "Your Channel" }, handle, platform, font, color, size)
                        }
                        ThirdTplTile(demo, label, style == key) { style = key }
                    }
                }
            }
            "chan" -> {
                val list = accounts[platform] ?: emptyList()
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Channel / name") })
                // Chips appear only when the platform has connected accounts. Otherwise a hint
                // asks for a typed name.
                if (list.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    list.forEach { n -> FilterChip(selected = name == n, onClick = { name = n }, label = { Text(n) }) }
                } else Text("No ${Thirds.PLATFORMS[platform]?.label} account connected. Type the name.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                OutlinedTextField(handle, { handle = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Subtitle (optional)") })
            }
            "anim" -> Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Thirds.ANIMS.forEach { (key, label) -> ThirdAnimTile(key, label, anim == key) { anim = key } }
            }
            "font" -> {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // "" keeps the template's font, and composeFamily receives null for it.
                    listOf("" to "Template", "Arial Black" to "Arial Black", "Impact" to "Impact",
                        "Montserrat" to "Montserrat", "Bebas Neue" to "Bebas", "Poppins" to "Poppins").forEach { (k, l) ->
                        FilterChip(selected = font == k, onClick = { font = k },
                            label = { Text(l, fontFamily = Overlay.composeFamily(k.ifEmpty { null })) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // "" stands for the preset's own colour and is drawn as a light grey swatch
                    // with ↺. parseColor only ever sees the listed hex strings.
                    listOf("", "#ffffff", "#111111", "#ffe11a", "#ff3d6e", "#2ee6c8").forEach { c ->
                        Box(Modifier.size(30.dp).clip(RoundedCornerShape(15.dp))
                            .background(if (c.isEmpty()) Color.LightGray else Color(android.graphics.Color.parseColor(c)))
                            .border(2.dp, if (color == c) pink else Color.Transparent, RoundedCornerShape(15.dp))
                            .clickable { color = c },
                            contentAlignment = Alignment.Center) { if (c.isEmpty()) Text("↺", fontSize = 13.sp) }
                    }
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The percentage is truncated, so 1.237 shows as 123%.
                    Text("Size ${(size * 100).toInt()}%", Modifier.width(90.dp), fontSize = 13.sp)
                    Slider(size.toFloat(), { size = it.toDouble() }, Modifier.weight(1f), valueRange = 0.6f..1.6f)
                }
            }
            else -> {}
        }
    }
}

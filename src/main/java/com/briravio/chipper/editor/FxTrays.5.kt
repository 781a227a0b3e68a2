package com.briravio.chipper.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravio.chipper.AppModel
import kotlin.math.max
import org.json.JSONObject

internal fun setFxSelected(state: MutableState<String>, value: String) { state.value = value }
private fun setFxQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setFxPairs(state: MutableState<List<Pair<String, String>>>, value: List<Pair<String, String>>) { state.value = value }
private fun setFxCategories(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setFxNames(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setFxItems(state: MutableState<List<String>>, value: List<String>) { state.value = value }

@Composable
fun ThirdsTray(
    app: AppModel,
    model: EdModel,
    playhead: Double,
    focus: String,
    onFocus: (String) -> Unit,
) {
    val toaster = app.toaster
    // Each default takes the first entry of its table, so first() throws if any of these tables is
    // empty.
    var template by remember { mutableStateOf(Thirds.TEMPLATES.first().first) }
    var platform by remember { mutableStateOf(Thirds.PLATFORMS.keys.first()) }
    var title by remember { mutableStateOf("") }
    var subtitle by remember { mutableStateOf("") }
    var font by remember { mutableStateOf(FX_FONTS.first()) }
    var color by remember { mutableStateOf("#ffffff") }
    // The starting scale of 1.0 lies inside the slider's 0.7 to 1.9 range.
    var size by remember { mutableStateOf(1.0) }
    var anim by remember { mutableStateOf(Thirds.ANIMS.rows.first()) }
    var dur by remember { mutableStateOf(5.0) }
    // Saved channel names per platform
    var savedNames by remember { mutableStateOf<Map<String, List<String>>>(emptyMap()) }
    // Picking a platform fills in its saved channel name when the current title isn't one of them
    val onPlatformChosen: (String) -> Unit = { id ->
        platform = id
        savedNames[id]?.let { names ->
            if (names.size == 1 || (names.isNotEmpty() && !names.contains(title))) {
                title = names.first()
            }
        }
    }
    Column {
        Text("LOWER-THIRD TEMPLATES · STYLED FOR EACH PLATFORM", color = DesignColors.Accent2, fontSize = 11.sp)

        Text("PLATFORM", color = DesignColors.Ink2, fontSize = 9.sp, modifier = Modifier.padding(top = 10.dp))
        WrapRow(modifier = Modifier.padding(top = 6.dp)) {
            Thirds.PLATFORMS.forEach { (id, p) ->
                val active = platform == id
                Box(
                    modifier = Modifier
                        .padding(end = 2.dp, bottom = 5.dp)
                        .background(
                            color = if (active) androidx.compose.ui.graphics.Color(0x3320D4E6) else DesignColors.BgSunken,
                            shape = RoundedCornerShape(6.dp),
                        )
                        .border(
                            width = 1.dp,
                            color = if (active) DesignColors.Accent2 else DesignColors.Line,
                            shape = RoundedCornerShape(6.dp),
                        )
                        .clickable { onPlatformChosen(id) }
                        .padding(horizontal = 9.dp, vertical = 7.dp),
                ) { Text(p.label, color = if (active) DesignColors.Accent2 else DesignColors.Ink2, fontSize = 10.sp) }
            }
        }

        Text("TEMPLATE", color = DesignColors.Ink2, fontSize = 9.sp, modifier = Modifier.padding(top = 10.dp))
        WrapRow(modifier = Modifier.padding(top = 6.dp)) {
            Thirds.TEMPLATES.forEach { (id, label) ->
                val active = template == id
                Box(
                    modifier = Modifier
                        .padding(end = 2.dp, bottom = 5.dp)
                        .background(
                            color = if (active) androidx.compose.ui.graphics.Color(0x3320D4E6) else DesignColors.BgSunken,
                            shape = RoundedCornerShape(6.dp),
                        )
                        .border(
                            width = 1.dp,
                            color = if (active) DesignColors.Accent2 else DesignColors.Line,
                            shape = RoundedCornerShape(6.dp),
                        )
                        .clickable { template = id }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                ) { Text(label, color = if (active) DesignColors.Accent2 else DesignColors.Ink2, fontSize = 11.sp) }
            }
        }

        Text("TITLE", color = DesignColors.Ink2, fontSize = 9.sp, modifier = Modifier.padding(top = 10.dp))
        // Quick-pick chips appear only when the current platform has saved names, and tapping one
        // sets the title directly.
        val names = savedNames[platform].orEmpty()
        if (names.isNotEmpty()) {
            WrapRow(modifier = Modifier.padding(top = 6.dp)) {
                names.forEach { n ->
                    val active = title == n
                    Box(
                        modifier = Modifier
                            .padding(end = 2.dp, bottom = 5.dp)
                            .background(
                                color = if (active) androidx.compose.ui.graphics.Color(0x3320D4E6) else DesignColors.BgSunken,
                                shape = RoundedCornerShape(6.dp),
                            )
                            .border(
                                width = 1.dp,
                                color = if (active) DesignColors.Accent2 else DesignColors.Line,
                                shape = RoundedCornerShape(6.dp),
                            )
                            .clickable { title = n }
                            .padding(horizontal = 9.dp, vertical = 7.dp),
                    ) { Text(n, color = if (active) DesignColors.Accent2 else DesignColors.Ink2, fontSize = 10.sp) }
                }
            }
        }
        EdOutlinedField(
            value = title,
            onValueChange = { title = it },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        )
        EdOutlinedField(
            value = subtitle,
            onValueChange = { subtitle = it },
            singleLine = true,
            placeholder = { Text("@handle / subtitle (optional)") },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        )

        Text("FONT", color = DesignColors.Ink2, fontSize = 9.sp, modifier = Modifier.padding(top = 10.dp))
        EdDropdown(
            selectedKey = font,
            items = FX_FONTS,
            onSelect = { font = it },
            labelOf = ::fontLabel,
            fontOf = ::fontFamilyFor,
            widthDp = 240,
        )
        Text("TEXT SIZE", color = DesignColors.Ink2, fontSize = 9.sp, modifier = Modifier.padding(top = 10.dp))
        Slider(
            value = size.toFloat(),
            onValueChange = { size = it.toDouble() },
            valueRange = 0.7f..1.9f,
        )

        Text(
            "TAP A COLOUR TO STYLE THE TEXT",
            color = DesignColors.Ink2,
            fontSize = 9.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        Row(modifier = Modifier.padding(top = 6.dp)) {
            CLIP_COLORS.forEach { (names, hex) ->
                val sel = color == hex
                Box(
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .size(26.dp)
                        .background(androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(hex)), CircleShape)
                        .border(
                            width = if (sel) 2.dp else 1.dp,
                            color = if (sel) DesignColors.AccentWarm else DesignColors.Line,
                            shape = CircleShape,
                        )
                        .clickable { color = hex },
                )
            }
        }

        Text("ANIMATION", color = DesignColors.Ink2, fontSize = 9.sp, modifier = Modifier.padding(top = 10.dp))
        EdDropdown(
            selectedKey = anim,
            items = Thirds.ANIMS.rows,
            onSelect = { anim = it },
            labelOf = { k -> Thirds.ANIMS.find(k)?.label ?: k },
            widthDp = 240,
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
            Text("Show for", color = DesignColors.Ink2, fontSize = 11.sp)
            // The field is given bounds of 0.5 to 120 seconds in 0.5 steps, and the value is
            // stored as a Double for the JSON.
            FieldNum(dur.toFloat(), 0.5f, 120f, { dur = it.toDouble() }, step = 0.5f, modifier = Modifier.padding(start = 6.dp))
            Text("s", color = DesignColors.Ink2, fontSize = 11.sp, modifier = Modifier.padding(start = 2.dp))
            // This shows the absolute playhead, while the stored start is relative to model.start.
            Text("starting at the playhead (from ${Time.fmt(playhead)})", color = DesignColors.Ink2, fontSize = 10.sp, modifier = Modifier.padding(start = 8.dp))
        }

        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                .background(androidx.compose.ui.graphics.Color(0x3320D4E6), RoundedCornerShape(8.dp))
                .border(1.dp, DesignColors.Accent2, RoundedCornerShape(8.dp))
                .clickable {
                    // A blank or whitespace-only title adds nothing. It shows a hint and moves
                    // focus to "chan" instead of building an empty lower third.
                    if (title.isBlank()) {
                        toaster.show("Type your channel name first")
                        onFocus("chan")
                        return@clickable
                    }
                    // Title and subtitle are trimmed once for building prims and again for the
                    // stored fields, so both hold the same text.
                    val prims = Thirds.build(template, title.trim(), subtitle.trim(), platform, font, color, size)
                    // An unknown template id still yields a name, using the generic label.
                    val tpl = Thirds.TEMPLATES.toMap()[template] ?: "Lower third"
                    val o = JSONObject().put("kind", "third").put("id", model.newId())
                        .put("name", "$tpl (${Thirds.PLATFORMS[platform]?.label})")
                        .put("template", template).put("platform", platform)
                        .put("title", title.trim()).put("sub", subtitle.trim())
                        .put("accent", Thirds.PLATFORMS[platform]?.color ?: "#ff0000")
                        .put("prims", prims).put("scale", 1)
                        .put("start", Math.round(max(0.0, playhead - model.start) * 10) / 10.0)
                        .put("dur", dur).put("anim", anim)
                        .put("topts", JSONObject().put("font", font).put("color", color).put("size", size))
                    // The box has to be measured after prims, scale and topts are on the object
                    // and before x is set, because x depends on its width.
                    val box = model.primsBox(o)
                    // This centres the layer across a 1080-wide frame, using box[2] as the drawn
                    // width. A 600-wide box gives (1080 - 600) / 2 = 240. The y value is always
                    // 1500, whatever the box height.
                    o.put("x", Math.round((1080 - box[2]) / 2.0))
                        .put("y", 1500)
                    // Order matters here. The layer is appended first, then selected by the id
                    // just written, and commit runs only once both are done.
                    model.layers().put(o)
                    model.sel = o.optString("id")
                    model.commit()
                    toaster.show("Lower third added at the playhead. Drag it to place it")
                }
                .semantics { role = Role.Button }
                .padding(horizontal = 14.dp, vertical = 9.dp),
        ) {
            Text(
                "+ Add lower third at playhead",
                color = DesignColors.Accent2,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
        Text(
            "Drawn real-size on the canvas & styled per platform — drag to place, resize with the square.",
            color = DesignColors.Ink2,
            fontSize = 10.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/*
 * Defines the editor's tool modes as one enum whose entries each carry a bar label, an icon and an
 * ordered list of sub-tabs. Each sub-tab is a Triple of a short key, a display title and an icon.
 * The mode's default names the key of the sub-tab to start on, and modes without sub-tabs keep
 * default as an empty string. The companion's TOOLS list fixes which modes count as tools and in
 * what order, leaving out OBJECT and NONE, the two entries with empty labels.
 */
package com.briravio.chipper.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.FilterFrames
import androidx.compose.material.icons.filled.FontDownload
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.LinearScale
import androidx.compose.material.icons.filled.Loop
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Style
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.ViewCarousel
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.ui.graphics.vector.ImageVector

// --- tool modes ---
enum class Mode(val label: String, val icon: ImageVector, val subs: List<Triple<String, String, ImageVector>>, val default: String = "") {
    /**
     * Default mine is the key of the first Triple; each default given in this enum equals one of
     * that same mode's own keys.
     */
    LAYOUT("Layout", Icons.Default.Dashboard,
        listOf(
            // Saved layouts first, then frames and presets, then the
            // background, then the bar look.
            Triple("mine", "My layouts", Icons.Default.Bookmarks),
            Triple("frames", "Frames", Icons.Default.FilterFrames),
            Triple("presets", "Presets", Icons.Default.GridView),
            Triple("bg", "Background", Icons.Default.Wallpaper),
            Triple("extra", "Bar & style", Icons.Default.LinearScale)
        ), "mine"),
    // No sub-tabs.
    EDIT("Edit", Icons.Default.ContentCut, emptyList()),
    /**
     * The default here is style, the second entry, so the starting sub-tab is not always the head
     * of the list.
     */
    CAPTIONS("Captions", Icons.Default.ClosedCaption,
        listOf(
            Triple("hooks", "Hooks", Icons.Default.Bolt),
            Triple("style", "Style", Icons.Default.Palette),
            Triple("fonts", "Fonts", Icons.Default.FontDownload),
            Triple("anim", "Animation", Icons.Default.Animation),
            Triple("more", "More", Icons.Default.MoreHoriz)
        ), "style"),
    /**
     * Shares fonts and anim with CAPTIONS, and add and anim with THIRDS, so a key identifies a
     * sub-tab only together with its mode.
     */
    TEXT("Text", Icons.Default.TextFields,
        listOf(
            Triple("add", "Add text", Icons.Default.Add),
            Triple("fonts", "Fonts", Icons.Default.FontDownload),
            Triple("anim", "Animation", Icons.Default.Animation),
            Triple("styles", "Styles", Icons.Default.Style)
        ), "add"),
    /**
     * Like EDIT, it passes no default, so default stays the empty string and matches no sub-tab
     * key.
     */
    IMAGE("Image", Icons.Default.Image, emptyList()),
    /**
     * Sub-tab snd reuses the mode's own MusicNote icon and is also the default.
     */
    FX("Audio & FX", Icons.Default.MusicNote,
        listOf(
            Triple("snd", "Sounds", Icons.Default.MusicNote),
            Triple("combo", "Playhead", Icons.Default.Whatshot),
            Triple("stk", "Stickers", Icons.Default.EmojiEmotions),
            Triple("vfx", "Visual FX", Icons.Default.AutoAwesome),
            Triple("loop", "Loop & rise", Icons.Default.Loop)
        ), "snd"),
    // Lower thirds: template, channel, font, animation, then add to the clip.
    THIRDS("Thirds", Icons.Default.Label,
        listOf(
            Triple("tpl", "Template", Icons.Default.ViewCarousel),
            Triple("chan", "Channel", Icons.Default.AccountCircle),
            Triple("font", "Font", Icons.Default.FontDownload),
            Triple("anim", "Animation", Icons.Default.Animation),
            Triple("add", "Add to clip", Icons.Default.AddCircle)
        ), "tpl"),
    // The selected canvas element.
    OBJECT("", Icons.Default.CropSquare,
        listOf(
            Triple("frame", "Frame", Icons.Default.CropSquare),
            Triple("ratio", "Ratio", Icons.Default.AspectRatio),
            Triple("adjust", "Adjust", Icons.Default.Tune),
            Triple("crop", "Crop", Icons.Default.Crop)
        ), "adjust"),
    // Explicit dismiss state.
    NONE("", Icons.Default.Close, emptyList());

    /**
     * TOOLS holds seven of the nine entries, in declaration order; a new entry counts as a tool
     * only if it is added to this list as well.
     */
    companion object {
        // The tools the bar shows; OBJECT and NONE are not among them.
        val TOOLS = listOf(LAYOUT, EDIT, CAPTIONS, TEXT, IMAGE, FX, THIRDS)
    }
}

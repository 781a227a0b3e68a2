/*
 * Describes config settings by kind: on/off, a choice among string pairs, a number bounded by min
 * and max with a step and unit, or free text.
 */
package com.briravio.chipper.ui

// One config setting: its key, display label and optional hint.
sealed class Setting(val key: String, val label: String, val hint: String = "") {
    class Bool(k: String, l: String, h: String = "") : Setting(k, l, h)
    class Choice(k: String, l: String, val opts: List<Pair<String, String>>, h: String = "") : Setting(k, l, h)
    class Num(k: String, l: String, val min: Float, val max: Float, val step: Float, val unit: String = "", h: String = "") : Setting(k, l, h)
    class Txt(k: String, l: String, h: String = "") : Setting(k, l, h)
}

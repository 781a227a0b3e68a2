package com.briravio.chipper.ui

// ── Shared
data class Act(val key: String, val title: String, val sub: String, val pct: Float?, val live: Boolean = false)

package com.briravio.chipper.ui

// ── Shared
// One row of running work in the activity bar.
data class Act(val key: String, val title: String, val sub: String, val pct: Float?, val live: Boolean = false)

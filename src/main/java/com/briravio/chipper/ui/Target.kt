package com.briravio.chipper.ui

/**
 * Equality compares all three fields, not just id.
 */
data class Target(val id: String, val label: String, val platform: String)

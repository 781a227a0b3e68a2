package com.briravio.chipper.ui

import com.briravio.chipper.net.objects
import org.json.JSONObject

/**
 * Equality compares all three fields, not just id.
 */
data class Target(val id: String, val label: String, val platform: String)

/**
 * The accounts the laptop has connected (the `accounts` object of /api/accounts), one target each:
 * YouTube channels, Instagram and TikTok accounts, Facebook pages.
 */
fun targetsOf(accounts: JSONObject): List<Target> {
    // Each platform's object is under its lower-case name.
    fun of(platform: String, list: String, label: (JSONObject) -> String) =
        accounts.optJSONObject(platform.lowercase())?.optJSONArray(list)?.objects().orEmpty().map { Target(it.optString("id"), label(it), platform) }
    return of("YouTube", "channels") { it.optString("title") } +
        of("Instagram", "accounts") { "@" + it.optString("username") } +
        of("Facebook", "pages") { it.optString("name") } +
        of("TikTok", "accounts") { "@" + it.optString("username").ifEmpty { it.optString("name") } }
}

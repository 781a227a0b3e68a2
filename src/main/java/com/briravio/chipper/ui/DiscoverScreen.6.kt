package com.briravio.chipper.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readCampaigns(state: MutableState<JSONObject>): JSONObject = state.value

internal fun readText(state: MutableState<String>): String = state.value

private fun readSelected(state: MutableState<JSONObject>): JSONObject? =
    state.value

private fun openLink(context: Context, url: String) {
    if (url.isNotEmpty()) {
        // If no app can open the link, the failure is ignored.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}

internal fun reloadCampaigns(scope: CoroutineScope, model: AppModel, state: MutableState<JSONObject>) = scope.launch {
    // A failed load or a non-object reply leaves the shown campaigns as they were.
    runCatching { model.load("/api/campaigns") as JSONObject }.onSuccess { storeCampaigns(state, it) }
}

// An empty url never matches a saved campaign.
private fun savedOf(campaigns: List<JSONObject>, url: String): JSONObject? =
    campaigns.firstOrNull { url.isNotEmpty() && it.optString("url") == url }

private fun saveCampaign(scope: CoroutineScope, model: AppModel, toaster: Toaster, state: MutableState<JSONObject>, c: JSONObject) = scope.launch {
    runCatching {
        val amount = c.optDouble("amount")
        // For kind "rate" an amount of 2.5 gives "$2.5/1K"; any other kind drops the fraction
        // before views() and appends " pool". A missing amount is NaN, which prints as "$NaN/1K"
        // or becomes 0 through toLong().
        val rate = if (c.optString("kind") == "rate") "$$amount/1K" else "$${views(amount.toLong())} pool"
        // The title is cut to its first 80 characters; url and brief are sent whole.
        model.api.post("/api/campaigns", JSONObject()
            .put("name", c.optString("title").take(80))
            .put("url", c.optString("url"))
            .put("brief", c.optString("brief"))
            .put("rate", rate)
        ) as JSONObject
    }.onSuccess { toaster.show("Saved"); reloadCampaigns(scope, model, state) }
        .onFailure { toaster.show(it.message ?: "Could not save") }
}

private fun unsaveCampaign(scope: CoroutineScope, model: AppModel, toaster: Toaster, state: MutableState<JSONObject>, c: JSONObject) = scope.launch {
    // Only success is reported; on failure the list stays unchanged.
    runCatching { model.api.post("/api/campaigns", JSONObject().put("delete", c.optString("id"))) as JSONObject }
        .onSuccess { toaster.show("Removed from saved"); reloadCampaigns(scope, model, state) }
}

private fun onCampaignsRefresh(scope: CoroutineScope, model: AppModel, campaigns: MutableState<JSONObject?>) {
    scope.launch { campaignsRefresh(model, campaigns) }
}

private fun onCampaignToggle(saved: JSONObject?, c: JSONObject, scope: CoroutineScope, model: AppModel, toaster: Toaster, campaigns: MutableState<JSONObject>) {
    // Unsaving uses the saved record, so the delete goes by its id rather than by the discovered
    // campaign's fields.
    if (saved != null) unsaveCampaign(scope, model, toaster, campaigns, saved) else saveCampaign(scope, model, toaster, campaigns, c)
}

private fun onCampaignUnsave(c: JSONObject, scope: CoroutineScope, model: AppModel, toaster: Toaster, campaigns: MutableState<JSONObject>) {
    unsaveCampaign(scope, model, toaster, campaigns, c)
}

private fun onCampaignSelect(c: JSONObject, selected: MutableState<JSONObject>) {
    storeSelected(selected, c)
}
internal fun readText95(state: MutableState<String>):String=state.value
internal fun readText98(state: MutableState<String>):String=state.value
internal fun readText101(state: MutableState<String>):String=state.value
internal fun readText104(state: MutableState<String>):String=state.value
internal fun readText107(state: MutableState<String>):String=state.value

package com.briravio.chipper.net

import org.json.JSONArray
import org.json.JSONObject

/** Convenience: collect a JSONArray's objects into a list. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

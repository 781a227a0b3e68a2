/*
 * Maps a grid index to a content type by applying the given function to that item.
 */
package com.briravio.chipper.ui

import org.json.JSONObject

class ClipsScreenContentType(
    private val contentType: (Any) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}

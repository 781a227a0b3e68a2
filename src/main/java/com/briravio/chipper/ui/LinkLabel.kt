/*
 * Draws a one-line link row from a JSON object: an open-in-new icon, a small gap, then its
 * shortened url.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class LinkLabel(
    private val v: JSONObject,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // A null content description leaves the icon without a spoken label.
        Icon(
            Icons.Default.OpenInNew,
            null,
            Modifier.size(16.dp)
        )

        Spacer(Modifier.width(6.dp))

        Text(
            v.optString("url")
                .removePrefix("https://")
                .removePrefix("www.")
                .take(40),
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

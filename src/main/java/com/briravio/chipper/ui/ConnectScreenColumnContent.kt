/*
 * Renders a connection form with two single-line fields and a Connect button. The fields read and
 * write MutableState values owned by the caller, so the typed text is kept outside this class. On
 * a click, both raw inputs go into Prefs, the base is updated only for a non-blank link, and then
 * checkConnection runs in a coroutine on the given scope.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConnectScreenColumnContent(
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val link: MutableState<String>,
    private val topic: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Laptop link", style = MaterialTheme.typography.titleSmall)
            Text(
                "Paste the link from the \"Chipper is online\" notification " +
                        "(or the file \"Chipper remote link.txt\" on the laptop). After you " +
                        "connect once, the app finds new links by itself.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Every keystroke is written to link untouched. Whitespace and trailing slashes are
            // cleaned only when Connect is pressed.
            OutlinedTextField(
                value = link.value,
                onValueChange = { link.value = it },
                label = { Text("Laptop link") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            // The topic is stored exactly as typed, even when blank, so clearing this field clears
            // the saved topic on the next connect.
            OutlinedTextField(
                value = topic.value,
                onValueChange = { topic.value = it },
                label = { Text("Listening channel (ntfy topic, optional)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The Prefs writes run on the click itself, before the coroutine is launched. Each
            // click starts a new, separate check.
            OutlinedButton(
                onClick = {
                    // Save manual inputs; a non-blank link also becomes the base.
                    prefs.manualBase = link.value
                    prefs.ntfyTopic = topic.value
                    if (link.value.isNotBlank()) {
                        prefs.base = link.value.trim().trimEnd('/')
                    }
                    scope.launch { checkConnection(model) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Connect") }
        }
    }
}

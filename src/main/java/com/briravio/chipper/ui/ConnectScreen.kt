package com.briravio.chipper.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.briravio.chipper.AppModel
import com.briravio.chipper.Link
import com.briravio.chipper.net.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Where the laptop is, the password sign-in and the laptop-link card. Shown outside HomeScreen,
 * so it cannot toast: errors stay on the screen.
 */
@Composable
fun ConnectScreen(model: AppModel, onHome: () -> Unit) {
    val prefs = model.api.prefs
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The fields start from what is stored; signIn writes the topic it is given back here.
    val link = remember { mutableStateOf(prefs.manualBase) }
    val topic = remember { mutableStateOf(prefs.ntfyTopic) }
    val pw = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val click = SignInClick(scope, pw, model, context, onHome, busy, prefs, topic, err)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Chipper", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(
            when (model.link) {
                Link.CHECKING -> "Looking for your laptop…"
                Link.ONLINE -> "Laptop online"
                Link.OFFLINE -> "Laptop offline"
            },
            color = if (model.link == Link.OFFLINE) bad else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (model.note.isNotEmpty()) Text(model.note, style = MaterialTheme.typography.bodySmall)
        // check() found the stored session still valid, so the password is not needed again.
        if (model.signedIn) Button(onClick = onHome, modifier = Modifier.fillMaxWidth()) { Text("Continue, still signed in") }
        OutlinedTextField(
            value = pw.value,
            onValueChange = { pw.value = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = { click() }, modifier = Modifier.fillMaxWidth()) { ConnectButtonContent(busy) }
        if (err.value.isNotEmpty()) Text(err.value, color = bad)
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            with(ConnectScreenColumnContent(prefs, scope, model, link, topic)) { Content() }
        }
    }
}

/** The sign-in button's click, as SignInClick hands it on. */
object ConnectScreenClick {
    fun onConnectClick(
        scope: CoroutineScope, pwState: MutableState<String>, model: AppModel, context: Context, onEnter: () -> Unit,
        busyState: MutableState<Boolean>, prefs: Prefs, topicState: MutableState<String>, errState: MutableState<String>,
    ): Any? {
        // The spinner shows and the old error goes until signIn answers.
        busyState.value = true
        errState.value = ""
        return scope.launch { signIn(model, context, onEnter, pwState, busyState, prefs, topicState, errState) }
    }
}

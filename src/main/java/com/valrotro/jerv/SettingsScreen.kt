/*
 * The Settings tab: who is signed in, a switch for speaking replies, and a button to test the voice.
 */
package com.valrotro.jerv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(
    email: String?,
    speakReplies: Boolean,
    onSpeakRepliesChange: (Boolean) -> Unit,
    onTestVoice: () -> Unit,
) {
    Column(modifier = Modifier.padding(vertical = 12.dp)) {
        Text("Signed in as ${email ?: "an unknown account"}")
        Row(modifier = Modifier.padding(vertical = 8.dp)) {
            Text("Speak replies", modifier = Modifier.weight(1f).padding(top = 12.dp))
            Switch(checked = speakReplies, onCheckedChange = onSpeakRepliesChange)
        }
        Button(onClick = onTestVoice) { Text("Test voice") }
    }
}

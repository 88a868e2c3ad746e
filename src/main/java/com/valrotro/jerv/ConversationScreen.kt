/*
 * The Chat and Voice tabs: the messages, the pending attachment with a control to remove it, the
 * draft field, and buttons to attach a file, to speak (voice mode only) and to send.
 */
package com.valrotro.jerv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ConversationScreen(
    messages: List<ChatMessage>,
    draft: String,
    onDraftChange: (String) -> Unit,
    attachment: PendingAttachment?,
    onRemoveAttachment: () -> Unit,
    onPickFile: () -> Unit,
    onRequestSpeech: () -> Unit,
    onSend: () -> Unit,
    busy: Boolean,
    voice: Boolean,
) {
    // Each new message scrolls the list to the end, where the reply will appear.
    val listState = rememberLazyListState()
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    Column {
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            items(messages, key = { it.id }) { message ->
                val who = if (message.role == "user") "You" else "JERV"
                Text("$who: ${message.text}", modifier = Modifier.padding(vertical = 6.dp))
            }
        }
        if (attachment != null) {
            Row {
                Text(attachment.name, modifier = Modifier.weight(1f).padding(top = 12.dp))
                TextButton(onClick = onRemoveAttachment) { Text("Remove") }
            }
        }
        OutlinedTextField(
            value = draft,
            onValueChange = onDraftChange,
            label = { Text("Message") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(modifier = Modifier.padding(vertical = 8.dp)) {
            TextButton(onClick = onPickFile) { Text("Attach") }
            if (voice) {
                TextButton(onClick = onRequestSpeech) { Text("Speak") }
            }
            Button(onClick = onSend, enabled = !busy) { Text("Send") }
        }
    }
}

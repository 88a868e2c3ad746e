/*
 * The Files tab: the chosen file's name and type, or that there is none, with buttons to choose a
 * file, remove it, and take it to the chat.
 */
package com.valrotro.jerv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FilesScreen(
    attachment: PendingAttachment?,
    onPick: () -> Unit,
    onRemove: () -> Unit,
    onUseInChat: () -> Unit,
) {
    Column(modifier = Modifier.padding(vertical = 12.dp)) {
        if (attachment == null) {
            Text("No file chosen.")
        } else {
            Text(attachment.name)
            Text(attachment.mediaType)
        }
        Row(modifier = Modifier.padding(vertical = 8.dp)) {
            Button(onClick = onPick) { Text("Choose file") }
            if (attachment != null) {
                TextButton(onClick = onRemove) { Text("Remove") }
                TextButton(onClick = onUseInChat) { Text("Use in chat") }
            }
        }
    }
}

/*
 * Renders the app's main content area from shared state: an error card whenever appError holds
 * text, then exactly one screen chosen by activeTab. The class only borrows state holders and
 * callbacks created elsewhere. invoke reads them during composition, so a write to any of them
 * recomposes this body. Screens receive plain values plus lambdas that write back into the same
 * states, so edits to the draft, attachment, speech setting and tab live here rather than inside
 * the screens.
 */
package com.valrotro.jerv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Scaffold body of the app: an optional error card followed by the screen of the active tab.
 */
class JervAppContent(
    private val messages: SnapshotStateList<ChatMessage>,
    private val pickFile: (AppTab) -> Unit,
    private val requestSpeech: () -> Unit,
    private val sendCurrentMessage: () -> Unit,
    private val speak: (String) -> Unit,
    private val appError: MutableState<String?>,
    private val activeTab: MutableState<AppTab>,
    private val draft: MutableState<String>,
    private val attachment: MutableState<PendingAttachment?>,
    private val busy: MutableState<Boolean>,
    private val session: MutableState<NativeSession?>,
    private val speakReplies: MutableState<Boolean>,
) {

    /**
     * Must be called from a composable scope with the scaffold's inner padding, which is applied
     * before the extra side margin.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The scaffold inset is applied first and the 12dp horizontal gutter second, so content
        // clears the system bars and still keeps side margins.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 12.dp),
        ) {
            // Only null hides the card. An empty string still shows an empty card.
            if (appError.value != null) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF3A202B)),
                ) {
                    // orEmpty only satisfies the nullable type, because the check above already
                    // ensured the value is non-null.
                    Text(
                        text = appError.value.orEmpty(),
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
            when (activeTab.value) {
                AppTab.CHAT -> {
                    // CHAT and VOICE share this screen, and the calls differ only in the tab
                    // passed to pickFile and the final Boolean (false here, true for VOICE).
                    ConversationScreen(
                        messages,
                        draft.value,
                        { draft.value = it },
                        attachment.value,
                        { attachment.value = null },
                        { pickFile(AppTab.CHAT) },
                        requestSpeech,
                        sendCurrentMessage,
                        busy.value,
                        false,
                    )
                }
                AppTab.VOICE -> {
                    ConversationScreen(
                        messages,
                        draft.value,
                        { draft.value = it },
                        attachment.value,
                        { attachment.value = null },
                        { pickFile(AppTab.VOICE) },
                        requestSpeech,
                        sendCurrentMessage,
                        busy.value,
                        true,
                    )
                }
                AppTab.FILES -> {
                    // The last callback switches to CHAT without clearing the attachment, so a
                    // file chosen here carries over into the conversation draft.
                    FilesScreen(
                        attachment.value,
                        { pickFile(AppTab.FILES) },
                        { attachment.value = null },
                        { activeTab.value = AppTab.CHAT },
                    )
                }
                AppTab.SETTINGS -> {
                    // The email is null when there is no session. The test callback speaks its
                    // fixed phrase whatever the speakReplies value is.
                    SettingsScreen(
                        session.value?.email,
                        speakReplies.value,
                        { speakReplies.value = it },
                        { speak("JERV online. Voice output is ready.") },
                    )
                }
            }
        }
    }
}

/*
 * Sends one chat turn and writes the reply, or an error text, into the placeholder message already
 * in the list. It creates a conversation id when none exists, and after a 401 it saves and
 * publishes a refreshed session before retrying. The busy flag is cleared on every outcome.
 */
package com.valrotro.jerv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun sendCurrentMessage(
    activeSession: NativeSession,
    historyForRequest: List<ChatMessage>,
    picked: PendingAttachment?,
    sessionStore: SecureSessionStore,
    messages: SnapshotStateList<ChatMessage>,
    placeholder: ChatMessage,
    speak: (String) -> Unit,
    sessionState: MutableState<NativeSession?>,
    conversationIdState: MutableState<String?>,
    activeTabState: MutableState<AppTab>,
    speakRepliesState: MutableState<Boolean>,
    busyState: MutableState<Boolean>
) {
    try {
        // The shared session state wins over the argument, so a session refreshed by an earlier
        // call is reused.
        val currentSession = sessionState.value ?: activeSession
        var currentConversationId = conversationIdState.value
        val answer = try {
            // Null and blank ids both create a conversation, and the stored id is reused by later
            // sends.
            if (currentConversationId.isNullOrBlank()) {
                currentConversationId = NativeApi.createConversation(currentSession)
                conversationIdState.value = currentConversationId
            }
            NativeApi.sendChat(
                messages = historyForRequest,
                attachment = picked,
                conversationId = currentConversationId,
                session = currentSession
            )
        } catch (error: NativeApiException) {
            // Expired access token: refresh once and retry with the new session, which also
            // creates the conversation when the expired token could not.
            if (error.statusCode != 401) throw error
            // A failed refresh or a second error falls through to the outer catch.
            val refreshedSession = NativeApi.refresh(currentSession.refreshToken)
            sessionStore.save(refreshedSession)
            sessionState.value = refreshedSession
            if (currentConversationId.isNullOrBlank()) {
                currentConversationId = NativeApi.createConversation(refreshedSession)
                conversationIdState.value = currentConversationId
            }
            NativeApi.sendChat(
                messages = historyForRequest,
                attachment = picked,
                conversationId = currentConversationId,
                session = refreshedSession
            )
        }
        // Looks up the placeholder by id rather than by position, and skips the update if it was
        // removed.
        val placeholderIndex = messages.indexOfFirst { it.id == placeholder.id }
        if (placeholderIndex >= 0) {
            messages[placeholderIndex] = placeholder.copy(text = answer)
        }
        if (activeTabState.value == AppTab.VOICE && speakRepliesState.value) {
            speak(answer)
        }
    } catch (error: Exception) {
        // A null exception message falls back to this fixed text.
        val message = error.message ?: "Could not reach JERV. Check your connection and retry."
        val placeholderIndex = messages.indexOfFirst { it.id == placeholder.id }
        if (placeholderIndex >= 0) {
            messages[placeholderIndex] = placeholder.copy(text = "Error: $message")
        }
    } finally {
        busyState.value = false
    }
}

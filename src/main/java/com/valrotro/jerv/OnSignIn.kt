/*
 * Signs in through NativeApi and saves the session to the secure store before publishing it. It
 * then resets the conversation and messages and switches to the chat tab.
 */
package com.valrotro.jerv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun onSignIn(
    email: String,
    password: String,
    sessionStore: SecureSessionStore,
    messages: SnapshotStateList<ChatMessage>,
    signInBusy: MutableState<Boolean>,
    authError: MutableState<String?>,
    session: MutableState<NativeSession?>,
    conversationId: MutableState<String?>,
    activeTab: MutableState<AppTab>,
    appError: MutableState<String?>,
) {
    // The busy flag is cleared in finally, so it resets whether sign-in succeeds or throws.
    signInBusy.value = true
    authError.value = null
    try {
        val signedIn = NativeApi.signIn(email, password)
        sessionStore.save(signedIn)
        session.value = signedIn
        // The conversation id and message list are emptied, so no earlier chat stays on screen.
        conversationId.value = null
        messages.clear()
        activeTab.value = AppTab.CHAT
        appError.value = null
    } catch (error: Exception) {
        authError.value = error.message ?: "Sign-in failed. Check your connection and credentials."
    } finally {
        signInBusy.value = false
    }
}

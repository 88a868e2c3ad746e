/*
 * Reads a picked document on the IO dispatcher and stores it as the pending attachment. It then
 * returns the user to the tab saved in pickerReturnTab and clears any app error.
 */
package com.valrotro.jerv

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickDocument(
    appContext: Context,
    uri: Uri,
    pendingAttachment: MutableState<PendingAttachment?>,
    pickerReturnTab: MutableState<AppTab>,
    activeTab: MutableState<AppTab>,
    appError: MutableState<String?>,
) {
    try {
        pendingAttachment.value = withContext(Dispatchers.IO) { pickAttachment(appContext, uri) }
        activeTab.value = pickerReturnTab.value
        appError.value = null
    } catch (error: Exception) {
        // On failure the attachment and tab stay unchanged, and a null exception message falls
        // back to fixed text.
        appError.value = error.message ?: "Could not open that file."
    }
}

/*
 * Reads a content Uri through the ContentResolver into a PendingAttachment: its display name, its
 * MIME type and the base64 of its bytes. An error opening the Uri propagates to the caller.
 */
package com.valrotro.jerv

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64

/**
 * Null when the resolver gives no stream. Without a display name the last path segment is used,
 * and without a type, application/octet-stream.
 */
fun readAttachment(context: Context, uri: Uri): PendingAttachment? {
    val resolver = context.contentResolver
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    return PendingAttachment(
        name = displayName ?: uri.lastPathSegment ?: "attachment",
        mediaType = resolver.getType(uri) ?: "application/octet-stream",
        base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP),
    )
}

/*
 * Reads a picked content Uri into an attachment awaiting sending.
 */
package com.valrotro.jerv

import android.content.Context
import android.net.Uri

/**
 * Returns null whenever readAttachment does.
 */
fun pickAttachment(context: Context, uri: Uri): PendingAttachment? {
    return readAttachment(context, uri)
}

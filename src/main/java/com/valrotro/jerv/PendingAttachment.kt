/*
 * A picked file waiting to be sent with the next message, its bytes already base64-encoded.
 */
package com.valrotro.jerv

data class PendingAttachment(
    val name: String,
    val mediaType: String,
    val base64Data: String,
)

/*
 * One message of the conversation; role is "user" or "assistant", as NativeApi sends it.
 */
package com.valrotro.jerv

data class ChatMessage(
    val id: String,
    val role: String,
    val text: String,
)

/*
 * Wraps the JERV native HTTP endpoints as suspend functions that run blocking HttpURLConnection
 * calls on Dispatchers.IO. Sign-in, refresh, sign-out and conversation creation go through
 * postJson, which sends a JSON body, reads at most 4,000 characters back and turns non-2xx
 * statuses into NativeApiException through readableError. sendChat builds the message history
 * itself and reads a streamed reply, accepting both SSE "data:" lines carrying JSON events and a
 * colon-prefixed line protocol, and joins the text chunks into one answer. Every request starts in
 * openConnection, which fixes the base URL (the jerv.baseUrl system property, else
 * https://jerv.example), timeouts, no-cache headers and the optional bearer token.
 */
package com.valrotro.jerv

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Small JSON client for the JERV native endpoints. */
internal object NativeApi {
    suspend fun signIn(email: String, password: String): NativeSession = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("action", "sign_in")
            .put("email", email.trim())
            .put("password", password)
        // All three auth actions share one endpoint and differ only by "action"; sessionFrom
        // throws a JSONException if access_token or refresh_token is missing from the reply.
        sessionFrom(postJson("/api/native/auth", body))
    }

    suspend fun refresh(refreshToken: String): NativeSession = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("action", "refresh")
            .put("refresh_token", refreshToken)
        sessionFrom(postJson("/api/native/auth", body))
    }

    suspend fun signOut(session: NativeSession): Unit = withContext(Dispatchers.IO) {
        // runCatching swallows every failure here, network or HTTP status, so signOut never
        // reports an error to its caller.
        runCatching {
            val body = JSONObject()
                .put("action", "sign_out")
                .put("access_token", session.accessToken)
                .put("refresh_token", session.refreshToken)
            postJson("/api/native/auth", body)
        }
    }

    suspend fun createConversation(session: NativeSession): String =
        withContext(Dispatchers.IO) {
            // The request body is an empty JSON object; getString throws if the reply has no "id"
            // field.
            postJson("/api/native/conversations", JSONObject(), session.accessToken)
                .getString("id")
        }

    suspend fun sendChat(
        messages: List<ChatMessage>,
        attachment: PendingAttachment?,
        conversationId: String?,
        session: NativeSession,
    ): String = withContext(Dispatchers.IO) {
        // An empty list fails with IllegalArgumentException carrying this message, before any
        // connection is opened.
        require(messages.isNotEmpty()) { "Write a message first." }

        val messageArray = JSONArray()
        // Only the newest 30 messages are sent: with 45 messages, items 16 to 45 go out under
        // indexes 0 to 29.
        messages.takeLast(30).forEachIndexed { index, message ->
            val parts = JSONArray()
            parts.put(JSONObject().put("type", "text").put("text", message.text))
            // The attachment is added only to the last message sent (index 29 when there are 30 or
            // more), as a data URL embedding the base64 payload.
            if (index == messages.takeLast(30).lastIndex && attachment != null) {
                parts.put(
                    JSONObject()
                        .put("type", "file")
                        .put("mediaType", attachment.mediaType)
                        .put("filename", attachment.name)
                        .put("url", "data:${attachment.mediaType};base64,${attachment.base64Data}"),
                )
            }
            messageArray.put(
                JSONObject()
                    .put("id", message.id)
                    .put("role", message.role)
                    .put("parts", parts),
            )
        }

        val body = JSONObject()
            .put("messages", messageArray)
            .put("mode", "normal")
            .put("responseStyle", "balanced")
            .apply {
                // A null or blank conversationId leaves the key out of the body entirely.
                if (!conversationId.isNullOrBlank()) put("conversationId", conversationId)
            }
        val connection = openConnection("/api/chat", session.accessToken)
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "text/event-stream, application/json")
            connection.doOutput = true
            // The body is written fully before responseCode is read, because reading the status is
            // what completes the request.
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use {
                it.write(body.toString())
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                val error = connection.errorStream ?: connection.inputStream
                throw NativeApiException(code, readableError(readFully(error), code))
            }

            val output = StringBuilder()
            var streamError: String? = null
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    val trimmed = line.trim()
                    // Blank lines, SSE "event:" names and ":" comment lines carry no content and
                    // are skipped.
                    if (trimmed.isEmpty() || trimmed.startsWith("event:") || trimmed.startsWith(":")) {
                        continue
                    }
                    // Lines without a "data:" prefix are parsed the same way, so a bare
                    // line-protocol stream also works.
                    val data = if (trimmed.startsWith("data:")) trimmed.substringAfter("data:").trim() else trimmed
                    val rawJson = when {
                        // "[DONE]" is skipped like a keep-alive; reading still stops only when
                        // readLine returns null.
                        data == "[DONE]" -> continue
                        data.startsWith("{") -> data
                        else -> {
                            // Line protocol. Text chunks are JSON-encoded strings.
                            val colon = data.indexOf(':')
                            // Example: 0:"Hel" appends Hel, 3:"quota" records quota as the error,
                            // and other codes, or lines whose colon is missing or first, are
                            // ignored.
                            if (colon > 0) {
                                val prefix = data.substring(0, colon)
                                val payload = data.substring(colon + 1)
                                when (prefix) {
                                    "0" -> decodeJsonString(payload)?.let(output::append)
                                    "3" -> streamError = decodeJsonString(payload) ?: "JERV could not complete the response."
                                }
                            }
                            continue
                        }
                    }
                    // A line that looks like JSON but does not parse is dropped instead of failing
                    // the whole reply.
                    val json = runCatching { JSONObject(rawJson) }.getOrNull() ?: continue
                    when (json.optString("type")) {
                        "text" -> output.append(json.optString("text"))
                        "text-delta" -> output.append(json.optString("delta"))
                        "error" -> streamError = json.optString("error", "JERV could not complete the response.")
                    }
                }
            }
            // An error event wins over any text already collected, and is thrown with the HTTP
            // status, which is 2xx at this point.
            if (streamError != null) throw NativeApiException(code, streamError)
            val answer = output.toString().trim()
            // Whitespace-only output counts as empty because of the trim above.
            if (answer.isEmpty()) {
                throw NativeApiException(code, "JERV returned an empty response. Please try again.")
            }
            answer
        } finally {
            connection.disconnect()
        }
    }

    /**
     * isNull is true for a missing key as well as JSON null, so expiresAt is null in both cases;
     * optString renders a JSON null email as "null", hence that check.
     */
    private fun sessionFrom(json: JSONObject): NativeSession = NativeSession(
        accessToken = json.getString("access_token"),
        refreshToken = json.getString("refresh_token"),
        expiresAt = if (json.isNull("expires_at")) null else json.optLong("expires_at"),
        email = json.optJSONObject("user")?.optString("email")?.takeIf { it.isNotBlank() && it != "null" },
    )

    private fun postJson(path: String, payload: JSONObject, bearer: String? = null): JSONObject {
        val connection = openConnection(path, bearer)
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.doOutput = true
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use {
                it.write(payload.toString())
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = readFully(stream)
            if (code !in 200..299) {
                throw NativeApiException(code, readableError(text, code))
            }
            // A 2xx body that is not a JSON object, including one cut off at 4,000 characters,
            // becomes an invalid-response error.
            return runCatching { JSONObject(text) }.getOrElse {
                throw NativeApiException(code, "JERV returned an invalid response.")
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun openConnection(path: String, bearer: String? = null): HttpURLConnection =
        (URL(System.getProperty("jerv.baseUrl", "https://jerv.example") + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            // The two-minute read timeout applies between reads, so a slow streamed chat reply
            // only fails if the stream stalls that long.
            readTimeout = 120_000
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("Pragma", "no-cache")
            if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
        }

    /**
     * Returns a value only when the input is a JSON string literal, with escapes decoded, so
     * "a\nb" yields a real newline; numbers, objects or broken text give null.
     */
    private fun decodeJsonString(value: String): String? =
        runCatching { JSONTokener(value).nextValue() as? String }.getOrNull()

    /**
     * A null stream yields an empty string, and longer bodies are cut to their first 4,000
     * characters.
     */
    private fun readFully(stream: InputStream?): String =
        stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(4_000) }.orEmpty()

    private fun readableError(body: String, status: Int): String {
        // The "error" field of a JSON body is preferred; a non-JSON body or a blank field falls
        // back to the raw body text.
        val apiMessage = runCatching { JSONObject(body).optString("error") }
            .getOrDefault("")
            .ifBlank { body }
            .trim()
        // Only the fallback branch truncates to 300 characters; for example status 500 with an
        // empty body gives "JERV request failed (HTTP 500).", while 401 with an empty body gives
        // the session-expired text.
        return when (status) {
            401 -> apiMessage.ifBlank { "Your session expired. Please sign in again." }
            403 -> apiMessage.ifBlank { "Your JERV plan or account does not allow this action." }
            429 -> apiMessage.ifBlank { "You've reached a usage limit. Try again later." }
            else -> apiMessage.ifBlank { "JERV request failed (HTTP $status)." }.take(300)
        }
    }
}

/*
 * Keeps the signed-in session across launches in app-private SharedPreferences: save after sign-in
 * and refresh, load at start, clear on sign-out.
 */
package com.valrotro.jerv

import android.content.Context

class SecureSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("jerv_session", Context.MODE_PRIVATE)

    fun save(session: NativeSession) {
        val editor = preferences.edit()
            .clear()
            .putString("access_token", session.accessToken)
            .putString("refresh_token", session.refreshToken)
            .putString("email", session.email)
        session.expiresAt?.let { editor.putLong("expires_at", it) }
        editor.apply()
    }

    /** Null when no session was saved, or when it was cleared. */
    fun load(): NativeSession? {
        val accessToken = preferences.getString("access_token", null) ?: return null
        val refreshToken = preferences.getString("refresh_token", null) ?: return null
        return NativeSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAt = if (preferences.contains("expires_at")) preferences.getLong("expires_at", 0) else null,
            email = preferences.getString("email", null),
        )
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}

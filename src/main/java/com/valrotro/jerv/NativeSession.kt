/*
 * The tokens of a signed-in user; expiresAt and email are null when the server leaves them out.
 */
package com.valrotro.jerv

data class NativeSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long?,
    val email: String?,
)

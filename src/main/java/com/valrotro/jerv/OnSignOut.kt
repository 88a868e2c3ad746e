/*
 * Hands the old session to NativeApi.signOut; this function changes no local state.
 */
package com.valrotro.jerv

internal suspend fun onSignOut(old: NativeSession) {
    NativeApi.signOut(old)
}

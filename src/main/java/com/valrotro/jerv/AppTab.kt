/*
 * The tabs of the signed-in app, in the order the bottom bar shows them.
 */
package com.valrotro.jerv

enum class AppTab {
    CHAT,
    VOICE,
    FILES,
    SETTINGS,
}

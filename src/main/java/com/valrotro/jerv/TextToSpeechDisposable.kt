/*
 * When the Compose effect is disposed, stops current speech and then shuts down the engine.
 */
package com.valrotro.jerv

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

class TextToSpeechDisposable(private val textToSpeech: TextToSpeech) : DisposableEffectResult {
    override fun dispose() {
        textToSpeech.stop()
        textToSpeech.shutdown()
    }
}

/*
 * Holds the voice listening state plus start and stop callbacks, which do nothing by default.
 */
package io.github.zenvevio.cloudstream.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import io.github.zenvevio.cloudstream.App

/**
 * Voice input state: [listening] tells whether speech input is active and
 * [toggle] calls [stop] or [start] accordingly.
 */
class VoiceInput {
    var listening by mutableStateOf(false)
        internal set
    /** Start/stop actions, no-ops until wired. */
    internal var start: () -> Unit = {}
    internal var stop: () -> Unit = {}
    /**
     * Chooses between the callbacks by listening, which toggle never sets itself.
     */
    fun toggle() = if (listening) stop() else start()
}

/*
 * Turns a spoken phrase into text for a callback, for use from a composable. rememberVoiceInput
 * builds a VoiceInput holder and gives it start and stop actions. Start tries the system speech
 * dialog. If launching the dialog throws, it checks the microphone permission and runs listenHere,
 * either directly or after the permission request. listenHere creates a SpeechRecognizer and keeps
 * it in shared state, so that stop and disposal reach the same instance. It sets the listening
 * flag for the session and passes the first non-blank result to the latest callback.
 */
/**
 * Voice input for a text field: tries the system speech dialog first and
 * falls back to an in-app [SpeechRecognizer] when the dialog can't be opened.
 */
@Composable
fun rememberVoiceInput(prompt: String, onText: (String) -> Unit): VoiceInput {
    val context = LocalContext.current
    // Keeping the newest onText here lets launchers and a listener registered earlier still call
    // the current callback.
    val deliver = rememberUpdatedState(onText)
    val voice = remember { VoiceInput() }

    // One shared slot, so listenHere, the stop action and disposal all act on the same recognizer.
    val recognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }

    // Releases the in-app recognizer when leaving the composition.
    DisposableEffect(Unit) {
        onDispose {
            recognizer.value?.destroy()
            recognizer.value = null
        }
    }

    // A cancelled dialog, an empty result list or blank text returns without calling onText.
    val dialogLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val text = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: return@rememberLauncherForActivityResult
        deliver.value(text)
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) context.listenHere(recognizer, voice, deliver, prompt)
        else App.toast("Allow the microphone to use voice")
    }

    // These run on every recomposition, so the actions always capture the current launchers,
    // context and prompt.
    voice.start = {
        // The system dialog first; if it can't be opened, the in-app
        // listener, asking for the mic permission when it isn't granted yet.
        val opened = runCatching {
            // A launch throws when no activity handles the intent; runCatching turns that into
            // opened = false.
            dialogLauncher.launch(recognizerIntent(prompt))
        }.isSuccess
        if (!opened) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) context.listenHere(recognizer, voice, deliver, prompt)
            else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // The flag is cleared here at once, without waiting for a result or error callback.
    voice.stop = { recognizer.value?.stopListening(); voice.listening = false }

    return voice
}

/** Free-form speech recognition intent showing the given prompt. */
private fun recognizerIntent(prompt: String): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    .putExtra(
        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
    )
    .putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)

private fun android.content.Context.listenHere(
    recognizer: androidx.compose.runtime.MutableState<SpeechRecognizer?>,
    voice: VoiceInput,
    deliver: androidx.compose.runtime.State<(String) -> Unit>,
    prompt: String,
) {
    // The default recognition service comes first. The on-device recognizer is only tried on API
    // 33+, where that call exists. With neither available, service is null.
    val service = when {
        SpeechRecognizer.isRecognitionAvailable(this) ->
            SpeechRecognizer.createSpeechRecognizer(this)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && SpeechRecognizer.isOnDeviceRecognitionAvailable(this) ->
            SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
        else -> null
    }
    if (service == null) {
        App.toast("This device has no speech recognition (install or turn on Google's voice typing): type it instead")
        return
    }
    // The previous recognizer is destroyed before it is replaced, so at most one instance stays
    // alive.
    recognizer.value?.destroy()
    recognizer.value = service

    service.setRecognitionListener(object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            voice.listening = false
            // Like the dialog path, only the first candidate is used, and a blank or missing
            // result gets a retry hint instead.
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: return App.toast("Didn't catch that: try again")
            deliver.value(text)
        }

        // Every error ends the session, so the flag drops before the message is chosen.
        override fun onError(error: Int) {
            voice.listening = false
            // Known codes get a hint; the rest show the raw code.
            App.toast(
                when (error) {
                    SpeechRecognizer.ERROR_NETWORK,
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                    -> "Voice needs the internet on this device"
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Allow the microphone to use voice"
                    SpeechRecognizer.ERROR_NO_MATCH,
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                    -> "Didn't catch that: try again"
                    else -> "Voice didn't work (error $error): type it instead"
                },
            )
        }

        // The remaining callbacks are ignored, and the flag changes only on results, errors or a
        // failed start.
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    })

    voice.listening = true
    App.toast("Listening…")
    // If startListening throws, the flag set just above is reset.
    val dockedAt = runCatching { service.startListening(recognizerIntent(prompt)) }.isSuccess
    if (!dockedAt) {
        voice.listening = false
        App.toast("Voice didn't start: type it instead")
    }
}

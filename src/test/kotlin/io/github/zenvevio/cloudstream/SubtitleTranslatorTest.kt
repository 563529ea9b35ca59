/*
 * Checks that SubtitleTranslator.translateTexts, with a local TranslateServer running, returns one
 * French text per input cue, in the same order.
 */
package io.github.zenvevio.cloudstream

import io.github.zenvevio.standin.TranslateServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleTranslatorTest {
    @Test
    fun cuesGoInBatchesAndKeepTheirLines() = runBlocking {
        val server = TranslateServer().apply { start() }
        try {
            // The long cue overflows the first batch, so it goes in a second one.
            val long = List(800) { "night" }.joinToString(" ")
            val out = SubtitleTranslator.translateTexts(listOf("Hello world", "Good\nnight", long), "fr")
            // The second cue keeps its line break, and the 800-word cue comes back word for word,
            // so splitting the cues into batches loses no text.
            assertEquals(listOf("Bonjour monde", "Bonne\nnuit", List(800) { "nuit" }.joinToString(" ")), out)
        } finally { server.stop() }
    }
}

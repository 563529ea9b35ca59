package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.MainAPI
import io.github.zenvevio.cloudstream.ProviderTest
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/** "Test all extensions": runs [ProviderTest]'s steps for one extension and sums them up. */
object ProviderTests {
    /** What the screen shows while a test runs: the step just finished. */
    class Progress(val label: String)

    /** [ok] when no step failed; [detail] is the first failure, else the last step. */
    class Outcome(val ok: Boolean, val detail: String)

    suspend fun run(api: MainAPI, onStep: (Progress) -> Unit): Outcome {
        val last = Ref.ObjectRef<String>().apply { element = "" }
        val failed = Ref.ObjectRef<String?>()
        val collector = StepCollector(last, failed)
        try {
            ProviderTest.run(api).collect { step ->
                collector.emit(step)
                onStep(Progress(last.element))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            if (failed.element == null) failed.element = t.message ?: t.toString()
        }
        return Outcome(failed.element == null && last.element.isNotEmpty(), failed.element ?: last.element)
    }
}

/** A dark rounded panel around [content]. */
@Composable
fun DarkCard(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().background(Palette.surface, RoundedCornerShape(12.dp)).padding(12.dp)) { content() }
}

/*
 * Shows a timed splash: three progress values run from 0 to 1 and drive the waves, a glowing logo
 * and a wordmark with a credit line. One effect runs the staged animation and then calls the
 * callback, while a second effect calls it at five seconds regardless. Clicks and key events also
 * call it, and these paths run independently, so the callback can be reached more than once.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * The intro card: the logo and wordmark fade in on black over the flowing water, then [onDone]
 * is called — at the latest after five seconds. Any key press or click skips straight in.
 */
@Composable
fun IntroScreen(onDone: () -> Unit) {
    // Read once per composition, then shared by the waves and the logo glow so both use the same
    // colour.
    val accent = Palette.accent
    // Each Animatable holds a progress value from 0 to 1, and drawing code reads it every frame.
    val waves = remember { Animatable(0f) }
    val logo = remember { Animatable(0f) }
    val words = remember { Animatable(0f) }
    // Lets effects that started on the first composition call the newest onDone without restarting
    // their timers.
    val done by rememberUpdatedState(onDone)

    // Keyed on Unit, so this runs once per entry into composition and starts counting at once,
    // with no frame wait.
    LaunchedEffect(Unit) {
        // Failsafe: never strand the user behind the splash.
        delay(5_000)
        done()
    }
    // Also keyed on Unit, so recompositions never restart the sequence.
    LaunchedEffect(Unit) {
        // Wait a few frames before animating.
        repeat(3) { withFrameNanos { } }
        // The three async jobs run in parallel. The waves run from 0 to 900 ms, the logo from 250
        // to 1050 ms and the words from 900 to 1600 ms. The await ends at about 1600 ms.
        coroutineScope {
            listOf(
                async { waves.animateTo(1f, tween(900)) },
                async { delay(250); logo.animateTo(1f, tween(800, easing = FastOutSlowInEasing)) },
                async { delay(900); words.animateTo(1f, tween(700)) },
            ).awaitAll()
        }
        // Holds the finished card briefly, so the callback comes about 2.5 s after the three
        // frames, before the 5 s failsafe.
        delay(900)
        done()
    }

    // Paired with a null indication so a click skips the intro without showing a ripple.
    val skip = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = skip, indication = null) { done() }
            .onKeyEvent { done(); true },
        contentAlignment = Alignment.Center,
    ) {
        Waves(Modifier.fillMaxSize(), accent, waves.value)

        Column(verticalArrangement = Arrangement.spacedBy(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(150.dp)
                    .graphicsLayer {
                        // The graphicsLayer comes before drawBehind, so the glow fades, scales and
                        // moves along with the logo.
                        alpha = logo.value
                        // Grows from 82% to full size, for example 0.91 when the progress value is
                        // 0.5.
                        val scale = logo.value * 0.18f + 0.82f
                        scaleX = scale
                        scaleY = scale
                        // Starts 40 px below its place and rises to 0 as the progress value
                        // reaches 1.
                        translationY = (1 - logo.value) * 40f
                    }
                    .drawBehind {
                        // The radius is 0.85 of the smaller side, about 127 dp for the 150 dp box.
                        // So the glow reaches past the box edges, which are not clipped.
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(accent.copy(alpha = 0.45f), Color.Transparent),
                                center = center,
                                radius = size.minDimension * 0.85f,
                            ),
                            radius = size.minDimension * 0.85f,
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                Logo(150.dp)
            }

            Column(
                modifier = Modifier.graphicsLayer { alpha = words.value; translationY = (1 - words.value) * 16f },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val word = Brand.word
                // When Brand.word is null, the text fallback below is shown instead of the tinted
                // image.
                if (word != null) {
                    Image(
                        bitmap = word,
                        contentDescription = "stream goat",
                        modifier = Modifier.width(230.dp),
                        colorFilter = ColorFilter.tint(Color.White),
                    )
                } else {
                    Text("stream goat", color = Color.White, fontSize = 38.sp, fontWeight = FontWeight.Bold)
                }
                // Drawn at 75% white so it reads below the brand mark.
                Text(
                    "Created by Jordan Reyes",
                    color = Color.White.copy(alpha = 0.75f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
    }
}

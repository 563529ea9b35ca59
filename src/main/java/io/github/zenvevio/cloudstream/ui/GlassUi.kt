/*
 * Builds Compose modifiers that draw translucent glass surfaces when Palette.isGlass is set, and
 * plain opaque fills otherwise. Panels and bars clip to their shape and then take one of three
 * backgrounds: a hazeEffect blur of the shared haze source, a tinted fill, or a solid fill. They
 * finish with a white rim border and a top-down sheen. On API 33 and later, an optional AGSL lens
 * pass bends the finished layer along its rounded edge. Dialog windows get platform blur-behind
 * and dimming, and artworkFade either tints the edges with the background colour or masks them
 * out.
 */
package io.github.zenvevio.cloudstream.ui

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.minDimension
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect

// AGSL shader that refracts the content along a rounded-rect bevel and adds a rim highlight.
private const val LENS = """
uniform shader content;
uniform float2 size;
uniform float radius;
uniform float bevel;
uniform float refraction;
float sdBox(float2 p, float2 b, float r) { float2 q = abs(p) - b + r; return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r; }
half4 main(float2 xy) {
    float2 c = size * 0.5;
    float2 p = xy - c;
    float d = sdBox(p, c, radius);
    float inside = -d;
    float e = 1.0;
    float2 n = normalize(float2(sdBox(p + float2(e, 0), c, radius) - sdBox(p - float2(e, 0), c, radius),
                                sdBox(p + float2(0, e), c, radius) - sdBox(p - float2(0, e), c, radius)) + 1e-4);
    float t = clamp(1.0 - inside / bevel, 0.0, 1.0);
    float2 off = -n * refraction * t * t;
    half4 col = content.eval(xy + off);
    col.r = content.eval(xy + off * 1.10).r;
    col.b = content.eval(xy + off * 0.90).b;
    half l = dot(col.rgb, half3(0.299, 0.587, 0.114));
    col.rgb = mix(half3(l), col.rgb, 1.22);
    float2 L = normalize(float2(-0.5, -0.866));
    float lobe = pow(abs(dot(n, L)), 4.5);
    float rim = (1.0 - smoothstep(0.0, 2.2, inside)) * lobe;
    float glow = (1.0 - smoothstep(0.0, 7.0, inside)) * max(dot(n, L), 0.0);
    col.rgb += (rim * 0.65 + glow * 0.10) * col.a;
    return col;
}
"""

/**
 * The shader is compiled once and kept by remember. If compiling it throws, runCatching gives null
 * and the modifier is returned unchanged, so the panel draws without refraction.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
private fun Modifier.lens(radiusDp: Float): Modifier = composed {
    val shader = remember { runCatching { RuntimeShader(LENS) }.getOrNull() }
        ?: return@composed this
    graphicsLayer {
        shader.setFloatUniform("size", size.width, size.height)
        // Uniforms are set inside graphicsLayer, where the layer size is known. For example, 22dp
        // at density 3 is 66px, but a 100px-tall panel clamps the radius to 50px so the rounded
        // box fits its half-size.
        shader.setFloatUniform("radius", minOf(radiusDp * density, size.minDimension / 2))
        // The bevel is 14dp, capped at a third of the smaller side. The shader shifts pixels by up
        // to 9dp at the outer edge, and the shift falls off quadratically to zero at the bevel
        // depth.
        shader.setFloatUniform("bevel", minOf(14f * density, size.minDimension / 3))
        shader.setFloatUniform("refraction", 9f * density)
        // The effect is rebuilt on each layer update and binds the layer's own rendering to the
        // shader's content uniform.
        val effect = RenderEffect.createRuntimeShaderEffect(shader, "content")
        renderEffect = effect.asComposeRenderEffect()
    }
}

/**
 * The border fades from 30% to 6% white, top to bottom.
 */
private fun Modifier.glassRim(shape: Shape): Modifier = this
    .border(
        1.dp,
        Brush.verticalGradient(listOf(Color.White.copy(0.3f), Color.White.copy(0.06f))),
        shape,
    )
    .drawWithContent {
        drawRect(
            Brush.verticalGradient(
                0f to Color.White.copy(0.10f),
                0.35f to Color.White.copy(0.02f),
                1f to Color.Transparent,
            ),
        )
        // The sheen rectangle is drawn first, so children paint over the highlight rather than
        // under it.
        drawContent()
    }

fun Modifier.glassPanel(
    shape: Shape,
    blur: Boolean = true,
    elevation: Int = 18,
    cornerDp: Float = 22f,
    lens: Boolean = false,
): Modifier = composed {
    // In non-glass mode the shape is filled with Palette.panel, and blur, elevation and lens are
    // all ignored.
    if (!Palette.isGlass) return@composed background(Palette.panel, shape)
    val haze = Glass.LocalHaze.current
    val base = this
        .shadow(elevation.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
        .clip(shape)
        .let {
            when {
                // A real blur needs three things together: blur requested, a haze state provided
                // through Glass.LocalHaze, and Glass.canBlur.
                blur && haze != null && Glass.canBlur -> it.hazeEffect(
                    state = haze,
                    style = HazeStyle(
                        backgroundColor = Palette.background,
                        tint = HazeTint(Glass.tint),
                        blurRadius = 20.dp,
                        noiseFactor = 0.06f,
                    ),
                )
                // When blur is requested but cannot be done, a 92% alpha tint stands in for it.
                blur -> it.background(Glass.tint.copy(alpha = 0.92f))
                else -> it.background(Glass.solid)
            }
        }
        .glassRim(shape)
    // The lens uses the same conditions as the haze branch plus API 33, which matches lens's
    // RequiresApi, so refraction only appears over a real blurred backdrop.
    if (lens && blur && haze != null && Glass.canBlur && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
        base.lens(cornerDp)
    else base
}

@Composable
fun DialogGlass() {
    if (!Palette.isGlass) return
    // This has an effect only when the composable sits directly in a dialog whose root view's
    // parent provides the window. Anywhere else it returns without doing anything.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window ?: return
    // SideEffect runs again after every successful recomposition. Re-adding the flag and setting
    // the same values each time leaves the window unchanged.
    SideEffect {
        if (Glass.canBlur) {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            // blurBehindRadius is set in pixels on a copy of the attributes. That copy is then
            // assigned back so the window applies it.
            window.attributes = window.attributes.apply { blurBehindRadius = 48 }
        }
        // Dimming is applied even when blur is unavailable.
        window.setDimAmount(0.35f)
    }
}

fun Modifier.barGlass(shape: Shape, elevation: Int = 14): Modifier = composed {
    if (!Palette.isGlass) {
        val base = this.shadow(elevation.dp, shape)
        // In non-glass mode the bar gets an opaque Palette.bar fill and a faint 12% white outline.
        base.background(Palette.bar, shape).border(1.dp, Color.White.copy(0.12f), shape)
    } else {
        val haze = Glass.LocalHaze.current
        // The tint is a fixed dark colour moved 22% of the way toward Palette.accent.
        val tint = lerp(Color(0xFF120E24), Palette.accent, 0.22f)
        this
            .shadow(elevation.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(shape)
            .let {
                if (haze != null && Glass.canBlur) it.hazeEffect(
                    state = haze,
                    style = HazeStyle(
                        backgroundColor = Palette.background,
                        tint = HazeTint(tint.copy(alpha = 0.42f)),
                        blurRadius = 24.dp,
                        noiseFactor = 0.05f,
                    ),
                ) else it.background(tint.copy(alpha = 0.88f))
            }
            .border(
                1.dp,
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(0.50f),
                        Color.White.copy(0.10f),
                        Color.White.copy(0.22f),
                    ),
                ),
                shape,
            )
            .drawWithContent {
                // Between 48% and 52% of the height the sheen drops sharply from 6% white to
                // transparent, which splits the bar into a lit top half and a plain bottom half.
                drawRect(
                    Brush.verticalGradient(
                        0f to Color.White.copy(0.22f),
                        0.48f to Color.White.copy(0.06f),
                        0.52f to Color.Transparent,
                        1f to Color.White.copy(0.04f),
                    ),
                )
                drawContent()
            }
    }
}

/**
 * Each pair holds a gradient stop position and a strength from 0 to 1.
 */
fun Modifier.artworkFade(
    h: List<Pair<Float, Float>>,
    v: List<Pair<Float, Float>>,
): Modifier = composed {
    val glass = Palette.isGlass
    val bg = Palette.background
    // In glass mode, the pair (0.8, 1) becomes black at alpha 0, and DstIn then erases the content
    // fully at 80% along the axis. In non-glass mode, the same pair paints opaque background
    // colour there instead.
    fun stops(axis: List<Pair<Float, Float>>) = axis
        .map { (s, c) -> s to (if (glass) Color.Black.copy(alpha = 1f - c) else bg.copy(alpha = c)) }.toTypedArray()

    val blend = if (glass) BlendMode.DstIn else BlendMode.SrcOver
    // Offscreen compositing makes DstIn erase only this layer's pixels, not whatever was already
    // drawn beneath it.
    val layer = if (glass) Modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen } else Modifier
    this.then(layer).drawWithContent {
        drawContent()
        // When a list is empty, nothing is drawn for that axis.
        if (h.isNotEmpty())
            drawRect(
                brush = Brush.horizontalGradient(colorStops = stops(h)),
                blendMode = blend,
            )
        if (v.isNotEmpty())
            drawRect(
                brush = Brush.verticalGradient(colorStops = stops(v)),
                blendMode = blend,
            )
    }
}

fun Modifier.pageBackground() = composed {
    // In glass mode no background is drawn, so whatever is behind the page shows through.
    if (Palette.isGlass) this else background(Palette.background)
}

/**
 * Alpha is applied to the whole layer, so the children fade together as one image.
 */
fun Modifier.graphicsLayerAlpha(a: Float) = graphicsLayer { alpha = a }

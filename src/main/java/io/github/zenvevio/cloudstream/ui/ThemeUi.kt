/*
 * Builds the Settings section that edits the app's look: theme cards, background mode and tint,
 * the accent and second colour (through preset swatches or an HSV picker), artwork colours, saving
 * a theme, and effects. Every control reads its current value from ThemeState and writes back
 * through that object's change, apply and save calls. The composables themselves hold only passing
 * UI flags, such as which picker is open. ColourPicker keeps hue, saturation and brightness as its
 * own state and hands a lowercase #rrggbb string to its caller on every change. The grain modifier
 * lays a repeated texture over any content when grain is on and Memory.saver is off.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Memory

/**
 * The Themes card in Settings (accent swatches, a free colour picker, name + save), plus the
 * saved-theme card and the shared swatch/picker pieces.
 */

/** Settings section for themes, background, accent colours and effects. */
@Composable
fun ThemeSettings() {
    Heading("Themes")

    // Saved themes first (long-press to remove), then the built-ins.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only saved themes get onLongClick, which deletes them. Built-ins pass no handler, so
        // holding one does nothing extra. Both kinds are applied through ThemeState.apply.
        for (theme in ThemeState.customThemes) {
            ThemeCard(
                name = theme.name,
                mode = theme.mode,
                accent = colorOf(theme.accent),
                accent2 = theme.accent2?.let { colorOf(it) },
                on = ThemeState.getCustom() == theme,
                onLongClick = { ThemeState.deleteCustom(theme) },
                onClick = { ThemeState.apply(theme) }
            )
        }
        // Built-ins go into the same flow row after the saved ones, so every saved theme comes
        // before every built-in.
        for (theme in ThemePreset.entries) {
            ThemeCard(
                name = theme.label,
                mode = theme.mode,
                accent = colorOf(theme.accent),
                accent2 = theme.accent2?.let { colorOf(it) },
                on = ThemeState.getPreset() == theme,
                onClick = { ThemeState.apply(theme) }
            )
        }
    }
    Hint("Hold a saved theme to delete it. Each profile has its own look.")

    Heading("Background")
    ChoiceChips(
        items = ThemeMode.entries,
        label = { it.label },
        selected = { ThemeState.mode == it },
        onSelect = { ThemeState.changeMode(it) }
    )
    Text(
        "Background tint",
        modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
        style = MaterialTheme.typography.bodyMedium
    )
    // Tint is stored as 0, 1 or 2, and the label lambda maps those values to None, A little and A
    // lot.
    ChoiceChips(
        items = listOf(0, 1, 2),
        label = { if (it == 0) "None" else if (it == 1) "A little" else "A lot" },
        selected = { ThemeState.tint == it },
        onSelect = { ThemeState.changeTint(it) }
    )

    Heading("Accent colour")
    // This value is read once per composition and is used both by the swatches and as the picker's
    // starting colour.
    val hex = ThemeState.accentHex
    Swatches(current = hex, onPick = { ThemeState.changeAccent(it) })
    // Whether the picker is open lives only in this composition through remember and is never
    // written to ThemeState.
    var pickerOpen by remember { mutableStateOf(false) }
    PillButton(
        if (pickerOpen) "Hide colour picker" else "Any colour\u2026",
        null,
        Modifier.padding(top = 10.dp),
        false,
        true,
        onClick = { pickerOpen = !pickerOpen }
    )

    // ColourPicker seeds its state from initial only when it enters composition. Closing and
    // reopening it picks up the current accent, but accent changes made by a swatch while it stays
    // open don't move its sliders.
    if (pickerOpen) {
        ColourPicker(initial = hex, onPick = { ThemeState.changeAccent(it) })
    }

    Heading("Second colour")
    Hint("Buttons and selected chips become a gradient from the accent to this colour.")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Chip(
            label = "None",
            selected = ThemeState.accent2Hex == null,
            compact = true,
            onClick = { ThemeState.changeAccent2(null) }
        )
    }
    Spacer(Modifier.height(8.dp))
    // Picking a swatch sets the second colour. The None chip above is the only control here that
    // clears it back to null.
    Swatches(current = ThemeState.accent2Hex ?: "", onPick = { ThemeState.changeAccent2(it) })
    var picker2Open by remember { mutableStateOf(false) }
    PillButton(
        if (picker2Open) "Hide colour picker" else "Any colour\u2026",
        null,
        Modifier.padding(top = 10.dp),
        false,
        true,
        onClick = { picker2Open = !picker2Open }
    )
    if (picker2Open) {
        // With no second colour yet, the picker starts from the accent.
        ColourPicker(initial = ThemeState.accent2Hex ?: ThemeState.accentHex, onPick = { ThemeState.changeAccent2(it) })
    }

    SwitchRow("Colours from artwork", "The accent glows in the colours of the title on screen.", ThemeState.fromArtwork) {
        ThemeState.changeFromArtwork(it)
    }

    var naming by remember { mutableStateOf(false) }
    PillButton("Save as my theme", null, Modifier.padding(top = 12.dp), false, true, onClick = { naming = true })
    if (naming) {
        // The dialog reports null when dismissed. naming is reset either way, and only a non-null
        // name is saved.
        NameDialog("Save theme", "") { name ->
            naming = false
            if (name != null) ThemeState.saveCustom(name)
        }
    }

    Heading("Effects")
    SwitchRow(
        "Glass blur",
        "Bars, sheets and dialogs blur what's behind them. Off: solid colours (smoother on slow TVs).",
        ThemeState.blur
    ) { ThemeState.changeBlur(it) }
    SwitchRow("Film grain", "A fine texture over backdrops.", ThemeState.grain) { ThemeState.changeGrain(it) }

    Text(
        "Animation speed",
        modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
        style = MaterialTheme.typography.bodyMedium
    )
    ChoiceChips(
        items = Motion.entries,
        label = { it.label },
        selected = { ThemeState.motion == it },
        onSelect = { ThemeState.changeMotion(it) }
    )
}

/**
 * A theme, drawn: its name, its accent band, and its feel.
 */
@Composable
private fun ThemeCard(
    name: String,
    mode: ThemeMode,
    accent: Color,
    accent2: Color?,
    on: Boolean,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(16.dp)
    // The card shows what it IS: the surface it goes on, with the accent over it.
    val base = when (mode) {
        ThemeMode.CINEMA -> Color(0xFF0B1216)
        ThemeMode.DARK -> Color(0xFF0C0C10)
        ThemeMode.AMOLED -> Color.Black
        ThemeMode.MIDNIGHT -> Color(0xFF0A0F1C)
        ThemeMode.GLASS -> Color(0xFF1A1240)
    }
    // Modifier order matters here. card sets the click target and shape first, and the gradient
    // and border draw inside it. padding comes last so the text sits inset from the border. The
    // gradient runs from base to a point 18% of the way toward accent (lerp fraction 0.18f), which
    // tints the card without hiding its surface.
    Column(
        modifier = Modifier
            .width(132.dp)
            .card(shape, onLongClick = onLongClick, onClick = onClick)
            .background(Brush.linearGradient(listOf(base, lerp(base, accent, 0.18f))), shape)
            .then(if (on) Modifier.border(2.dp, Palette.focusRing, shape)
            else Modifier.border(1.dp, Palette.outline, shape))
            .padding(12.dp)
    ) {
        // The theme's accents, drawn as a band.
        Box(
            Modifier
                .fillMaxWidth()
                .height(22.dp)
                .background(Brush.horizontalGradient(listOf(accent, accent2 ?: accent)), RoundedCornerShape(50))
        )
        // maxLines = 1 keeps a long name from wrapping inside the fixed 132dp-wide card.
        Text(
            name,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            modifier = Modifier.padding(top = 10.dp)
        )
        Text(
            mode.label,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** A row of one-tap preset colours, each on the same focus ring as everything else. */
@Composable
private fun Swatches(current: String, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (acc in Accent.entries) {
            // The match ignores case, so a stored "#AABBCC" and the lowercase "#aabbcc" that the
            // picker emits ring the same swatch.
            val selected = current.equals(acc.hex, ignoreCase = true)
            val circle = CircleShape
            // The selected swatch gets a 3dp focus-ring border, drawn after the fill so it sits on
            // top of it.
            Box(
                Modifier
                    .size(40.dp)
                    .card(circle, onClick = { onPick(acc.hex) })
                    .background(colorOf(acc.hex), CircleShape)
                    .then(if (selected) Modifier.border(3.dp, Palette.focusRing, CircleShape) else Modifier)
            )
        }
    }
}

/**
 * A simple HSV picker (hue, saturation, brightness) so any colour works, not just presets: the
 * resulting hex is handed to [onPick] as you drag.
 */
@Composable
fun ColourPicker(initial: String, onPick: (String) -> Unit) {
    // This is parsed once with no remember key, so later changes to initial are ignored until the
    // picker leaves and re-enters composition. colorToHSV fills arr with hue in 0 to 360 and
    // saturation and value in 0 to 1.
    val hsv = remember {
        val arr = FloatArray(3)
        android.graphics.Color.colorToHSV(android.graphics.Color.parseColor(initial), arr); arr
    }
    var h by remember { mutableStateOf(hsv[0]) }
    var s by remember { mutableStateOf(hsv[1]) }
    var v by remember { mutableStateOf(hsv[2]) }
    var hex by remember { mutableStateOf(initial) }
    // HSVToColor returns an opaque ARGB int. Masking it with 0xffffff drops the alpha, and %06x
    // zero-pads the result to six lowercase digits. For example, h=0, s=1, v=1 gives 0xFFFF0000,
    // which masks to 0xff0000 and formats as "#ff0000".
    fun current() = String.format("#%06x", android.graphics.Color.HSVToColor(floatArrayOf(h, s, v)) and 0xffffff)

    Column(
        Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(16.dp))
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The preview recomputes from h, s and v on every recomposition, so it follows both
            // the sliders and a valid typed hex.
            Box(
                Modifier
                    .size(56.dp)
                    .background(colorOf(current()), RoundedCornerShape(14.dp))
                    .border(1.dp, Palette.outline, RoundedCornerShape(14.dp))
            )
            // The field always shows the trimmed text, but only a complete six-digit value, with
            // or without #, updates the channels and calls onPick. For example, typing 00FF00
            // gives full = "#00FF00" and onPick("#00ff00"), while a partial entry changes nothing
            // else.
            OutlinedTextField(
                value = hex,
                onValueChange = { t ->
                    hex = t.trim()
                    if (hex.matches(Regex("#?[0-9a-fA-F]{6}"))) {
                        val full = if (hex.startsWith("#")) hex else "#$hex"
                        val arr = FloatArray(3)
                        android.graphics.Color.colorToHSV(android.graphics.Color.parseColor(full), arr)
                        // The channels are set from the parsed colour, so the sliders jump to
                        // match what was typed.
                        h = arr[0]; s = arr[1]; v = arr[2]
                        onPick(full.lowercase())
                    }
                },
                modifier = Modifier.remoteStop().padding(start = 14.dp).width(180.dp),
                label = { Text("Hex") },
                singleLine = true
            )
        }
        // One row per channel, each painted with what it changes: hue shows the spectrum,
        // saturation slides from grey to full colour, brightness from near-black to the
        // colour you chose.
        fun push() { hex = current(); onPick(hex) }
        // After every move, push rewrites the hex text from h, s and v, overwriting anything
        // typed. The hue track has seven stops, 0 to 360 in 60-degree steps. Because 360 % 360 is
        // 0, it starts and ends on the same red, matching how hue wraps around.
        PickerSlider(
            "Colour", h, 0f..360f,
            Brush.horizontalGradient((0..6).map { Color.hsv(it * 60f % 360f, 1f, 1f) })
        ) { h = it; push() }
        // This track is rebuilt from the current h and v, so it repaints whenever either of those
        // changes.
        PickerSlider(
            "Strength", s, 0f..1f,
            Brush.horizontalGradient(listOf(Color.hsv(h, 0f, v), Color.hsv(h, 1f, v)))
        ) { s = it; push() }
        // The slider's floor is 0.2, so dragging never reaches black. The track's left end uses
        // the same 0.2 so that the colours line up with the thumb.
        PickerSlider(
            "Brightness", v, 0.2f..1f,
            Brush.horizontalGradient(listOf(Color.hsv(h, s, 0.2f), Color.hsv(h, s, 1f)))
        ) { v = it; push() }
    }
}

/**
 * One channel of the picker, painted. The track carries the value (the gradient), the thumb
 * carries the position, so there's never a number to translate.
 */
@Composable
private fun PickerSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    track: Brush,
    onChange: (Float) -> Unit
) {
    Text(
        label,
        modifier = Modifier.padding(top = 10.dp),
        style = MaterialTheme.typography.bodySmall
    )
    // The gradient sits under the slider, whose own track is transparent.
    Box(contentAlignment = Alignment.Center) {
        // This strip is inset 10dp on each side within the box and draws the gradient under the
        // slider.
        Box(
            Modifier
                .fillMaxWidth()
                .height(10.dp)
                .padding(horizontal = 10.dp)
                .background(track, RoundedCornerShape(5.dp))
        )
        // The focus manager is captured during composition because the key handler runs outside
        // composition and can't read CompositionLocals there.
        val focus = LocalFocusManager.current
        Slider(
            // Up/Down move between sliders like every other control; Left/Right still
            // move the value.
            modifier = Modifier
                .remoteStop()
                .fillMaxWidth()
                .onPreviewKeyEvent { e ->
                    val code = e.nativeKeyEvent.keyCode
                    val up = code == android.view.KeyEvent.KEYCODE_DPAD_UP
                    val down = code == android.view.KeyEvent.KEYCODE_DPAD_DOWN
                    // Any other key returns false, which leaves Left, Right and select to the
                    // slider.
                    if (!up && !down) return@onPreviewKeyEvent false
                    if (e.type == KeyEventType.KeyDown) {
                        focus.moveFocus(if (up) FocusDirection.Up else FocusDirection.Down)
                    }
                    // Up and Down are consumed on both key-down and key-up, so the slider never
                    // sees them. Focus moves only on KeyDown, so one press moves focus exactly one
                    // step.
                    true
                },
            value = value,
            onValueChange = onChange,
            valueRange = range,
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.Transparent,
                inactiveTrackColor = Color.Transparent
            )
        )
    }
}

/** The film-grain texture: 128 px of soft monochrome noise, made once, that tiles seamlessly. */
object Grain {
    val tile: ImageBitmap by lazy {
        val rnd = java.util.Random(7)
        val px = IntArray(128 * 128) { android.graphics.Color.argb(rnd.nextInt(256), 255, 255, 255) }
        android.graphics.Bitmap.createBitmap(px, 128, 128, android.graphics.Bitmap.Config.ARGB_8888).asImageBitmap()
    }
}

/**
 * A whisper of film grain: one tileable texture drawn repeated over the content by a
 * shader brush.
 */
fun Modifier.grain(alpha: Float = 0.07f): Modifier =
    if (ThemeState.grain && !Memory.saver) {
        // The condition is checked when the modifier chain is built, so grain only appears or
        // disappears when the caller rebuilds the chain. When the condition fails, the receiver is
        // returned unchanged.
        then(
            Modifier.drawWithCache {
                // drawWithCache builds this brush once and reuses it across draws until the cache
                // is invalidated, for example by a size change. TileMode.Repeated on both axes
                // tiles Grain.tile over an area of any size.
                val shader = ShaderBrush(
                    ImageShader(
                        Grain.tile,
                        TileMode.Repeated,
                        TileMode.Repeated
                    )
                )
                // The content draws first, then the grain rect over the whole draw area at alpha,
                // which is 0.07 by default.
                onDrawWithContent {
                    drawContent()
                    drawRect(shader, alpha = alpha)
                }
            }
        )
    } else {
        this
    }

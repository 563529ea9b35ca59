/*
 * Wraps the Material 3 text composable so every plain string shown through it is translated first:
 * it subscribes to the translation version, resolves the string through I18n.tr and forwards the
 * result together with every other argument unchanged.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

import io.github.zenvevio.cloudstream.I18n

/**
 * Drop-in replacement for `androidx.compose.material3.Text` that translates [text] through
 * [io.github.zenvevio.cloudstream.I18n] before handing it to the real `Text`.
 *
 * `I18n.version` is read in the body so this composable recomposes whenever the language
 * changes; the translated string is then passed on with all other parameters unchanged.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    // Reading `version` subscribes this composition to language changes; the value itself is unused.
    @Suppress("UNUSED_VARIABLE")
    val version = I18n.version

    // Translation runs on every recomposition rather than being remembered, so a new language
    // shows as soon as the version read above triggers recomposition; whatever tr returns is
    // displayed as is.
    val resolved = I18n.tr(text)
    // Explicit imports outrank same-package declarations in Kotlin, so this resolves to the
    // imported material3 Text and forwards the call instead of calling itself.
    Text(
        text = resolved, modifier = modifier, color = color, fontSize = fontSize,
        fontStyle = fontStyle, fontWeight = fontWeight, fontFamily = fontFamily,
        letterSpacing = letterSpacing, textDecoration = textDecoration, textAlign = textAlign,
        lineHeight = lineHeight, overflow = overflow, softWrap = softWrap, maxLines = maxLines,
        minLines = minLines, onTextLayout = onTextLayout, style = style,
    )
}

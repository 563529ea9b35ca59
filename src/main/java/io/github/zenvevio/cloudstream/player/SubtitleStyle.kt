package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.app
import io.github.zenvevio.cloudstream.Settings
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.Charset
import org.mozilla.universalchardet.UniversalDetector

/**
 * User-controlled subtitle appearance, applied to the VLC video subtitles through libvlc options
 * (the `--freetype-*` / `--sub-*` options), plus optional cleaning of the subtitle text.
 */
object SubtitleStyle {

    // --- Catalogues (stored name -> human label). ---

    val sizes = listOf("TINY" to "Tiny", "SMALL" to "Small", "NORMAL" to "Normal", "LARGE" to "Large", "HUGE" to "Huge")

    val colors = listOf(
        "#FFFFFF" to "White", "#FFFF00" to "Yellow", "#00FFFF" to "Cyan",
        "#00FF00" to "Green", "#FFA500" to "Orange", "#FF69B4" to "Pink", "#000000" to "Black"
    )

    val fonts = listOf("DEFAULT" to "Default", "SERIF" to "Serif", "MONO" to "Monospace", "CONDENSED" to "Condensed")

    val edges = listOf("OUTLINE" to "Outline", "SHADOW" to "Shadow", "BOTH" to "Outline + shadow", "NONE" to "None")

    val outlines = listOf(2 to "Thin", 4 to "Normal", 6 to "Thick")

    val heights = listOf(0 to "Bottom", 1 to "Raised", 2 to "Higher", 3 to "High")

    val aligns = listOf("CENTER" to "Centre", "LEFT" to "Left", "RIGHT" to "Right")

    // --- Apply ------------------------------------------------------------------------

    data class Look(
        val size: String = "NORMAL",
        val color: String = "#FFFFFF",
        val font: String = "DEFAULT",
        val bold: Boolean = false,
        val edge: String = "OUTLINE",
        val outline: Int = 4,
        val outlineColor: String = "#000000",
        val background: Boolean = false,
        val backgroundColor: String = "#000000",
        val backgroundOpacity: Int = 60,
        val height: Int = 0,
        val align: String = "CENTER",
    )

    fun current() = Look(
        size = Settings.subtitleSize,
        color = Settings.subtitleColor,
        font = Settings.subtitleFont,
        bold = Settings.subtitleBold,
        edge = Settings.subtitleEdge,
        outline = Settings.subtitleOutline.takeIf { it > 0 } ?: 4,
        outlineColor = Settings.subtitleOutlineColor,
        background = Settings.subtitleBackground,
        backgroundColor = Settings.subtitleBackgroundColor,
        backgroundOpacity = Settings.subtitleBackgroundOpacity,
        height = Settings.subtitleHeight,
        align = Settings.subtitleAlign,
    )

    /** VLC `--freetype-rel-fontsize` for a size name (16 when unknown). */
    fun relFontSize(size: String): Int = when (size) {
        "TINY" -> 23
        "SMALL" -> 19
        "LARGE" -> 13
        "HUGE" -> 10
        else -> 16
    }

    /** VLC `--freetype-color` is the RGB without the alpha byte: `0xRRGGBB`. */
    fun rgb(hex: String): Int = (hex.removePrefix("#").toIntOrNull(16) ?: 0xFFFFFF) and 0xFFFFFF

    /** The `:option` strings for a libvlc Media Option. */
    fun vlcOptions(look: Look): List<String> {
        val opts = mutableListOf<String>()

        opts += "--freetype-rel-fontsize=${relFontSize(look.size)}"

        opts += "--freetype-color=${rgb(look.color)}"

        // Font family.
        when (look.font) {
            "SERIF" -> opts += "--freetype-font=serif"
            "MONO" -> opts += "--freetype-font=monospace"
            "CONDENSED" -> opts += "--freetype-font=sans-serif-condensed"
            // DEFAULT: leave unset, keeps the current (regular) face.
        }

        if (look.bold) {
            opts += "--freetype-bold"
        }

        val outlineOn = look.edge == "OUTLINE" || look.edge == "BOTH"
        val shadowOn = look.edge == "SHADOW" || look.edge == "BOTH"

        opts += "--freetype-outline-thickness=${if (outlineOn) look.outline.coerceIn(0, 6) else 0}"
        opts += "--freetype-outline-color=${rgb(look.outlineColor)}"

        // --freetype-shadow-opacity takes 0..255.
        opts += "--freetype-shadow-opacity=${if (shadowOn) 200 else 0}"

        if (look.background) {
            opts += "--freetype-background-color=${rgb(look.backgroundColor)}"
            opts += "--freetype-background-opacity=${(255 * look.backgroundOpacity.coerceIn(0, 100)) / 100}"
        } else {
            opts += "--freetype-background-opacity=0"
        }

        opts += "--sub-margin=${margin(look.height)}"

        opts += "--subsdec-align=" + when (look.align) {
            "LEFT" -> 1
            "RIGHT" -> 2
            else -> 0
        }

        return opts
    }

    /** Vertical position, as libvlc's `--sub-margin`. */
    fun margin(height: Int): Int = when (height) {
        1 -> 40
        2 -> 90
        3 -> 150
        else -> 0
    }

    // --- Cleaning ---------------------------------------------------------------------

    data class Clean(
        val noCaptions: Boolean = false,
        val noAds: Boolean = true,
        val uppercase: Boolean = false,
        val italic: Boolean = false,
    ) {
        val active: Boolean get() = noCaptions || noAds || uppercase || italic

        val key: String get() = buildString {
            append(if (noCaptions) "C" else "c")
            append(if (noAds) "A" else "a")
            append(if (uppercase) "U" else "u")
            append(if (italic) "I" else "i")
        }
    }

    fun currentClean() = Clean(
        noCaptions = Settings.subtitleNoCaptions,
        noAds = Settings.subtitleNoAds,
        uppercase = Settings.subtitleUppercase,
        italic = Settings.subtitleItalic,
    )

    /** Preview text size (sp) for a size name. */
    fun previewSp(size: String): Float = when (size) {
        "TINY" -> 13f
        "SMALL" -> 16f
        "LARGE" -> 23f
        "HUGE" -> 30f
        else -> 19f
    }

    private val timing = Regex("-->")
    private val bracketed = Regex("""\[[^\]]*]|\([^)]*\)""")
    private val music = Regex("""[\s\-]*[♪♫#].*""")
    private val speaker = Regex("""^(\s*-?\s*)[A-Z][A-Z0-9 .'-]*:\s*""")
    private val tags = Regex("""<[^>]+>|\{\\[^}]*}""")
    private val ad = Regex(
        "(?i)(\\b(subtitles?|subs|synced?|sync|resync(ed)?|corrected|ripped|captions?|captioned|translated|translation|timing|encoded|transcript)\\s*(and\\s*\\w+\\s*)?(by|:)\\s*\\S)" +
            "|opensubtitles|addic7ed|subscene|podnapisi|yts\\.|yify|\\bwww\\.|https?://" +
            "|\\.(com|org|net|io|tv|me)\\b|downloaded from|support us|become (a )?vip" +
            "|advertise your|rate this subtitle|osdb|subdl"
    )

    private fun plain(line: String) = line.replace(tags, "").replace(Regex("""[\s\-]+"""), "")

    /**
     * Removes captions, ads and empty leftovers from one block's text lines.
     *
     * An empty result means the whole cue is dropped.
     */
    internal fun cleanLines(lines: List<String>, c: Clean): List<String> {
        if (c.noAds && lines.any { ad.containsMatchIn(it.replace(tags, "")) }) return emptyList()

        var out = if (c.noCaptions) {
            lines.map { raw ->
                if (music.matches(plain(raw))) return@map ""
                var s = bracketed.replace(raw, "")
                s = speaker.replace(s, "$1")
                s = s.replace(Regex("""\s{2,}"""), " ")
                s = s.replace(Regex("""\s+([,.!?;:])"""), "$1")
                s = s.replace(Regex("""^\s+(\S)"""), "$1")
                s.trimEnd()
            }
        } else lines

        out = out.filter { plain(it).isNotEmpty() }

        if (c.uppercase) {
            out = out.map { line ->
                buildString {
                    var at = 0
                    tags.findAll(line).forEach { m ->
                        append(line.substring(at, m.range.first).uppercase())
                        append(m.value)
                        at = m.range.last + 1
                    }
                    append(line.substring(at).uppercase())
                }
            }
        }

        if (c.italic && out.isNotEmpty()) {
            return out.map {
                val already = it.contains("<i>", ignoreCase = true)
                if (already) it else "<i>" + it + "</i>"
            }
        }
        return out
    }

    /**
     * @return the original text unchanged when [c] is inactive or the text is ASS.
     */
    fun clean(text: String, c: Clean): String {
        if (!c.active) return text
        val body = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        // ASS is left untouched.
        if (body.trimStart().startsWith("[Script Info]", ignoreCase = true) || "\n[Events]" in body) return text
        val keepIds = body.trimStart().startsWith("WEBVTT")

        val blocks = body.split(Regex("""\n\s*\n"""))
        val sb = StringBuilder()
        var n = 0
        for (block in blocks) {
            val ls = block.trim('\n', ' ', '\t').split('\n')
            val ti = ls.indexOfFirst { timing.containsMatchIn(it) }
            if (ti < 0) {
                // No timing line: not cue text, copied as it is.
                if (block.isNotBlank()) sb.append(block.trim('\n', ' ', '\t')).append("\n\n")
                continue
            }
            val text = cleanLines(ls.drop(ti + 1), c)
            if (text.isEmpty()) continue
            n++
            val ident = ls.take(ti)

            // Either the cue's own identifier lines are kept, or the cue is re-numbered.
            if (keepIds) ident.forEach { sb.append(it).append('\n') }
            else sb.append(n).append('\n')

            sb.append(ls[ti]).append('\n')
            text.forEach { sb.append(it).append('\n') }
            sb.append('\n')
        }
        return sb.toString()
    }

    /** Text size for ExoPlayer's subtitle view, as a fraction of the video height, for a size name. */
    fun exoTextSize(size: String): Float = when (size) {
        "TINY" -> 0.035f
        "SMALL" -> 0.045f
        "LARGE" -> 0.065f
        "HUGE" -> 0.08f
        else -> 0.0533f
    }

    /** ExoPlayer's bottom padding fraction for a vertical position, the same steps as [margin]. */
    fun exoBottom(height: Int): Float = when (height) {
        1 -> 0.15f
        2 -> 0.25f
        3 -> 0.35f
        else -> 0.08f
    }

    /**
     * A cleaned copy of the subtitle at [source] (a path, file: url or web url fetched with
     * [headers]) in [dir], reused while it exists; null when it has no cues to clean.
     */
    suspend fun cleanFile(source: String, headers: Map<String, String>?, c: Clean, dir: File): File? {
        dir.mkdirs()
        val key = "c-${source.hashCode().toUInt()}-${c.key}"
        dir.listFiles()?.firstOrNull { it.name.startsWith("$key.") && it.length() > 0 }?.let { return it }
        val bytes = when {
            source.startsWith("/") -> File(source).readBytes()
            source.startsWith("file:") -> File(URI(source)).readBytes()
            else -> app.get(source, headers = headers ?: emptyMap(), timeout = 20L).also {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
            }.body.bytes()
        }
        val text = decode(bytes)
        if (!text.contains("-->")) return null
        val cleaned = clean(text, c)
        val ext = when { cleaned.trimStart().startsWith("WEBVTT") -> "vtt"; cleaned === text -> "ass"; else -> "srt" }
        return File(dir, "$key.$ext").also { it.writeText(cleaned) }
    }

    /**
     * Decodes a subtitle download, whatever it was saved in.
     *
     * Strict UTF-8 is tried first; anything it refuses goes to juniversalchardet, with
     * windows-1252 as the last resort.
     */
    fun decode(bytes: ByteArray): String {
        // BOM, checked before anything else.
        if (bytes.size >= 2) {
            val b0 = bytes[0]
            val b1 = bytes[1]
            val utf16 = (b0 == 0xFF.toByte() && b1 == 0xFE.toByte()) ||
                (b0 == 0xFE.toByte() && b1 == 0xFF.toByte())
            if (utf16) return String(bytes, Charsets.UTF_16)
        }

        // Strict so that an invalid byte fails the decode instead of being silently replaced.
        try {
            val dec = Charsets.UTF_8.newDecoder()
            return dec.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: Throwable) {
        }

        val detected = try {
            UniversalDetector().let { d ->
                d.handleData(bytes, 0, bytes.size)
                d.dataEnd()
                d.detectedCharset
            }
        } catch (_: Throwable) {
            null
        }

        val charset = detected?.let { runCatching { Charset.forName(it) }.getOrNull()
        } ?: Charset.forName("windows-1252")

        return String(bytes, charset)
    }
}

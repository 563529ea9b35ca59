package io.github.zenvevio.cloudstream.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.LruCache
import io.github.zenvevio.cloudstream.App
import kotlin.math.pow
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * GOAT artwork. The animation frames and the logo ship as cut-out parts (the base picture,
 * the swirl mask and the ears mask) described by art/frames.json.
 *
 * Here we recompose at runtime, in one pass per bitmap:
 *   - the swirl is re-drawn as a gradient of the user's accent colour, or, in rainbow mode,
 *     with the rainbow band,
 *   - the ears are re-drawn in a lightened accent colour (left alone in rainbow mode).
 */
object GoatArt {

    /** cx/cy/r are in source pixels; `size` is the square source the parts were cut at. */
    data class Frames(val size: Int, val cx: Double, val cy: Double, val r: Double, val count: Int)

    private val info: Map<String, Frames> by lazy {
        val root = JSONObject(
            App.context.assets.open("art/frames.json")
                .bufferedReader().use { it.readText() }
        )
        root.keys().asSequence().associateWith { kind ->
            val f = root.getJSONObject(kind)
            Frames(f.getInt("size"), f.getDouble("cx"), f.getDouble("cy"), f.getDouble("r"), f.getInt("count"))
        }
    }

    private val logos = LruCache<String, Bitmap>(12)

    /** @param rainbow true = the logo as drawn; false = swirl and ears recoloured with the accent. */
    fun logo(px: Int, rainbow: Boolean, accent: Int): Bitmap {
        // Accent is part of the key even in rainbow mode, so each accent gets its own entry.
        val key = "$px|$rainbow|$accent"
        logos.get(key)?.let { return it }
        val base = load("logo.png", px)
        val out = if (rainbow) base else paint(
            base,
            load("logo-circle.png", px),
            load("logo-ears.png", px),
            px / 2.0, px / 2.0, px * 0.42,
            shaded = false, rainbow = false, accent = accent,
        )
        logos.put(key, out)
        return out
    }

    fun count(kind: String) = info.getValue(kind).count

    fun frame(kind: String, i: Int, px: Int, rainbow: Boolean, accent: Int): Bitmap {
        val f = info.getValue(kind)
        // Scales source-pixel geometry, e.g. size 512 at px 256 gives k = 0.5.
        val k = px.toDouble() / f.size
        // Names are 1-based, two digits: i = 0 loads "<kind>01".
        val name = "%s%02d".format(kind, i + 1)
        return paint(
            load("$name.png", px),
            load("$name-tint.png", px),
            load("$name-ears.png", px),
            f.cx * k, f.cy * k, f.r * k,
            shaded = true, rainbow = rainbow, accent = accent,
        )
    }

    // ---- compositing -------------------------------------------------------------------

    private fun load(name: String, px: Int): Bitmap {
        val src = App.context.assets.open("art/$name").use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 })
        } ?: error("art/$name")
        if (src.width == px && src.height == px) return src
        val scaled = Bitmap.createScaledBitmap(src, px, px, true)
        if (scaled !== src) src.recycle()
        return scaled
    }

    @Suppress("LongParameterList")
    private fun paint(
        avatar: Bitmap,
        crop: Bitmap,
        ears: Bitmap,
        cx: Double,
        cy: Double,
        r: Double,
        shaded: Boolean,
        rainbow: Boolean,
        accent: Int,
    ): Bitmap {
        val w = avatar.width
        val h = avatar.height

        // All bitmaps are read with the avatar's size, so each must be at least w×h; load() scales
        // them all to the same px.
        fun IntArray.read(bmp: Bitmap) = bmp.getPixels(this, 0, w, 0, 0, w, h)
        val av = IntArray(w * h).also { it.read(avatar) }
        val tint = IntArray(w * h).also { it.read(crop) }
        val earPx = IntArray(w * h).also { it.read(ears) }
        // Only the avatar's pixels outlive this call; crop and ears are recycled after reading, so
        // callers must pass bitmaps nobody else holds.
        crop.recycle()
        ears.recycle()

        // Rounds a colour channel and clamps it to 0..255.
        fun Double.b() = roundToInt().coerceIn(0, 255)

        // In rainbow mode the swirl samples a rainbow square of side `s` centred on (cx, cy).
        val s = (r / 0.42).roundToInt().coerceAtLeast(2)
        val rainbowPx: IntArray? = if (rainbow) {
            val rc = load("rainbow.png", s)
            IntArray(s * s).also { rc.getPixels(it, 0, s, 0, 0, s, s); rc.recycle() }
        } else null
        val x0 = cx - s / 2.0
        val y0 = cy - s / 2.0

        val ar = Color.red(accent) / 255.0
        val ag = Color.green(accent) / 255.0
        val ab = Color.blue(accent) / 255.0
        fun mix(c: Double, to: Double, t: Double) = c + (to - c) * t
        // Swirl gradient: a lighter accent near the hub fading to a darker accent outward.
        val hi = doubleArrayOf(mix(ar, 1.0, 0.32), mix(ag, 1.0, 0.32), mix(ab, 1.0, 0.32))
        val lo = doubleArrayOf(mix(ar, 0.0, 0.38), mix(ag, 0.0, 0.38), mix(ab, 0.0, 0.38))
        // Ears: a lightened accent.
        val earCol = doubleArrayOf(mix(ar, 1.0, 0.45) * 255, mix(ag, 1.0, 0.45) * 255, mix(ab, 1.0, 0.45) * 255)

        val hubX = cx - 0.30 * r
        val hubY = cy - r * 0.35
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val a = (tint[i] ushr 24) / 255.0
            // Ear weight 0 in rainbow mode leaves the ears as drawn.
            val e = if (rainbow) 0.0 else (earPx[i] ushr 24) / 255.0
            // Pixels outside both masks keep their original value.
            if (a <= 0.0 && e <= 0.0) continue

            val av0 = av[i]
            var R = ((av0 shr 16) and 255).toDouble()
            var G = ((av0 shr 8) and 255).toDouble()
            var B = (av0 and 255).toDouble()

            // the swirl, re-coloured
            if (a > 0.0) {
                // Tint blue channel maps shading to 0.35..1.10; values above 1 brighten, hence the
                // 255 cap below.
                val light = if (shaded) 0.35 + 0.75 * ((tint[i] and 255) / 255.0) else 1.0
                val swR: Double
                val swG: Double
                val swB: Double
                if (rainbowPx != null) {
                    // Clamping gives pixels outside the square the nearest edge colour.
                    val rx = (x - x0).roundToInt().coerceIn(0, s - 1)
                    val ry = (y - y0).roundToInt().coerceIn(0, s - 1)
                    val rc = rainbowPx[ry * s + rx]
                    swR = ((rc shr 16) and 255).toDouble()
                    swG = ((rc shr 8) and 255).toDouble()
                    swB = (rc and 255).toDouble()
                } else {
                    // t is hub distance over 1.55r: 0 at the hub gives hi, 1.55r and beyond give
                    // lo; pow 1.2 holds the light end a little longer.
                    val t = (kotlin.math.hypot(x - hubX, y - hubY) / (1.55 * r)).coerceIn(0.0, 1.0)
                    val tt = t.pow(1.2)
                    swR = 255 * mix(hi[0], lo[0], tt)
                    swG = 255 * mix(hi[1], lo[1], tt)
                    swB = 255 * mix(hi[2], lo[2], tt)
                }
                R = R * (1 - a) + (swR * light).coerceAtMost(255.0) * a
                G = G * (1 - a) + (swG * light).coerceAtMost(255.0) * a
                B = B * (1 - a) + (swB * light).coerceAtMost(255.0) * a
            }
            // ears, in the lightened accent (skipped in rainbow mode)
            if (e > 0.0) {
                val light = 0.45 + 0.60 * ((earPx[i] and 255) / 255.0)
                R = R * (1 - e) + (earCol[0] * light).coerceAtMost(255.0) * e
                G = G * (1 - e) + (earCol[1] * light).coerceAtMost(255.0) * e
                B = B * (1 - e) + (earCol[2] * light).coerceAtMost(255.0) * e
            }
            // Keeps the avatar's own alpha and swaps only RGB; mask alpha sets blend weight, never
            // output alpha.
            av[i] = (av[i] and 0x00FFFFFF.inv()) or
                (R.b() shl 16) or (G.b() shl 8) or B.b()
        }

        // setPixels needs a mutable bitmap, so an immutable one is copied and the original
        // recycled; the caller's bitmap is then no longer usable.
        val out = if (avatar.isMutable) avatar else avatar.copy(Bitmap.Config.ARGB_8888, true).also { avatar.recycle() }
        out.setPixels(av, 0, w, 0, 0, w, h)
        return out
    }
}

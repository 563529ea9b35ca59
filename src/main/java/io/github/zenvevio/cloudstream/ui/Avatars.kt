/*
 * Builds and edits avatar strings of the form encoded recipe, optionally followed by "|colour",
 * drawing style names and presets from AvatarMaker.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.AvatarMaker
import kotlin.random.Random

/**
 * withColour keeps only the text before the first '|', so withColour("x|#112233", null) gives "x".
 * colourOf gives null when there is no '|', because the empty default fails the six-hex-digit
 * match.
 */
object Avatars {
    /** Preset avatars grouped by style: each style's display name paired with its
     *  encoded presets. */
    fun getGroups(): List<Pair<String, List<String>>> =
        AvatarMaker.styles.map { (key, name) ->
            name to AvatarMaker.presets(key).map { AvatarMaker.encode(it) }
        }

    /** The avatar's `|colour` field when it is a `#rrggbb` colour, or null otherwise. */
    fun colourOf(avatar: String): String? =
        avatar.substringAfter('|', "").takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }

    /** [avatar] with its `|colour` field replaced — the avatar itself is untouched. */
    fun withColour(avatar: String, colour: String?): String =
        avatar.substringBefore('|') + (colour?.let { "|$it" } ?: "")

    /** A randomly chosen preset, encoded. */
    fun random(): String = AvatarMaker.encode(AvatarMaker.presets().random())
}

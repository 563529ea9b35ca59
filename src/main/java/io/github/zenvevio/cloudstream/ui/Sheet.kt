/*
 * Lists the panels the player's sheet can open, each with the title shown for it.
 */
package io.github.zenvevio.cloudstream.ui

/** The panels the player's sheet can open, each with its title. */
internal enum class Sheet(val title: String) {
    /**
     * Declaration order sets each panel's ordinal and its place in values(), so reordering changes
     * both.
     */
    SOURCES("Sources"), SUBTITLES("Subtitles"), ONLINE("Online subtitles"),
    TRANSLATE("Translate subtitles"), AUDIO("Audio"), BOOST("Volume boost"),
    ENGINE("Player engine"), SPEED("Speed"), ZOOM("Zoom"), QUALITY("Quality"),
    SUB_SYNC("Sync subtitles"), AUDIO_SYNC("Sync audio"), SUB_STYLE("Subtitle style"),
    LEVEL("Even out loud and quiet sounds"), SLEEP("Sleep timer"),
}

// The stand-in web services that the README's start command runs (see StandInServer).
package io.github.zenvevio.standin

object StandIns {
    /** Every stand-in server, one a line. */
    val all: List<StandInServer> = listOf(
        SubtitlesAddonServer(),
        TranslateServer(),
        AniSkipServer(),
        IntroDbServer(),
        CinemetaServer(),
        AiChatServer(),
        WikipediaServer(),
        MdbListServer(),
        CloudStandIn(),
    )

    /** Starts them all and points the app's `cs.*` settings at them. */
    fun startAll() = all.forEach { it.start() }
}

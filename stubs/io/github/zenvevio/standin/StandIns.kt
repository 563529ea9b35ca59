// The stand-in web services that the README's start command runs (see StandInServer).
package io.github.zenvevio.standin

object StandIns {
    /** Every stand-in server, one a line. */
    val all: List<StandInServer> = listOf(
        RepositoryStandIn(),
        StremioAddonStandIn(),
        MusicStandIn("cs.charts.apple"),
        MusicStandIn("cs.charts.deezer"),
        MusicStandIn("cs.piped"),
        MusicStandIn("cs.newpipe"),
        GitHubReleasesServer(),
        MdbListServer(),
        TmdbServer(),
        CinemetaServer(),
        AniListServer(),
        MalServer("cs.mal.oauth"),
        MalServer("cs.mal.api"),
        SimklServer(),
        WeTrakrStandIn(),
        SubtitlesAddonServer(),
        TranslateServer(),
        AniSkipServer(),
        IntroDbServer(),
        AiChatServer(),
        WikipediaServer(),
        CloudStandIn(),
        EspnStandIn(),
        IptvStandIn(),
        NewsStandIn(),
        SwarmStandIn(),
    )

    /** Starts them all and points the app's `cs.*` settings at them. */
    fun startAll() = all.forEach { it.start() }
}

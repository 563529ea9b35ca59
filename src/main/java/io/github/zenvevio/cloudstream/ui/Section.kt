/*
 * Lists the settings categories as a fixed enum. Each category pairs a short title, a one-line
 * summary of what it covers, and a Material filled icon. Declaration order is the ordinal order,
 * and entries and values() return the categories in that order. Reordering or inserting constants
 * therefore changes any list built from them in turn.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector

/** The settings categories. */
enum class Section(val title: String, val text: String, val icon: ImageVector) {
    /**
     * title is the short label, and text summarises what the category holds.
     */
    EXTENSIONS("Extensions", "Repositories, Stremio add-ons", Icons.Filled.Extension),
    PROVIDERS("Providers", "Languages, media types, extension updates, test all", Icons.Filled.Language),
    GENERAL("General", "Downloads, site addresses, GitHub proxy", Icons.Filled.Tune),
    /**
     * The constant name differs from the title here, so a lookup by name uses BACKUP, not the
     * title text.
     */
    BACKUP("Updates and backup", "App updates, back up and restore", Icons.Filled.Backup),
    PROFILES("Profiles", "Who's watching, kids, adult content", Icons.Filled.People),
    APPEARANCE("Appearance", "Theme, accent colour, layout", Icons.Filled.Palette),
    PLAYER("Player", "Sources, quality, subtitles, audio", Icons.Filled.PlayCircle),
    /**
     * The constant is LIVETV with no underscore, while its title is "Live TV".
     */
    LIVETV("Live TV", "M3U playlists, Xtream Codes, guides", Icons.Filled.LiveTv),
    MUSIC("Music", "Charts for your country and languages, background play", Icons.Filled.MusicNote),
    YOUTUBE("YouTube", "Phone or TV look", Icons.Filled.SmartDisplay),
    WETRAKR("WeTrakr sync", "Mark what you watch on WeTrakr", Icons.Filled.Sync),
    /**
     * Shares the Sync icon with WETRAKR, so an icon alone does not identify a category.
     */
    TRACKING("Tracking", "AniList, MyAnimeList, Simkl", Icons.Filled.Sync),
    HIDDEN("Hidden content", "Titles you hid, with Restore", Icons.Filled.VisibilityOff),
    /**
     * Like BACKUP, the constant name is much shorter than the title and must be used as written
     * when looking up by name.
     */
    METADATA("Metadata & integrations", "TMDB, IMDb ratings, AniList", Icons.Filled.Star),
    NETWORK("Network", "DNS over HTTPS, cookies", Icons.Filled.Public),
    LOGS("App logs", "What the app recorded, to copy or share", Icons.Filled.BugReport),
    /**
     * Last constant, so it has the highest ordinal, and anything appended after it follows it in
     * order.
     */
    ABOUT("About", "Version, source code", Icons.Filled.Info),
}

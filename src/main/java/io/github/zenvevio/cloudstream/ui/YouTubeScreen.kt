/*
 * Composes the YouTube tab, which mostly hands off to YouTubeActivity and otherwise shows a
 * fallback page. The saved look setting and isTv() together pick either a short phone-look page or
 * a TV-app page. The same choice decides whether a LaunchedEffect starts the activity by itself,
 * gated by the shared YouTubeTab.opened flag. The buttons start the activity whatever that flag
 * holds, and off a TV the TV-app page can hide the tab through Settings and Nav.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.YouTubeActivity

/**
 * The YouTube tab: opens YouTube, with its ads removed, in its own activity.
 *
 * With the phone look, or on a TV, the activity opens automatically, once per
 * tab visit. Otherwise the tab shows the TV app's notes and a button to open it.
 */
@Composable
fun YouTubeScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current

    // Builds an explicit Intent for YouTubeActivity from the given context; the automatic start
    // and every button go through here.
    fun open(context: Context) {
        context.startActivity(Intent(context, YouTubeActivity::class.java))
    }

    val look = Settings.youtubeLook
    // Any look other than phone or auto counts as the TV look: phone gives true anywhere, auto
    // gives true on a phone and false on a TV.
    val phoneLook = look == "phone" ||
        (look == "auto" && !isTv())

    // Keyed on Unit, the effect runs when this screen enters composition, not on each
    // recomposition. On a TV it fires even though phoneLook is false there, while a phone with the
    // TV look never gets an automatic start.
    LaunchedEffect(Unit) {
        // Opens once, so it doesn't re-open after a Back out of the player.
        if (isTv() || phoneLook) {
            // The flag is set before the activity starts and nothing here clears it, so once it is
            // true, later runs of this effect skip the start and leave only the button.
            if (!YouTubeTab.opened) {
                YouTubeTab.opened = true
                open(context)
            }
        }
    }

    if (phoneLook) {
        Column(
            modifier = modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("YouTube", style = MaterialTheme.typography.headlineMedium)
            Text(
                "YouTube's phone site, with its ads removed. " +
                    "Settings → YouTube switches to its TV app.",
                modifier = Modifier.widthIn(max = 560.dp),
                color = Palette.muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            PillButton("Open YouTube", Icons.Filled.PlayArrow, onClick = { open(context) })
        }
    } else {
        Column(
            modifier = modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("YouTube", style = MaterialTheme.typography.headlineMedium)
            Text(
                "YouTube's TV app, with its ads removed. To sign in, choose Sign in there: it " +
                    "shows a code to enter at youtube.com/activate on your phone. Back goes back " +
                    "in YouTube; hold Back to come back here.",
                modifier = Modifier.widthIn(max = 560.dp),
                color = Palette.muted,
                style = MaterialTheme.typography.bodyMedium
            )
            // This warning and the hide button below show only off a TV, which on this page means
            // a phone or tablet with the TV look chosen.
            if (!isTv()) {
                // Warn that the TV app isn't built for touch screens.
                Text(
                    "Made for Android TV. This is YouTube's TV app, built for a TV and a remote: " +
                        "on a phone or tablet it works, but it isn't designed for touch (swipe to " +
                        "move, tap to pick). You can hide this tab in Settings → Appearance → Tabs.",
                    modifier = Modifier
                        .widthIn(max = 560.dp)
                        .background(Palette.warning.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                        .padding(14.dp),
                    color = Palette.warning,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            PillButton(
                if (isTv()) "Open YouTube" else "Open anyway",
                Icons.Filled.PlayArrow,
                onClick = { open(context) }
            )
            if (!isTv()) {
                // Turns the tab off in Settings, then moves navigation to HOME, so the user is not
                // left on the tab that was just hidden.
                PillButton(
                    "Hide this tab",
                    null,
                    Modifier,
                    false,
                    onClick = {
                        Settings.showYouTube = false
                        Nav.select(Tab.HOME)
                    }
                )
            }
        }
    }
}

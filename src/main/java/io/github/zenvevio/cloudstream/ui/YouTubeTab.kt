package io.github.zenvevio.cloudstream.ui

/** Session flag: on TV auto-opens YouTube on first visit only. */
internal object YouTubeTab { var opened = false }

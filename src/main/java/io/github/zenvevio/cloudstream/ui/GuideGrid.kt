/*
 * Draws a twelve-hour TV guide in which channel labels stay fixed on the left while a shared
 * horizontal scroll moves the time ruler and every programme row together. GuideGrid picks a
 * half-hour-aligned time window and derives its size values from the `wide` flag. It then lays out
 * a ruler row and a LazyColumn of channel rows whose programmes it asks LiveTv for. xFor turns a
 * timestamp into a dp offset from the window start, so ruler labels, programme blocks and the
 * "now" line all line up on one scale.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.LiveTv
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Length of the visible window; 12 hours at 4 px per minute gives 720 × 4 = 2880 dp of scrollable
 * width.
 */
private const val HOURS = 12
private const val HALF_HOUR = 30 * 60_000L

/** Horizontal guide: channel names stay pinned on the left while time scrolls. */
@Composable
fun GuideGrid(
    channels: List<LiveTv.Channel>,
    now: Long,
    guideVersion: Int,
    wide: Boolean,
    onPlay: (LiveTv.Channel) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The window is kept until guideVersion changes. For example, a clock at 10:47 floors to
    // 10:30, and stepping back half an hour gives 10:00, so the window runs from 10:00 to 22:00.
    // The flooring works on epoch milliseconds, not local time.
    val windowStart = remember(guideVersion) {
        (System.currentTimeMillis() / HALF_HOUR) * HALF_HOUR - HALF_HOUR  // 30 min of context before now
    }
    // The end is derived from windowStart, so every remember keyed on windowStart also covers
    // windowEnd.
    val windowEnd = windowStart + HOURS * 3_600_000L
    // Wide layouts use more dp per minute, taller rows and a wider label column, where the logo is
    // also shown.
    val pxPerMin = if (wide) 4f else 3f
    val rowH = if (wide) 64.dp else 58.dp
    val labelW = if (wide) 200.dp else 112.dp
    // Full strip width; every row's inner Box uses it, so all rows scroll the same distance.
    val totalW = xFor(windowStart, pxPerMin, windowEnd)
    // `now` can move past the remembered window, so this marker drifts right until guideVersion
    // resets windowStart.
    val nowX = xFor(windowStart, pxPerMin, now)
    val scroll = rememberScrollState()
    // Remembered once per composition with the default locale's 24-hour pattern. It is reused for
    // ruler labels and programme times.
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    Column(
        modifier
            .background(Palette.surface, RoundedCornerShape(14.dp))
            .border(1.dp, Palette.outline.copy(alpha = .5f), RoundedCornerShape(14.dp)),
    ) {
        // Time ruler (scrolls with the body) + pinned "Today" corner.
        Row(Modifier.fillMaxWidth().height(34.dp).background(Palette.surfaceHigh, RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))) {
            // Has the same width as the channel labels, so the ruler's time axis starts where the
            // programme strips start.
            Box(Modifier.width(labelW).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                Text("Today", Modifier.padding(start = 12.dp), color = Palette.muted, style = MaterialTheme.typography.labelMedium)
            }
            // This Box and every row strip share the one `scroll` state, which keeps ruler and
            // rows in step.
            Box(Modifier.weight(1f).fillMaxHeight().horizontalScroll(scroll)) {
                Box(Modifier.width(totalW).fillMaxHeight()) {
                    var t = windowStart
                    while (t < windowEnd) {
                        // The label is bold only when the epoch timestamp is an exact multiple of
                        // an hour.
                        val onHour = t % 3_600_000L == 0L
                        Text(
                            timeFmt.format(Date(t)),
                            Modifier.offset(x = xFor(windowStart, pxPerMin, t) + 6.dp).align(Alignment.CenterStart),
                            color = if (onHour) Color.White else Palette.muted,
                            fontWeight = if (onHour) FontWeight.Bold else FontWeight.Normal,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Ticks are at half-hour steps from windowStart, which gives 24 labels for
                        // a 12-hour window.
                        t += HALF_HOUR
                    }
                    // "now" marker line in the ruler
                    Box(Modifier.offset(x = nowX).width(2.dp).fillMaxHeight().background(Palette.accent))
                }
            }
        }

        LazyColumn(Modifier.fillMaxSize()) {
            // keys is looked up by the same index as channels. LazyColumn needs each key to be
            // distinct.
            val keys = uniqueKeys(channels) { it.key }
            items(channels.size, key = { keys[it] }) { idx ->
                val ch = channels[idx]
                // Programmes are fetched again only when the channel, guideVersion or windowStart
                // changes, not on every recomposition.
                val progs = remember(ch, guideVersion, windowStart) { LiveTv.programmes(ch, windowStart, windowEnd) }

                Row(Modifier.fillMaxWidth().height(rowH)) {
                    // Pinned channel label
                    Row(
                        Modifier.width(labelW).fillMaxHeight()
                            .card(RoundedCornerShape(8.dp), 1.02f) { onPlay(ch) }
                            .padding(horizontal = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The logo appears only in the wide layout; the narrow label holds just
                        // the name, on up to two lines.
                        if (wide) ChannelLogo(ch, 34.dp)
                        Text(ch.name, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }

                    // Scrolling programme strip
                    Box(Modifier.weight(1f).fillMaxHeight().horizontalScroll(scroll)) {
                        Box(Modifier.width(totalW).fillMaxHeight()) {
                            // With no programmes, a single outlined placeholder spans the strip,
                            // with 3 dp inset on each side. The forEach below then draws nothing,
                            // but the now marker is still drawn.
                            if (progs.isEmpty()) {
                                Box(
                                    Modifier.padding(3.dp).width(totalW - 6.dp).fillMaxHeight()
                                        .border(1.dp, Palette.outline, RoundedCornerShape(8.dp)),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    Text("No guide information", color = Palette.muted, style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.padding(start = 10.dp))
                                }
                            }
                            // Start and stop are clamped to the window before positioning. At 4 px
                            // per minute, a 10:30–11:00 show on a 10:00 window gives x0 = 120 dp
                            // and x1 = 240 dp, so the block sits at 122 dp and is 116 dp wide. A
                            // show that began at 09:40 starts at 0.
                            progs.forEach { p ->
                                val x0 = xFor(windowStart, pxPerMin, p.start.coerceAtLeast(windowStart))
                                val x1 = xFor(windowStart, pxPerMin, p.stop.coerceAtMost(windowEnd))
                                // The range is half-open, so at exactly p.stop the programme
                                // counts as ended and not live.
                                val live = now in p.start until p.stop
                                val ended = now >= p.stop // already over, title is dimmed
                                // The click lambda given to card passes the row's channel, not the
                                // programme. The width is kept at 2 dp or more, so very short
                                // slots still show.
                                Column(
                                    Modifier
                                        .offset(x = x0 + 2.dp)
                                        .padding(vertical = 3.dp)
                                        .width(((x1 - x0) - 4.dp).coerceAtLeast(2.dp))
                                        .fillMaxHeight()
                                        .card(RoundedCornerShape(8.dp), 1.03f) { onPlay(ch) }
                                        .background(if (live) Palette.accent.copy(alpha = .22f) else Palette.surfaceHigh, RoundedCornerShape(8.dp))
                                        .padding(horizontal = 8.dp, vertical = 5.dp),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // Ended titles are dimmed. The time line below shows the real
                                    // start and stop, not the clamped ones.
                                    Text(p.title, style = MaterialTheme.typography.labelLarge, color = if (ended) Palette.muted else Color.White,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text("${timeFmt.format(Date(p.start))} – ${timeFmt.format(Date(p.stop))}", color = Palette.muted,
                                        style = MaterialTheme.typography.labelSmall, maxLines = 1)
                                }
                            }
                            // "now" marker line across rows
                            Box(Modifier.offset(x = nowX).width(2.dp).fillMaxHeight().background(Palette.accent))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Converts elapsed minutes since the window start into dp. For example, 90 minutes at 3 px per
 * minute is 270 dp, and times before windowStart give negative offsets.
 */
private fun xFor(windowStart: Long, pxPerMin: Float, t: Long): Dp =
    ((t - windowStart) / 60_000f * pxPerMin).dp

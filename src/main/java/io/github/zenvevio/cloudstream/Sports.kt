/*
 * Collects sports data for the app. Per-sport requests to a public scoreboard endpoint are turned
 * into Match cards. Later per-card calls to a summary endpoint add timeline events and channels,
 * and an RSS search feed gives headlines per filter group. matches() walks the feeds table through
 * fetch() and match(), which set the eventId and sportPath that events() and channels() later
 * need. All network work runs on the IO dispatcher, and any failure ends in an empty or fallback
 * list rather than an exception.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sports — in-app scores and news. Matches come from ESPN's scoreboard
 * header endpoint, grouped by the app's sport filter; headlines are fetched
 * per group. Every fetch is silently empty on failure.
 */
object Sports {

    /**
     * A single sport card.
     */
    data class Match(
        /** Event uid (or id) joined with the competition id. */
        val id: String,
        /** The filter group the card belongs to (Cricket, Football, …). */
        val group: String,
        /** The league line of the card. */
        val league: String,
        /** The match description line; falls back to the league. */
        val title: String,
        /** pre | in | post — drives live/upcoming/ended badges. */
        val state: String,
        /** Summary text, falling back to the status type's short detail,
         *  then its description. */
        val status: String,
        /** Epoch millis of the scheduled start; 0 when unparseable. */
        val start: Long,
        val location: String?,
        val link: String?,
        val sides: List<Side>,
        /** Status detail, note lines and the broadcast line. */
        val notes: List<String>,
        /** Running football minute parsed from the feed's clock. */
        val minute: Int? = null,
        /** ESPN event id + the sport's endpoint path, for the summary call. */
        val eventId: String? = null,
        val sportPath: String? = null,
        /** Broadcast channel listed on the scoreboard row. */
        val broadcast: String? = null,
    ) {
        /**
         * True only for state "in". A state outside pre/in/post, including a blank one, leaves all
         * three flags false.
         */
        val live get() = state == "in"
        val upcoming get() = state == "pre"
        val finished get() = state == "post"
    }

    /**
     * One competitor on a card, built in match() from a competitors entry; a blank logo or score
     * becomes null.
     */
    data class Side(
        /** Display name, e.g. "England". */
        val name: String,
        /** Short form, e.g. "ENG". */
        val short: String,
        val logo: String?,
        val score: String?,
        val winner: Boolean,
        /** Per-period scores from the competitor's linescores. */
        val sets: List<String> = emptyList(),
    )

    /**
     * One headline from news(); time is epoch millis, and 0 when the publication date does not
     * parse.
     */
    data class News(
        val title: String,
        val source: String?,
        val link: String,
        val time: Long,
    )

    /** A timeline event from the match summary — a goal or red card only. */
    data class Event(
        val minute: Int,
        /** Index into Match.sides; 0 when the team isn't matched. */
        val side: Int,
        /** "Scorer · Team", or the feed's event text as a fallback. */
        val text: String,
        val goal: Boolean,
    )

    /** Filter group → ESPN sport and optional league. */
    private data class Feed(
        val group: String,
        val sport: String,
        val league: String? = null,
    )

    /**
     * Order matters: groups keeps first-seen order, and matches() fetches feeds in this order
     * before sorting. Two rows share "American football", so that group merges NFL and college
     * cards.
     */
    private val feeds: List<Feed> = listOf(
        Feed("Football", "soccer"),
        Feed("Cricket", "cricket"),
        Feed("Basketball", "basketball", "nba"),
        Feed("American football", "football", "nfl"),
        Feed("American football", "football", "college-football"),
        Feed("Tennis", "tennis"),
        Feed("Ice hockey", "hockey"),
        Feed("MMA", "mma"),
        Feed("Baseball", "baseball"),
        Feed("F1", "racing", "f1"),
        Feed("Golf", "golf", "pga"),
    )

    /**
     * distinct() drops the repeated group, leaving ten names in feed order.
     */
    val groups: List<String> = feeds.map { it.group }.distinct()

    /** ESPN's API host (`cs.espn`) and the news search host (`cs.news`). */
    private val espn get() = System.getProperty("cs.espn") ?: "https://site.web.api.espn.com"
    private val newsBase get() = System.getProperty("cs.news") ?: "https://news.google.com"

    /** Per-group news query; groups not listed use their own name. */
    private val newsQuery: Map<String, String> = mapOf(
        "Football" to "football soccer",
        "American football" to "NFL",
        "Ice hockey" to "NHL hockey",
        "MMA" to "UFC MMA",
        "F1" to "Formula 1",
    )

    /**
     * Today's matches across the grouped feeds. One failing sport yields no
     * cards rather than failing the whole Sports section.
     */
    suspend fun matches(): List<Match> = withContext(Dispatchers.IO) {
        // A feed that throws contributes nothing. sortedWith is stable, so finished cards, all
        // keyed 0L, keep feed order. For example, a live card ranks 0, and a pre card starting at
        // 1000 comes before one at 2000. A card with a blank state ranks 2 but is still ordered by
        // its start.
        feeds.flatMap { feed ->
            runCatching { fetch(feed) }.getOrElse { emptyList() }
        }.sortedWith(
            // Live first, then upcoming (soonest first), then finished.
            compareBy<Match> { if (it.live) 0 else if (it.upcoming) 1 else 2 }
                .thenBy { if (it.finished) 0L else it.start },
        )
    }

    /**
     * Builds the cards for one feed by walking sports, then leagues, then events. A missing array
     * at any level yields no cards for that branch rather than an error.
     */
    private suspend fun fetch(f: Feed): List<Match> {
        // The header endpoint lists every league in the sport, with its events.
        val lg = if (f.league == null) "" else "&league=${f.league}"
        // Request and JSON parse errors throw out of fetch and are caught per feed in matches().
        val res = app.get(
            "$espn/apis/v2/scoreboard/header" +
                "?sport=${f.sport}$lg&lang=en&region=us",
            timeout = 15,
        )
        val root = JSONObject(res.text)
        val out = mutableListOf<Match>()
        val sports = root.optJSONArray("sports") ?: return out
        for (s in 0 until sports.length()) {
            val leagues = sports.getJSONObject(s).optJSONArray("leagues") ?: continue
            for (l in 0 until leagues.length()) {
                val lgObj = leagues.getJSONObject(l)
                // optString gives an empty string for a missing key, so the name falls through
                // shortName, name and abbreviation and can end up blank.
                val name = lgObj.optString("shortName").ifBlank {
                    lgObj.optString("name")
                }.ifBlank { lgObj.optString("abbreviation") }
                val events = lgObj.optJSONArray("events") ?: continue
                for (e in 0 until events.length()) {
                    // A malformed event is skipped, not the whole league.
                    runCatching {
                        // The sport is passed on so that live soccer cards get a minute and every
                        // card carries the path that events() and channels() need.
                        out += match(events.getJSONObject(e), f.group, name, f.sport)
                    }
                }
            }
        }
        return out
    }

    /**
     * Turns one event object into a Match without any I/O. With a null sport no minute is derived
     * and sportPath stays null. events() then returns an empty list, and channels() falls back to
     * the listed broadcast.
     */
    internal fun match(e: JSONObject, group: String, league: String, sport: String? = null): Match {
        val status = e.optJSONObject("fullStatus")
        val type = status?.optJSONObject("type")
        // A top-level status string wins over the nested state; with neither present, the state is
        // blank.
        val state = e.optString("status").ifBlank { type?.optString("state") ?: "" }
        val raw = objects(e.optJSONArray("competitors")).sortedBy { it.optBoolean("isHome") }
        // Events with more than two competitors get a second ordering pass.
        val competitors = raw.let {
            if (it.size > 2) it.sortedBy { c -> c.optBoolean("isHome") } else it
        }
        // Side order follows the sort above. optBoolean is false when isHome is absent, and false
        // sorts before true, so the home side comes last.
        val sides = competitors.map {
            Side(
                name = it.optString("displayName").ifBlank { it.optString("name") },
                short = it.optString("abbreviation").ifBlank {
                    it.optString("shortDisplayName")
                },
                logo = it.optString("logo").ifBlank {
                    it.optString("logoDark")
                }.takeIf { l -> l.isNotBlank() },
                score = it.optString("score").takeIf { s -> s.isNotBlank() },
                winner = it.optBoolean("winner"),
                sets = objects(it.optJSONArray("linescores"))
                    .map { l -> l.optString("displayValue") },
            )
        }
        // Takes the first non-blank of summary, shortDetail and description; with no type object
        // the last two are blank.
        val statusText = e.optString("summary").ifBlank {
            type?.optString("shortDetail") ?: ""
        }.ifBlank { type?.optString("description") ?: "" }
        // Note lines: the status detail when it adds to the status text,
        // then the feed's notes, then the broadcast line.
        val notes = mutableListOf<String>()
        // After the detail, at most the last four kept notes are added, so six qualifying notes
        // lose their first two; the broadcast line always comes last.
        type?.optString("detail")?.let { d ->
            if (d.isNotBlank() && d != statusText) notes.add(d)
        }
        // Notes arrive classified ("toss", "closeofplay", "matchdays"…) or
        // untagged; keep those types and untagged ones, drop other tags.
        objects(e.optJSONArray("notes"))
            .filter { it.optString("type").let { t ->
                t in setOf("toss", "closeofplay", "matchdays", "event") || t.isBlank()
            } }
            .map { it.optString("text") }
            .filter { it.isNotBlank() }
            .takeLast(4)
            .forEach { notes.add(it) }
        // The broadcast becomes both an "On X" note line and the card's own broadcast field, which
        // channels() falls back to.
        val broadcast = e.optString("broadcast")
        if (broadcast.isNotBlank()) notes.add("On $broadcast")
        // Card title = the specific match line; the league line keeps the
        // competition name.
        val title = listOf(
            e.optString("description"),
            e.optString("title"),
            e.optString("name"),
        ).firstOrNull { it.isNotBlank() && it.length > 3 } ?: league
        // Id is the uid (else the id), a "|" and the competition id; id "401" with no
        // competitionId gives "401|".
        val uid = e.optString("uid").ifBlank { e.optString("id") } +
            "|" + e.optString("competitionId")
        // Only live soccer cards get a minute. optString returns "" rather than null, so the
        // "clock" fallback is used only when fullStatus is missing altogether.
        val minute = if (state == "in" && sport == "soccer") {
            minuteOf(
                status?.optString("displayClock")
                    ?: e.optString("clock"),
            )
        } else null
        // start is 0 when the date does not parse, which puts an undated pre card first among
        // upcoming cards in matches().
        return Match(
            id = uid,
            group = group,
            league = league,
            title = title,
            state = state,
            status = statusText,
            start = parseTime(e.optString("date")),
            location = e.optString("location").takeIf { it.isNotBlank() },
            link = e.optString("link").takeIf { it.isNotBlank() },
            sides = sides,
            notes = notes,
            minute = minute,
            eventId = e.optString("id").takeIf { it.isNotBlank() },
            sportPath = sport,
            broadcast = broadcast.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Running minute from a match clock: either a "17'" style display or a
     * bare number of seconds. Null when neither form yields a minute.
     */
    internal fun minuteOf(clock: String?): Int? {
        // Trimming means a whitespace-only clock returns null, just like a missing one.
        val c = clock?.trim().orEmpty()
        if (c.isEmpty()) return null
        // Minute display: "17'" → 17.
        Regex("""^(\d{1,3})'""").find(c)?.let { return it.groupValues[1].toInt() }
        // Seconds form: "1053" → 17; anything under a minute stays null.
        c.toDoubleOrNull()?.let { s ->
            val m = (s / 60).toInt()
            // Worked cases: "17'" gives 17, and "45'+2'" gives 45 from the regex prefix. "1053"
            // gives 1053/60 = 17.55, truncated to 17. "30" gives 0 and falls through to null, and
            // "90+3" matches neither form and is null.
            if (m > 0) return m
        }
        return null
    }

    /**
     * Goals and red cards for a card's timeline, from ESPN's summary
     * endpoint. Empty on any failure.
     */
    suspend fun events(m: Match): List<Event> = withContext(Dispatchers.IO) {
        // Without an event id or sport path there is nothing to request, so the card gets no
        // timeline.
        val id = m.eventId ?: return@withContext emptyList()
        val sport = m.sportPath ?: return@withContext emptyList()
        runCatching {
            val res = app.get(
                "$espn/apis/site/v2/sports/$sport/all/summary" +
                    "?event=$id",
                timeout = 15,
            )
            // Team names are passed in card order so parseEvents can map each event's team back to
            // a side index.
            parseEvents(JSONObject(res.text), m.sides.map { it.name })
        }.getOrElse { emptyList() }
    }

    /**
     * Keeps goals (a scoring play, or type text containing "goal") and red cards from keyEvents,
     * in feed order. Any event whose clock yields no minute through minuteOf is skipped.
     */
    internal fun parseEvents(json: JSONObject, sides: List<String>): List<Event> {
        val out = mutableListOf<Event>()
        for (ke in objects(json.optJSONArray("keyEvents"))) {
            val typeText = ke.optJSONObject("type")?.optString("text").orEmpty()
            val goal = ke.optBoolean("scoringPlay") ||
                typeText.contains("goal", ignoreCase = true)
            val red = typeText.contains("red card", ignoreCase = true)
            if (!goal && !red) continue
            val minute = minuteOf(ke.optJSONObject("clock")?.optString("displayValue")) ?: continue
            val teamName = ke.optJSONObject("team")?.optString("displayName").orEmpty()
            // Names are compared ignoring case. A team that matches no side gives -1, which is
            // raised to 0, so the event is placed on the first side.
            val side = sides.indexOfFirst { it.equals(teamName, true) }.coerceAtLeast(0)
            val who = objects(ke.optJSONArray("participants")).firstOrNull()
                ?.optJSONObject("athlete")?.optString("displayName")
            // Joins the first participant with the team: scorer "A. Player" of "Home FC" reads "A.
            // Player · Home FC". With neither present, the event's type text is used.
            val text = listOfNotNull(who, teamName.takeIf { it.isNotBlank() })
                .joinToString(" · ").ifBlank { typeText }
            out += Event(minute, side, text, goal)
        }
        return out
    }

    /**
     * Channels carrying a match, from the summary's broadcasts. Falls back to
     * the match's listed channel when the call yields none.
     */
    suspend fun channels(m: Match): List<String> = withContext(Dispatchers.IO) {
        // With no event id or sport path, the listed broadcast, if any, is the only channel.
        val id = m.eventId ?: return@withContext listOfNotNull(m.broadcast)
        val sport = m.sportPath ?: return@withContext listOfNotNull(m.broadcast)
        // A failed call and an empty result both end, through ifEmpty, in the listed broadcast.
        runCatching {
            val res = app.get(
                "$espn/apis/site/v2/sports/$sport/all/summary" +
                    "?event=$id",
                timeout = 15,
            )
            val root = JSONObject(res.text)
            val out = mutableListOf<String>()
            for (b in objects(root.optJSONArray("broadcasts"))) {
                val media = b.optJSONObject("media")
                // Prefers the media short name, then the station; entries with neither are
                // dropped, and distinct() removes repeats across broadcast rows.
                val name = media?.optString("shortName")?.takeIf { it.isNotBlank() }
                    ?: b.optString("station").takeIf { !it.isNullOrBlank() }
                if (name != null) out += name
            }
            out.distinct()
        }.getOrElse { emptyList() }
            .ifEmpty { listOfNotNull(m.broadcast) }
    }

    /**
     * Skips array entries that are not objects, and a null array gives an empty list, so callers
     * can pass optJSONArray results straight in.
     */
    private fun objects(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        val out = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(out::add)
        return out
    }

    /** Epoch millis from ESPN's date strings; 0 when unparseable. */
    private fun parseTime(iso: String): Long = runCatching {
        // A minute-precision time ending in Z fails the first parse and succeeds after ":00" is
        // inserted before the Z. Anything else that fails, a blank string included, becomes 0.
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    }.recoverCatching {
        // Retry with seconds added before the zone designator.
        OffsetDateTime.parse(
            iso.replace("Z", ":00Z"),
        ).toInstant().toEpochMilli()
    }.getOrElse { 0L }

    /**
     * Newest headlines for a group. Empty on any failure.
     */
    suspend fun news(group: String?): List<News> = withContext(Dispatchers.IO) {
        runCatching {
            // A mapped query replaces the group name, so "F1" searches "Formula 1", which encodes
            // as "Formula+1"; other groups search their own name.
            val q = java.net.URLEncoder.encode(
                group?.let { newsQuery[it] ?: it } ?: "sports", "UTF-8",
            )
            val res = app.get(
                "$newsBase/rss/search?q=$q&hl=en-GB&gl=GB&ceid=GB:en",
                timeout = 15,
            )
            // The XML parser keeps RSS elements such as link as text-bearing elements, where an
            // HTML parse would treat link as an empty tag.
            val root = org.jsoup.Jsoup.parse(res.text, "", org.jsoup.parser.Parser.xmlParser())
            // Only the first twelve items are read; an item with neither link nor guid is dropped.
            root.select("item").take(12).mapNotNull { item ->
                val link = item.selectFirst("link")?.text()
                    ?: item.selectFirst("guid")?.text()
                    ?: return@mapNotNull null
                // "Win 2-1 - Local Paper" becomes "Win 2-1". "Win 2-1 - Some-Source" stays whole,
                // because the text after the final " - " must contain no hyphen.
                News(
                    // The trailing " - source" suffix duplicates the
                    // <source> element, so strip it before display.
                    title = item.selectFirst("title")?.text().orEmpty()
                        .replace(Regex(" - [^-]+$"), ""),
                    source = item.selectFirst("source")?.text(),
                    link = unescape(link),
                    time = runCatching {
                        // pubDate is read as RFC 1123; a missing or differently shaped date gives
                        // time 0.
                        java.time.ZonedDateTime.parse(
                            item.selectFirst("pubDate")?.text().orEmpty(),
                            java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME,
                        ).toInstant().toEpochMilli()
                    }.getOrElse { 0L },
                )
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Used on links only. The replacements run in the order written, and the result is trimmed.
     */
    private fun unescape(s: String): String = s
        // Strip CDATA wrappers.
        .replace("<![CDATA[", "").replace("]]>", "")
        // Decode the common XML entities.
        .replace("&amp;", "&").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&apos;", "'")
        .replace("&lt;", "<").replace("&gt;", ">")
        .trim()
}

/*
 * Stores one profile's watch history, per-episode resume points, bookmarks and user lists as JSON
 * strings in a SharedPreferences file whose name comes from Profiles. Reads go through read, which
 * decodes with the shared Jackson mapper and caches the result until the stored string changes.
 * Writes go through write, or through a single multi-key edit, and then call every registered
 * listener. Mutating methods are synchronized on the object so their read-modify-write steps don't
 * interleave. Titles are matched by apiName and url, and episodes are keyed as
 * "apiName|episodeData".
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import android.content.SharedPreferences
import com.fasterxml.jackson.core.type.TypeReference
import com.elvarex.cloudstream3.mapper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Watch history, progress, bookmarks and lists, persisted per profile as JSON in a profile-scoped prefs file. */
object Library {
    /**
     * Fraction of duration at or above which an episode counts as watched; it is also the
     * exclusive upper bound of the resumable range.
     */
    const val WATCHED_AT = 0.8

    /**
     * Copy-on-write, so a listener can unregister itself while forEach is still iterating.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    init {
        // Reset the stamp index on every change; the next read rebuilds it.
        onChange { stampIndex = null }
    }

    /**
     * The returned function removes exactly this listener; call it when the observer goes away.
     */
    fun onChange(listener: () -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    @PublishedApi
    internal fun file(): Pair<String, SharedPreferences> {
        // Resolved on every call, so switching profile changes the file without resetting this
        // object; the name also prefixes cache keys.
        val name = Profiles.file("library")
        return name to App.context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /** Last decoded value per prefs key, reused while the stored JSON is unchanged. */
    @PublishedApi
    internal val parsed = ConcurrentHashMap<String, Pair<String, Any>>()

    private inline fun <reified T> read(key: String, default: T): T {
        val (prefix, prefs) = file()
        val json = prefs.getString(key, null) ?: return default
        // Including the file name keeps two profiles with the same key from sharing a decoded
        // value.
        val ck = "$prefix|$key"
        // Reused only when the cached JSON equals the stored string exactly; any write changes the
        // string and forces a fresh decode.
        parsed[ck]?.let { if (it.first == json) @Suppress("UNCHECKED_CAST") return (it.second as T) }
        // Malformed JSON becomes null instead of throwing, so the caller gets the default and
        // nothing is cached.
        val v = runCatching { mapper.readValue(json, object : TypeReference<T>() {}) }.getOrNull()
        return if (v != null) { parsed[ck] = json to v; v } else default
    }

    private fun write(key: String, value: Any?) {
        // apply() updates the in-memory prefs at once and persists in the background, so listeners
        // called next already read the new value.
        file().second.edit().putString(key, mapper.writeValueAsString(value)).apply()
        listeners.forEach { it() }
    }

    /**
     * Newest first.
     */
    fun history(): List<WatchEntry> =
        read(
            "history",
            emptyList<WatchEntry>(),
        ).sortedByDescending { it.updatedAt }

    /** History entries that can be resumed (progress 2%–<80%). */
    fun continueWatching(): List<WatchEntry> = history().filter { it.progress in 0.02..<WATCHED_AT }

    /**
     * History holds one entry per title, so the first match is the only one.
     */
    fun lastWatched(
        apiName: String,
        url: String,
    ): WatchEntry? = history().firstOrNull { it.apiName == apiName && it.url == url }

    /** Resume point for one episode, or null if never opened. */
    fun progress(
        apiName: String,
        episodeData: String,
    ): Progress? = read("progress", emptyMap<String, Progress>())["$apiName|$episodeData"]

    @Synchronized
    fun record(entry: WatchEntry) {
        // New entry first and any older entry for the same title dropped, then capped at 500, so
        // the oldest titles fall off.
        val list =
            buildList {
                add(entry)
                addAll(history().filterNot { it.apiName == entry.apiName && it.url == entry.url })
            }.take(500)
        write("history", list)

        // Only this episode's key changes; resume points for other episodes survive.
        val prog = read("progress", emptyMap<String, Progress>()).toMutableMap()
        prog["${entry.apiName}|${entry.episodeData}"] = Progress(entry.position, entry.duration)
        write("progress", prog)
    }

    @Synchronized
    fun removeHistory(
        apiName: String,
        url: String,
    ) {
        write("history", history().filterNot { it.apiName == apiName && it.url == url })
        // Resume points are left untouched.
    }

    @Synchronized
    fun clearHistory() = write("history", emptyList<WatchEntry>())

    /** Drops a title from the Up next row, which is built from its history entry. */
    fun removeUpNext(apiName: String, url: String) = removeHistory(apiName, url)

    /**
     * Mark the given episodes fully watched and move the title to the top of history
     * with the last episode as a finished entry. Both are written in one edit, with one UI refresh.
     */
    @Synchronized
    fun markWatched(
        apiName: String,
        url: String,
        name: String,
        posterUrl: String?,
        episodes: List<Pair<String, String?>>,
    ) {
        // Returning here also guarantees that episodes.last() and the !! below succeed.
        if (episodes.isEmpty()) return

        val prog = read("progress", emptyMap<String, Progress>()).toMutableMap()
        episodes.forEach { (data, _) ->
            val duration = prog["$apiName|$data"]?.duration?.takeIf { it > 0 } ?: 1.0
            prog["$apiName|$data"] = Progress(duration, duration)
        }

        val (finalData, finalLabel) = episodes.last()
        // Non-null because the loop above just set every listed episode's key.
        val finalDur = prog["$apiName|$finalData"]!!.duration
        val entry =
            WatchEntry(
                apiName,
                url,
                name,
                posterUrl,
                finalData,
                finalLabel,
                finalDur,
                finalDur,
                System.currentTimeMillis(),
            )

        // Both keys go in one editor with one apply; history() here still reads the value from
        // before this edit.
        file()
            .second
            .edit()
            .putString("progress", mapper.writeValueAsString(prog))
            .putString(
                "history",
                mapper.writeValueAsString(
                    (listOf(entry) + history().filterNot { it.apiName == apiName && it.url == url })
                        .take(500),
                ),
            ).apply()
        listeners.forEach { it() }
    }

    /** Un-watch exact episodes: drop their resume points and drop the title's history entry. */
    @Synchronized
    fun markUnwatched(
        apiName: String,
        url: String,
        episodes: List<String>,
    ) {
        val prog = read("progress", emptyMap<String, Progress>()).toMutableMap()
        // Keys that are not present are skipped silently.
        episodes.forEach { prog.remove("$apiName|$it") }

        // No 500 cap is needed because filtering only shrinks the list.
        file()
            .second
            .edit()
            .putString("progress", mapper.writeValueAsString(prog))
            .putString(
                "history",
                mapper.writeValueAsString(
                    history()
                        .filterNot { it.apiName == apiName && it.url == url },
                ),
            ).apply()
        listeners.forEach { it() }
    }

    /**
     * Runs every listener, including the one that clears stampIndex, without writing anything.
     */
    fun notifyChanged() = listeners.forEach { it() }

    /** Nesting depth of [pauseRecompute]; while above 0, [setWatched] holds its listener call. */
    private var paused = 0
    private var heldChange = false

    /** Holds the change listeners during a batch of [setWatched] calls, until [pauseResume]. */
    @Synchronized fun pauseRecompute() { paused++ }

    /** Ends a batch; listeners run once if anything changed in it. */
    fun pauseResume() {
        val fire = synchronized(this) { --paused == 0 && heldChange.also { heldChange = false } }
        if (fire) notifyChanged()
    }

    /** Marks one episode fully watched (resume point at its end) or unwatched (resume point dropped). */
    @Synchronized
    fun setWatched(apiName: String, episodeData: String, watched: Boolean) {
        val prog = read("progress", emptyMap<String, Progress>()).toMutableMap()
        val key = "$apiName|$episodeData"
        if (watched) prog[key] = (prog[key]?.duration?.takeIf { it > 0 } ?: 1.0).let { Progress(it, it) } else prog.remove(key)
        file().second.edit().putString("progress", mapper.writeValueAsString(prog)).apply()
        if (paused > 0) heldChange = true else notifyChanged()
    }

    /** Marks a single entry's episode watched. */
    fun markWatched(e: WatchEntry) = markWatched(e.apiName, e.url, e.name, e.posterUrl, listOf(e.episodeData to e.episodeLabel))

    /** Finished ⇢ true (no episode label), false (with episode label), null (not finished). */
    @Volatile private var stampIndex: Map<String, Boolean>? = null

    /**
     * Built from finished history entries and reused until the next change clears it; a title with
     * no finished entry gives null. Example: a finished entry labelled "E5" gives false.
     */
    fun titleFinished(
        apiName: String,
        url: String,
    ): Boolean? =
        (
            stampIndex ?: synchronized(this) {
                stampIndex ?: history()
                    .filter { it.finished }
                    .associate { "${it.apiName}|${it.url}" to (it.episodeLabel == null) }
                    .also { stampIndex = it }
            }
        )["$apiName|$url"]

    fun isWatched(
        apiName: String,
        episodeData: String,
    ): Boolean {
        val p = progress(apiName, episodeData) ?: return false
        // A zero duration counts as unwatched and avoids dividing by zero. Example: 960 / 1200 =
        // 0.8, so the episode is watched.
        return p.duration > 0 && p.position / p.duration >= WATCHED_AT
    }

    /**
     * Most recently added first.
     */
    fun bookmarks(): List<Bookmark> = read("bookmarks", emptyList<Bookmark>()).sortedByDescending { it.addedAt }

    fun isBookmarked(
        apiName: String,
        url: String,
    ) = bookmarks().any { it.apiName == apiName && it.url == url }

    /**
     * Oldest list first, so display order stays stable when lists are edited.
     */
    fun lists(): List<UserList> = read("lists", emptyList<UserList>()).sortedBy { it.createdAt }

    @Synchronized
    fun createList(name: String): UserList {
        // createdAt and updatedAt share one timestamp.
        val now = System.currentTimeMillis()
        val created =
            UserList(
                id = UUID.randomUUID().toString().take(8),
                name = name.trim().ifBlank { "My list ${lists().size + 1}" },
                items = emptyList(),
                createdAt = now,
                updatedAt = now,
            )
        write("lists", lists() + created)
        return created
    }

    @Synchronized
    fun renameList(
        id: String,
        name: String,
    ) = write(
        "lists",
        lists().map {
            if (it.id == id) {
                it.copy(
                    name = name.trim().ifBlank { it.name },
                    updatedAt = System.currentTimeMillis(),
                )
            } else {
                it
            }
        },
    )

    @Synchronized
    fun deleteList(id: String) = write("lists", lists().filterNot { it.id == id })

    @Synchronized
    fun toggleInList(
        id: String,
        b: Bookmark,
    ): Boolean {
        // Set inside the lambda; it stays false when no list has this id, though lists are still
        // rewritten.
        var added = false
        write(
            "lists",
            lists().map { list ->
                if (list.id != id) return@map list
                // Membership is by apiName and url only; other Bookmark fields are ignored.
                val inList = list.items.any { it.apiName == b.apiName && it.url == b.url }
                added = !inList
                list.copy(
                    items =
                        if (inList) {
                            list.items.filterNot { it.apiName == b.apiName && it.url == b.url }
                        } else {
                            // Newly added items go to the front.
                            listOf(b) + list.items
                        },
                    updatedAt = System.currentTimeMillis(),
                )
            },
        )
        return added
    }

    /**
     * Returns the ids of every list that contains this title.
     */
    fun listsWith(
        apiName: String,
        url: String,
    ): Set<String> =
        lists().filter { list -> list.items.any { it.apiName == apiName && it.url == url } }.map { it.id }.toSet()

    @Synchronized
    fun toggleBookmark(b: Bookmark): Boolean {
        val list = bookmarks()
        // Same identity rule as lists: apiName and url.
        val exists = list.any { it.apiName == b.apiName && it.url == b.url }
        write(
            "bookmarks",
            if (exists) {
                list.filterNot { it.apiName == b.apiName && it.url == b.url }
            } else {
                listOf(b) + list
            },
        )
        // True means the bookmark was added, false means it was removed.
        return !exists
    }
}

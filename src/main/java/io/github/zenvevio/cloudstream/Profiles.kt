package io.github.zenvevio.cloudstream

import android.content.Context
import com.fasterxml.jackson.core.type.TypeReference
import com.elvarex.cloudstream3.mapper
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** Profiles + the kid-proofing model. */
object Profiles {
    /**
     * Also the id of the profile whose data lives in the unsuffixed legacy files (see file()).
     */
    const val DEFAULT = "default"
    private val prefs get() = App.context.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    /// Change signal: listeners re-apply when profiles change.
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Returns a function that unsubscribes the listener. The copy-on-write list lets a listener
     * unsubscribe while the listeners are being notified.
     */
    fun onChange(listener: () -> Unit): () -> Unit { listeners.add(listener); return { listeners.remove(listener) } }
    /**
     * The adult filter is synced before the listeners run, so they see the new profile's state.
     */
    private fun changed() { ContentFilter.syncAdult(); listeners.forEach { it() } }

    fun all(): List<Profile> {
        // A missing, unparseable or empty stored list falls back to the single default profile.
        prefs.getString("list", null)?.let { raw ->
            runCatching { mapper.readValue(raw, object : TypeReference<List<Profile>>() {}) }
                .getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // Because of this fallback, all() never returns an empty list, so first() is always safe.
        return listOf(Profile(DEFAULT, "Me", "smile:blue"))
    }

    private fun save(list: List<Profile>) =
        prefs.edit().putString("list", mapper.writeValueAsString(list)).apply()

    /// In-memory current profile. Falls back to the persisted last-active profile.
    @Volatile private var currentId: String? = null

    /**
     * Each read parses the stored list. An unknown or stale id resolves to the first profile.
     */
    val current: Profile get() {
        val list = all()
        val id = currentId ?: prefs.getString("current", null)
        return list.find { it.id == id } ?: list.first()
    }

    val isKids: Boolean get() = current.kids

    /// Whether the profile picker appears on launch (on unless set to false).
    fun getAskOnStart(): Boolean = prefs.getString("ask_on_start", null) != "false"
    fun setAskOnStart(ask: Boolean) =
        prefs.edit().putString("ask_on_start", ask.toString()).apply()

    val hasParentPin: Boolean get() =
        !prefs.getString("parent_pin", null).isNullOrBlank()

    /// Set the cross-profile parent PIN (hashed, never stored raw).
    /// null clears it.
    fun setParentPin(pin: String?) {
        // null stores "", which hasParentPin reads as no PIN.
        prefs.edit().putString("parent_pin", pin?.let(::hash) ?: "").apply()
    }

    /// Does [pin] match the parent PIN?
    fun checkParentPin(pin: String): Boolean =
        hasParentPin && prefs.getString("parent_pin", null) == hash(pin)

    /**
     * Salted SHA-256 as lowercase hex: 32 bytes give 64 characters.
     */
    private fun hash(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(("cloudstream-linux:" + pin).toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /// The PIN check that must pass to open [target], or null for unlocked
    /// targets. Either the target's own PIN or the parent PIN opens it.
    fun unlockFor(target: Profile): ((String) -> Boolean)? {
        // Going from a kids profile to a non-kids profile needs a PIN check.
        val toAdult = current.kids && !target.kids
        val tpin = target.pin
        if (!toAdult && tpin == null) return null
        if (!toAdult) return { it == tpin || checkParentPin(it) }
        if (tpin == null && !hasParentPin) return null  // nothing could ever open it
        return { (tpin != null && it == tpin) || checkParentPin(it) }
    }

    /// Switch the current profile and persist it as the last-active one.
    fun switchTo(id: String) {
        // Unknown ids are ignored and fire no change signal.
        if (all().any { it.id == id }) {
            currentId = id
            prefs.edit().putString("current", id).apply()
            changed()
        }
    }

    fun add(name: String, avatar: String, kids: Boolean): Profile {
        // The id is the first 8 UUID characters. A blank name becomes "Profile".
        val p = Profile(UUID.randomUUID().toString().take(8), name.trim().ifBlank { "Profile" }, avatar, kids)
        save(all() + p)
        changed()
        return p
    }

    fun update(p: Profile) {
        save(all().map { if (it.id == p.id) p else it })
        changed()
    }

    fun delete(id: String) {
        val list = all()
        // The last remaining profile and unknown ids are never deleted.
        if (list.size <= 1 || list.none { it.id == id }) return
        // Erase the profile's data.
        if (id != DEFAULT) {
            for (base in PROFILE_FILES) {
                App.context.getSharedPreferences("$base@$id", Context.MODE_PRIVATE).edit().clear().apply()
            }
        } else {
            // The default profile's data lives in the unsuffixed file names.
            for (base in PROFILE_FILES)
                App.context.getSharedPreferences(base, Context.MODE_PRIVATE).edit().clear().apply()
        }
        save(list.filter { it.id != id })
        // This runs after save, so current already falls back elsewhere. The currentId check
        // catches the in-memory pointer.
        if (current.id == id || currentId == id) {
            currentId = null
            prefs.edit().putString("current", all().first().id).apply()
        }
        changed()
    }

    /// The profile-scoped prefs file name ("default" maps to the legacy name).
    fun file(name: String): String {
        // The result depends on which profile is current at call time.
        val id = current.id
        return if (id == DEFAULT) name else "$name@$id"
    }

    /// All profile-scoped pref stores.
    val PROFILE_FILES = listOf("library", "home_catalogs", "profile_settings", "search_history")
}

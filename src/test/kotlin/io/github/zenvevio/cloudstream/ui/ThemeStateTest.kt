/*
 * Checks that ThemeState.load reads back what apply, changeTint and saveCustom stored. It also
 * checks that load falls back to defaults for unknown or malformed stored values instead of
 * failing.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeStateTest {
    @Test fun `theme picks and saved themes are kept across a reload`() {
        ThemeState.apply(ThemePreset.DEEP_SEA)
        ThemeState.changeTint(7)
        // The name is stored trimmed, as "Dusk".
        ThemeState.saveCustom("  Dusk ")
        ThemeState.apply(ThemePreset.MATCHDAY)
        ThemeState.load()
        assertEquals(ThemePreset.MATCHDAY, ThemeState.getPreset())
        val dusk = ThemeState.customThemes.single { it.name == "Dusk" }
        assertEquals(CustomTheme("Dusk", ThemeMode.MIDNIGHT, "#3b82f6", null, 2), dusk)
        ThemeState.apply(dusk)
        assertEquals(dusk, ThemeState.getCustom())
    }

    @Test fun `bad stored values fall back instead of failing the load`() {
        Settings.profilePrefs.edit().putString("theme_mode", "NEON").putString("theme_accent", "red")
            .putString("theme_custom", """[{"name":"ok","mode":"X","accent":"#112233","tint":9},{"name":"bad","accent":"nope"},3]""")
            .apply()
        ThemeState.load()
        // The unknown mode "NEON" gives CINEMA, and the accent "red" gives the gold accent.
        assertEquals(ThemeMode.CINEMA, ThemeState.mode)
        assertEquals(Accent.GOLD.hex, ThemeState.accentHex)
        // Of the three array items only "ok" is kept, with its mode "X" read as CINEMA and its
        // tint 9 as 2; "bad" and the bare 3 are dropped.
        assertEquals(listOf(CustomTheme("ok", ThemeMode.CINEMA, "#112233", null, 2)), ThemeState.customThemes)
        Settings.profilePrefs.edit().putString("theme_custom", "{broken").apply()
        ThemeState.load()
        assertEquals(emptyList<CustomTheme>(), ThemeState.customThemes)
    }
}

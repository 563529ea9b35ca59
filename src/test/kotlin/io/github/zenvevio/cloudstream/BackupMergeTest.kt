/*
 * Exercises BackupMerge on plain JSONObject store maps. content decides what leaves the device.
 * merge is a three-way merge of a base copy against local and remote copies, and the tests cover
 * each case: one side changed, a deletion, and both sides changed. In the last case lists, sets
 * and scalars each follow their own rule.
 */
package io.github.zenvevio.cloudstream

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupMergeTest {
    @Test
    fun deviceOnlyStoresStayHomeButTheirSharedKeysTravel() {
        // "crash" is expected to be dropped whole. From app_settings only mdblist_key travels;
        // theme does not.
        val stores = JSONObject(
            """{"bookmarks":{"a":1},"crash":{"x":1},
               "app_settings":{"mdblist_key":"k","theme":"dark"}}""",
        )
        val out = BackupMerge.content(stores)
        assertEquals(setOf("bookmarks", "app_settings"), out.keys().asSequence().toSet())
        // Comparing the whole string also proves that no other key is left in app_settings.
        assertEquals("""{"mdblist_key":"k"}""", out.getJSONObject("app_settings").toString())
    }

    @Test
    fun mergeTakesEachSidesOwnChangeAndPropagatesDeletion() {
        // Worked example. For a, base is 1, local 2, remote 1: local's change wins, giving 2. For
        // b, only remote changed, to 3. c is gone locally and unchanged remotely, so the deletion
        // holds.
        val base = JSONObject("""{"s":{"a":1,"b":1,"c":1}}""")
        val local = JSONObject("""{"s":{"a":2,"b":1}}""")
        val remote = JSONObject("""{"s":{"a":1,"b":3,"c":1}}""")
        val out = BackupMerge.merge(base, local, remote).getJSONObject("s")
        assertEquals(2, out.getInt("a"))
        assertEquals(3, out.getInt("b"))
        assertFalse(out.has("c"))
    }

    @Test
    fun bothSidesChangedMergesListsByIdAndSetsWithRemovalsAndKeepsLocalScalars() {
        // The list store keeps its items as a JSON array string under "s", and items are matched
        // by url.
        val base = JSONObject("""{"st":{"list":{"s":"[{\"url\":\"u1\",\"addedAt\":1}]"},"tags":{"set":["a","b"]},"n":{"i":1}}}""")
        val local = JSONObject("""{"st":{"list":{"s":"[{\"url\":\"u1\",\"addedAt\":1},{\"url\":\"u2\",\"addedAt\":5}]"},"tags":{"set":["a","b","c"]},"n":{"i":2}}}""")
        val remote = JSONObject("""{"st":{"list":{"s":"[{\"url\":\"u3\",\"addedAt\":3}]"},"tags":{"set":["a"]},"n":{"i":3}}}""")
        val out = BackupMerge.merge(base, local, remote).getJSONObject("st")
        // u1: untouched here, deleted there; u2 and u3 are new on each side; newest first.
        val list = org.json.JSONArray(out.getJSONObject("list").getString("s"))
        // u2 comes first because its addedAt of 5 is higher than u3's 3.
        assertEquals(listOf("u2", "u3"), (0 until list.length()).map { list.getJSONObject(it).getString("url") })
        // Base tags are a and b. Local adds c and remote removes b, so the result is a and c.
        assertEquals("""["a","c"]""", out.getJSONObject("tags").getJSONArray("set").toString())
        // i moved from 1 to 2 locally and from 1 to 3 remotely; with both changed, local's 2 is
        // kept.
        assertEquals(2, out.getJSONObject("n").getInt("i"))
    }
}

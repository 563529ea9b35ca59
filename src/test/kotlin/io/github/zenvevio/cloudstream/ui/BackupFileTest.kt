/*
 * Round-trips a bookmark through a backup file and checks what the backup format refuses and
 * leaves out. The first test adds a bookmark, saves to a file Uri, wipes every preferences file
 * and restores, so the bookmark can only come back from the file. The second feeds import a
 * foreign format, then checks that the crash and image_cache stores are missing from an export.
 */
package io.github.zenvevio.cloudstream.ui

import android.net.Uri
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Backup
import io.github.zenvevio.cloudstream.Bookmark
import io.github.zenvevio.cloudstream.Library
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupFileTest {
    /**
     * Clears each preferences file found under the app's data directory instead of deleting it.
     * commit makes sure the wipe is done before Library is read again.
     */
    private fun wipe() = File(App.context.applicationInfo.dataDir, "shared_prefs").listFiles()?.forEach {
        App.context.getSharedPreferences(it.nameWithoutExtension, 0).edit().clear().commit()
    }

    /** "Back up" to a file after adding to My list, then "Restore" it into a fresh install. */
    @Test fun backupFileRestoresMyListIntoAFreshInstall() = runBlocking {
        Library.toggleBookmark(Bookmark("Test source", "https://example.org/film", "Film", null, "Movie", 1L))
        val file = File(App.context.cacheDir, "backup.json")
        // The backup goes to a file in the cache directory, which the wipe below does not touch.
        saveBackup(App.context, Uri.fromFile(file))
        wipe()
        assertTrue(Library.bookmarks().isEmpty())
        restoreBackup(App.context, Uri.fromFile(file))
        assertEquals(listOf("Film"), Library.bookmarks().map { it.name })
        // restoreBackup has to raise CloudUi.restored as well as put the data back.
        assertTrue(CloudUi.restored)
    }

    /** A file of another kind is refused before any store is touched; crash and cache stores never travel. */
    @Test fun foreignFilesAreRefusedAndSkippedStoresStayOut() {
        // The format field differs from the one export writes, so import must throw.
        assertThrows(IllegalArgumentException::class.java) { Backup.import("""{"format":"other","stores":{}}""") }
        App.context.getSharedPreferences("crash", 0).edit().putString("last", "x").commit()
        App.context.getSharedPreferences("image_cache", 0).edit().putString("k", "v").commit()
        // Both stores were written just above, so their absence comes from export skipping them.
        val stores = Backup.stores(Backup.export())
        assertTrue(!stores.has("crash") && !stores.has("image_cache"))
    }
}

/*
 * Runs end-to-end checks on plugin repositories, Stremio add-ons and the phone link page, using
 * local servers started once for the whole class. RepositoryStandIn serves the "main" repository
 * and its plugin files, and StremioAddonStandIn serves an add-on manifest. RepositoryManager,
 * PluginManager, Engine, StremioAddons and PhoneLink are shared singletons whose state outlives
 * each test. Each test therefore removes the repositories, plugins and add-ons it adds, and resets
 * flags such as useJsDelivr.
 */
package io.github.zenvevio.cloudstream

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import io.github.zenvevio.cloudstream.ui.ProviderTests
import io.github.zenvevio.cloudstream.ui.RepositoryScreen
import io.github.zenvevio.cloudstream.ui.Screen
import io.github.zenvevio.standin.RepositoryStandIn
import io.github.zenvevio.standin.StremioAddonStandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    @get:Rule val compose = createComposeRule()

    /**
     * The servers live in the companion so they start once per class, not once per test; their
     * base URLs are held for the tests that build addresses.
     */
    companion object {
        private val repos = RepositoryStandIn()
        private val addon = StremioAddonStandIn()
        private lateinit var repoBase: String
        private lateinit var addonBase: String

        @BeforeClass @JvmStatic fun start() { repoBase = repos.start(); addonBase = addon.start() }
        @AfterClass @JvmStatic fun stop() { repos.stop(); addon.stop() }
    }

    @Test
    fun shortcodeAddsTheRepositoryWhosePluginInstallsAndUninstalls() = runBlocking {
        // The shortcode "main" resolves to "$repoBase/main", as repositoryAddresses checks.
        val repo = RepositoryManager.addRepository("main")
        assertEquals("Stand-in repository", repo.name)
        assertTrue(RepositoryManager.repositories.any { it.url == repo.url })
        val plugins = RepositoryManager.getRepoPlugins(repo)
        // The order matters: StandInMovies loads, and StandInAnime is the plugin whose class
        // cannot be found.
        assertEquals(listOf("StandInMovies", "StandInAnime"), plugins.map { it.plugin.internalName })
        // The checked file is stored, recorded and loaded: its provider is registered and serves titles.
        PluginManager.install(plugins[0]).getOrThrow()
        // The file path is built from the plugin name, the repository URL and the "cs3" extension,
        // so the same plugin in two repositories gets two paths.
        val file = RepositoryManager.pluginPath("StandInMovies", repo.url, "cs3")
        assertTrue(file.isFile)
        assertEquals(3, PluginManager.installed().single { it.internalName == "StandInMovies" }.version)
        assertEquals(listOf("Night Train to Vigo"), Engine.allProviders().single { it.name == "Stand-in Movies" }.search("night")?.map { it.name })
        PluginManager.uninstall("StandInMovies")
        assertFalse(file.exists())
        assertTrue(Engine.allProviders().none { it.name == "Stand-in Movies" })
        RepositoryManager.removeRepository(repo.url)
        assertTrue(RepositoryManager.repositories.none { it.url == repo.url })
    }

    @Test
    fun aPluginNamingAMissingClassFailsToLoadUntilUninstalled() = runBlocking {
        val repo = RepositoryManager.addRepository("main")
        val broken = RepositoryManager.getRepoPlugins(repo).single { it.plugin.internalName == "StandInAnime" }
        // The failed load comes back as the Result's exception and is also kept in failures, keyed
        // by internal name.
        assertTrue(PluginManager.install(broken).exceptionOrNull() is ClassNotFoundException)
        assertTrue(PluginManager.failures["StandInAnime"] is ClassNotFoundException)
        // version is a counter read before the uninstall; it must rise after it, so observers see
        // that the failure was cleared.
        val version = PluginManager.version.value
        PluginManager.uninstall("StandInAnime")
        assertFalse(PluginManager.failures.containsKey("StandInAnime"))
        assertTrue(PluginManager.version.value > version)
        RepositoryManager.removeRepository(repo.url)
    }

    @Test
    fun theRepositoryScreenListsItsPluginsAndInstallsOne() {
        val url = "$repoBase/main/repo.json"
        compose.setContent { RepositoryScreen(Screen.Repository(url, "Stand-in repository")) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Stand-in Movies").fetchSemanticsNodes().isNotEmpty() }
        // The first Install button is expected to fetch StandInAnime. The wait below only needs
        // the file on disk, so it passes even though that plugin then fails to load.
        compose.onAllNodesWithContentDescription("Install")[0].performClick()
        compose.waitUntil(10_000) { RepositoryManager.pluginPath("StandInAnime", url, "cs3").isFile }
        PluginManager.uninstall("StandInAnime")
    }

    @Test
    fun repositoryAddresses() = runBlocking {
        val raw = "https://raw.githubusercontent.com/someone/repo/main/dir/repo.json"
        // useJsDelivr is a global switch, so it is set back to false before the test ends.
        RepositoryManager.useJsDelivr = false
        assertEquals(raw, RepositoryManager.convertRawGitUrl(raw))
        RepositoryManager.useJsDelivr = true
        // Worked rewrite: the owner "someone" and repository "repo" go after "gh/", the branch
        // "main" follows "@", and the path "dir/repo.json" stays as it was.
        assertEquals("https://cdn.jsdelivr.net/gh/someone/repo@main/dir/repo.json", RepositoryManager.convertRawGitUrl(raw))
        // Addresses not on raw GitHub are left as they are, even with the switch on.
        assertEquals("https://example.org/x.json", RepositoryManager.convertRawGitUrl("https://example.org/x.json"))
        RepositoryManager.useJsDelivr = false
        // The cloudstreamrepo scheme is turned into https with the same host and path.
        assertEquals("https://host.example/repo.json", RepositoryManager.resolveUrl("cloudstreamrepo://host.example/repo.json"))
        assertEquals("$repoBase/main", RepositoryManager.resolveUrl("main"))
    }

    @Test
    fun aDownloadWithTheWrongHashIsRefused() = runBlocking {
        val target = File(RepositoryManager.extensionsDir, "check/Plugin.cs3")
        try {
            // The expected digest is 64 hex characters and does not match the served file, so the
            // download must throw SecurityException.
            RepositoryManager.download("$repoBase/main/StandInMovies.cs3", target, "00".repeat(32))
            fail("accepted a file whose hash differs")
        } catch (e: SecurityException) {
            // A refused download must leave nothing at the target path.
            assertFalse(target.exists())
        }
    }

    @Test
    fun addonManifestIsReadAndItsCatalogsSearchAndTestPass() = runBlocking {
        val installed = StremioAddons.install("$addonBase/manifest.json")
        assertEquals("Stand-in add-on", installed.manifest.name)
        assertEquals(listOf("movie", "series"), installed.manifest.catalogs.map { it.type })
        assertTrue(installed.manifest.catalogs.all { it.searchable && !it.needsExtra })
        // serves depends on the id as well as on the resource and type: "sa1" is served and "tt1"
        // is not.
        assertTrue(installed.manifest.serves("stream", "movie", "sa1"))
        assertFalse(installed.manifest.serves("stream", "movie", "tt1"))
        // apis() holds every add-on's provider, so the one for this add-on is picked out by its
        // URL.
        val api = StremioAddons.apis().filterIsInstance<StremioApi>().single { it.addon.url == installed.url }
        assertEquals(listOf("Night Train to Vigo"), api.search("night").map { it.name })
        // The callback is left empty. On failure, outcome.detail becomes the assertion message.
        val outcome = ProviderTests.run(api) {}
        assertTrue(outcome.detail, outcome.ok)
        StremioAddons.remove(installed.url)
    }

    @Test
    fun phonePageTakesLinksWithTheRightCode() {
        // A loopback address and a fixed code make the page reachable from the test and the code
        // predictable.
        PhoneLink.testAddress = InetAddress.getLoopbackAddress()
        PhoneLink.fixedCode = "1234"
        assertTrue(PhoneLink.start())
        try {
            val port = PhoneLink.address!!.substringAfterLast(':')
            // Posts a JSON body with the code and two newline-separated links, then returns the
            // HTTP status.
            fun send(code: String): Int = (URL("http://127.0.0.1:$port/send").openConnection() as HttpURLConnection).run {
                requestMethod = "POST"; doOutput = true
                outputStream.use { it.write("""{"code":"$code","text":"$addonBase/manifest.json\nhttps://tv.example/list.m3u"}""".toByteArray()) }
                responseCode
            }
            assertEquals(403, send("9999"))
            assertEquals(200, send("1234"))
            // received is filled through the main looper, so the looper is run before the list is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(PhoneLink.Kind.STREMIO, PhoneLink.Kind.PLAYLIST), PhoneLink.received.take(2).map { it.kind })
            // Five wrong codes lock the page for half a minute, the code on screen too.
            repeat(5) { send("9999") }
            // The lock also refuses the right code.
            assertEquals(403, send("1234"))
            // Robolectric's clock is moved past the 30-second lock, with one second to spare.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
            assertEquals(200, send("1234"))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            PhoneLink.stop()
        }
    }

    @Test
    fun phoneLinksAreSorted() {
        assertEquals(PhoneLink.Kind.STREMIO, PhoneLink.classify("stremio://addon.example/manifest.json"))
        assertEquals(PhoneLink.Kind.REPO, PhoneLink.classify("cloudstreamrepo://host.example/repo.json"))
        // A bare word counts as a repository shortcode.
        assertEquals(PhoneLink.Kind.REPO, PhoneLink.classify("megarepo"))
        // The query string does not stop the .m3u8 ending from being recognised.
        assertEquals(PhoneLink.Kind.PLAYLIST, PhoneLink.classify("https://tv.example/list.m3u8?token=1"))
        assertEquals(PhoneLink.Kind.UNKNOWN, PhoneLink.classify("https://example.org/page"))
    }
}

/*
 * Runs CloudBackup end to end against a local CloudStandIn server that is started before and
 * stopped after each test. Sign-in goes by device code, with the test posting the user code
 * itself. After that, backupNow, backups and restore work on the files the server holds. The
 * second test seeds those files from a JSON file named in the standin.cloud.data system property,
 * which tearDown clears so the seeded data doesn't reach other tests.
 */
package io.github.zenvevio.cloudstream

import io.github.zenvevio.standin.CloudStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloudBackupTest {
    private val server = CloudStandIn()
    /**
     * prefs is a getter, so each use fetches the mylist_test preferences afresh. The tests write
     * data there and read it back after a restore.
     */
    private val prefs get() = App.context.getSharedPreferences("mylist_test", 0)

    @Before fun setUp() {
        server.start()
    }

    @After fun tearDown() {
        server.stop()
        System.clearProperty("standin.cloud.data")
    }

    /** Signs in by device code: the user enters the code on the sign-in page meanwhile. */
    private fun signIn() = runBlocking {
        val code = CloudBackup.startSignIn()
        // The test posts the user code to the sign-in page itself, doing what the user would do in
        // a browser. This must happen before finishSignIn is called.
        CloudBackup.client.newCall(Request.Builder().url(code.url)
            .post(FormBody.Builder().add("user_code", code.userCode).build()).build()).execute().close()
        CloudBackup.finishSignIn(code)
    }

    /** Sign in, "Back up now", the list shows the shared backup, and restoring it brings the data back. */
    @Test fun signInBackUpListAndRestore() = runBlocking {
        signIn()
        assertEquals("viewer@example.com", CloudBackup.state.value.email)
        prefs.edit().putString("film", "Film").commit()
        // Only after backupNow does backups() list the backup; it must be marked both shared and
        // mine.
        CloudBackup.backupNow()
        val shared = CloudBackup.backups().first()
        assertTrue(shared.shared && shared.mine)
        // Clearing the preferences first proves that the value read back comes from the restore.
        prefs.edit().clear().commit()
        CloudBackup.restore(shared)
        assertEquals("Film", prefs.getString("film", null))
    }

    /**
     * Another device's shared backup merges with this device's data both ways, and the list puts
     * the shared backup first, then the others newest first.
     */
    @Test fun anotherDevicesBackupMergesAndListsSharedFirstThenNewest() = runBlocking {
        val other = """{"format":"${Backup.FORMAT}","version":1,"stores":{"mylist_other":{"film":{"s":"Other film"}}}}"""
        val file = File(App.context.cacheDir, "cloud.json")
        // Worked example of the expected order. b is shared, so it comes first even though its
        // time, 50, is the lowest. c comes before a because it is newer by both its time and its
        // modified time. d belongs to another owner and is left out.
        file.writeText("""{"interval":1,"accounts":[{"email":"viewer@example.com"}],"files":[
            {"id":"a","owner":"viewer@example.com","modifiedTime":"2026-01-01T00:00:00Z","appProperties":{"kind":"streamgoat-backup","shared":"false","time":"100","device":"Phone"},"content":"{}"},
            {"id":"b","owner":"viewer@example.com","modifiedTime":"2026-01-02T00:00:00Z","appProperties":{"kind":"streamgoat-backup","shared":"true","time":"50","device":"TV"},"content":${org.json.JSONObject.quote(other)}},
            {"id":"c","owner":"viewer@example.com","modifiedTime":"2026-01-03T00:00:00Z","appProperties":{"kind":"streamgoat-backup","shared":"false","time":"200","device":"Tablet"},"content":"{}"},
            {"id":"d","owner":"someone@example.com","appProperties":{"kind":"streamgoat-backup","shared":"true","time":"300"},"content":"{}"}]}""")
        System.setProperty("standin.cloud.data", file.path)
        signIn()
        assertEquals(listOf("b", "c", "a"), CloudBackup.backups().map { it.id })
        prefs.edit().putString("film", "Film").commit()
        CloudBackup.backupNow()
        // backupNow pulls the shared backup's mylist_other store into this device's preferences.
        assertEquals("Other film", App.context.getSharedPreferences("mylist_other", 0).getString("film", null))
        // File b is read back raw from the server, using the saved access token. It must now hold
        // this device's store and the other device's store, so the merge went both ways.
        val merged = Backup.stores(runBlocking {
            CloudBackup.client.newCall(Request.Builder().url("${System.getProperty("cs.cloud")}/drive/v3/files/b?alt=media")
                .header("Authorization", "Bearer " + App.context.getSharedPreferences("cloud_backup", 0).getString("access", "")).build())
                .execute().use { it.body.string() }
        })
        assertTrue(merged.has("mylist_test") && merged.has("mylist_other"))
    }
}

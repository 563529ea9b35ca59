/*
 * Checks that Network.init builds Network.client's DNS from the Settings provider and fallback
 * flag. tearDown restores system DNS with fallback and calls init again, so later tests get the
 * default client.
 */
package io.github.zenvevio.cloudstream

import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @After fun tearDown() { Settings.dns = DnsProvider.SYSTEM; Settings.dnsFallback = true; Network.init() }

    @Test fun `the DNS provider setting reaches the client at start`() {
        // With fallback off, the failing secure lookup surfaces as an IOException.
        Settings.dnsFallback = false
        Settings.dns = DnsProvider.CLOUDFLARE
        Network.init()
        // Secure DNS is asked at this machine (cs.doh.host), where no resolver answers.
        assertThrows(IOException::class.java) { Network.client.dns.lookup("example.org") }
        Settings.dns = DnsProvider.SYSTEM
        Network.init()
        // The system resolver maps localhost to 127.0.0.1.
        assertEquals("127.0.0.1", Network.client.dns.lookup("localhost").first().hostAddress)
    }
}

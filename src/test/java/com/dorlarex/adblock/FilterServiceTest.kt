/*
 * Runs FilterService end to end under Robolectric. Each test starts from a reset Blocker holding a
 * saved list of 2000 names and a block rule for example.com. The home screen's switch is tapped,
 * then Tunnel.deliver starts the service and resolver.network supplies a network, and start()
 * checks that Blocker reports running. Queries go through Tunnel.lookup and the answers are
 * compared as Tunnel.words text. stop() destroys the running service and closes the resolver after
 * each test.
 */
package com.dorlarex.adblock

import android.app.Activity
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Resolver
import stubs.Screen
import stubs.TunVpn
import stubs.Tunnel

/** FilterService started as the home screen starts it, with consent, on a network with a resolver. */
@RunWith(RobolectricTestRunner::class)
class FilterServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Answers only these three names. Any other forwarded lookup comes back NXDOMAIN, as
     * othersAreForwarded shows.
     */
    private val resolver = Resolver(mapOf("ads.example.com" to "192.0.2.1", "ok.example.com" to "192.0.2.2", "good.example.org" to "192.0.2.3"))
    private lateinit var home: Activity

    @Before fun start() {
        Blocker.resetForTest(app)
        Tunnel.reset()
        // A list is in place, so no first-start fetch runs.
        Blocker.downloadedForTest(2000, System.currentTimeMillis())
        // A block rule for a parent name, so ads.example.com is blocked through it.
        Blocker.block("example.com")
        home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.tap(home, "Blocking")
        Tunnel.deliver(app)
        resolver.network(app)
        assertTrue(Blocker.running)
    }

    @After fun stop() { Tunnel.running?.onDestroy(); resolver.close() }

    /**
     * Type 1 is the A lookup and 28 the AAAA lookup, as DnsPacketTest's a and aaaa fields use
     * them.
     */
    private fun ask(name: String, type: Int = 1) = Tunnel.words(Tunnel.lookup(name, type))

    /**
     * Waits up to 2 s for each thread named dns-tun, then requires it to have ended.
     */
    private fun loopEnded() = Thread.getAllStackTraces().keys.filter { it.name == "dns-tun" }
        .forEach { it.join(2000); assertFalse(it.isAlive) }

    @Test fun listedNamesAndSubdomainsAreBlocked() {
        assertEquals("blocked 0.0.0.0", ask("example.com"))
        assertEquals("blocked 0.0.0.0", ask("ads.example.com"))
        // A blocked AAAA lookup gets an empty answer instead of an address.
        assertEquals("no records", ask("ads.example.com", 28))
        assertEquals(3L, Blocker.today().blocked)
        // Three blocked lookups (the count of 3 above) leave two log entries, because the A and
        // AAAA lookups of ads.example.com share one entry.
        assertEquals(listOf("ads.example.com", "example.com"), Blocker.recent.list().map { it.name }.sorted())
    }

    @Test fun othersAreForwarded() {
        Blocker.allow("ok.example.com")
        assertEquals("192.0.2.2", ask("ok.example.com"))
        // A name the resolver does not know still counts as allowed, as the count of 2 below
        // shows.
        assertEquals("NXDOMAIN", ask("nowhere.example.org"))
        assertEquals(2L, Blocker.today().allowed)
        assertEquals(0L, Blocker.today().blocked)
        assertEquals(listOf("nowhere.example.org", "ok.example.com"), Blocker.allowedNames().map { it.name }.sorted())
    }

    @Test fun pausedForwardsAndRecordsNothing() {
        Screen.tap(home, "Pause 5 minutes")
        assertTrue(Screen.text(home).contains("Paused until"))
        // While paused, the listed name is forwarded and answered with its real address, and
        // nothing is counted or logged.
        assertEquals("192.0.2.1", ask("ads.example.com"))
        assertEquals(0L, Blocker.today().blocked + Blocker.today().allowed)
        assertEquals(0, Blocker.recent.size() + Blocker.allowedLog.size())
        Screen.tap(home, "Resume")
        assertEquals("blocked 0.0.0.0", ask("ads.example.com"))
    }

    @Test fun privateDnsLimitsAndWifiIsPickedOverCellular() {
        Resolver(mapOf("good.example.org" to "198.51.100.9"), "127.0.0.2").use { cell ->
            cell.network(app, 101, wifi = false)
            assertEquals("192.0.2.3", ask("good.example.org"))
            resolver.network(app, privateDns = "dns.example.net")
            // Runs the posted redraw so the screen shows the Private DNS message.
            Screen.idle()
            assertTrue(Screen.text(home).contains("Limited\nPrivate DNS is set to dns.example.net,"))
        }
    }

    @Test fun offFromTheScreenEndsTheLoop() {
        Screen.tap(home, "Blocking")
        // Delivers the stop request that turnOff sent, so the service can shut down.
        Tunnel.deliver(app)
        assertFalse(Blocker.running)
        loopEnded()
    }

    @Test fun revokeTurnsOffWithTheReason() {
        // The same call Android makes when another VPN takes over.
        Tunnel.running!!.onRevoke()
        Screen.idle()
        assertFalse(Blocker.running)
        loopEnded()
        assertTrue(Screen.text(home).contains("Off\nAnother VPN took over. Only one VPN can run at a time."))
    }

    @Test fun consentWithdrawnBeforeStartLeavesItOff() {
        // Stops the running service and resets the tunnel, so the next start begins with consent
        // withdrawn.
        Tunnel.running!!.onDestroy()
        Tunnel.reset()
        TunVpn.consent = Intent("android.net.vpn.CONSENT")
        Blocker.wanted = true
        FilterService.start(app)
        Tunnel.deliver(app)
        Screen.idle()
        assertFalse(Blocker.running)
        assertTrue(Screen.text(home).contains("Off\nAndroid needs your OK first: turn it on again."))
    }
}

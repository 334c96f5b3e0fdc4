/*
 * Tests list downloads through Update now, ListJob and the first start, against a ListServer that
 * serves files from a temporary folder. serve() writes one file per source URL: an adblock-format
 * file and a hosts-format file of n names each. waitFor() polls because downloads run on other
 * threads. Each test resets Blocker and the tunnel first, and closes the server afterwards.
 */
package com.dorlarex.adblock

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import com.dorlarex.adblock.core.Sources
import java.nio.file.Files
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
import org.robolectric.Shadows.shadowOf
import stubs.ListServer
import stubs.Screen
import stubs.Tunnel

/** Block lists fetched from the stand-in list server, by Update now, ListJob and the first start. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = ListServer(Files.createTempDirectory("lists").toFile())
    /**
     * serve() writes adblock-format lines for this source and hosts lines for the next one.
     */
    private val adblock = Sources.ALL[0]
    private val hosts = Sources.ALL[1]

    @Before fun reset() { Blocker.resetForTest(app); Tunnel.reset() }
    @After fun stop() { Tunnel.running?.onDestroy(); server.close() }

    /** [n] names: "||adK.example.com^" lines for the adblock list, "0.0.0.0 trackerK.example.net" for hosts. */
    private fun serve(n: Int = 1000, adblock: Boolean = true, hosts: Boolean = true) {
        // The first line is a comment, then one name per line. With the default 1000 for both
        // files, a full sync yields 2000 names.
        if (adblock) server.fileFor(this.adblock.url).writeText((1..n).joinToString("\n", "! list\n") { "||ad$it.example.com^" })
        if (hosts) server.fileFor(this.hosts.url).writeText((1..n).joinToString("\n", "# hosts\n") { "0.0.0.0 tracker$it.example.net" })
    }

    private fun waitFor(seconds: Int, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        // Checks every 50 ms. The final assert fails the test if the deadline passed first.
        while (!ok() && System.currentTimeMillis() < until) Thread.sleep(50)
        assertTrue(ok())
    }

    @Test fun updateNowAndEverythingSurvivesARestart() {
        serve()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.tap(home, "Update now")
        waitFor(20) { Blocker.listUpdated != 0L && !Blocker.syncing }
        Screen.idle()
        assertTrue(Screen.text(home).contains("2,000 names, updated today"))
        // Not listed itself, but a subdomain of the listed ad7.example.com.
        assertTrue("x.ad7.example.com" in Blocker.list)
        assertTrue("tracker1000.example.net" in Blocker.list)

        Blocker.block("mine.example.org")
        Blocker.recordBlocked("ad1.example.com")
        Blocker.recordAllowed("ok.example.org")
        Blocker.save()
        // A new process: Blocker's memory is empty and init reads everything back.
        Blocker::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(Blocker, false)
        Blocker.recent.clear(); Blocker.allowedLog.clear()
        Blocker.init(app)
        assertEquals(2000, Blocker.downloadedSize)
        assertTrue("ad2.example.com" in Blocker.list)
        assertTrue("mine.example.org" in Blocker.list)
        assertEquals(1L, Blocker.today().blocked)
        assertEquals(1L, Blocker.today().allowed)
        assertEquals(listOf("ad1.example.com"), Blocker.recent.list().map { it.name })
        assertEquals(listOf("ok.example.org"), Blocker.allowedNames().map { it.name })
    }

    @Test fun aFailingSourceKeepsTheOldListButTheFirstListIsSaved() {
        serve(hosts = false)
        // With hosts missing, sync reports failure. The adblock names are still saved as the first
        // list, and the problem names the failed source.
        assertFalse(Blocker.sync())
        assertEquals(1000, Blocker.downloadedSize)
        assertEquals("Could not download ${hosts.name}.", Blocker.listProblem)
        serve(2000, hosts = false)
        // Once a list exists, a failing source keeps the old 1000 names instead of saving the new
        // partial 2000.
        assertFalse(Blocker.sync())
        assertEquals(1000, Blocker.downloadedSize)
    }

    @Test fun shortListsFailAndUntickedSourcesAreNotFetched() {
        Blocker.setSource(hosts, false)
        serve(hosts = false)
        // An unticked source is not fetched, so a missing hosts file is no failure and no problem
        // is set.
        assertTrue(Blocker.sync())
        assertEquals("", Blocker.listProblem)
        serve(999, hosts = false)
        // 999 names count as a failure where 1000 passed. The old list stays and the general
        // connection message replaces any per-source one.
        assertFalse(Blocker.sync())
        assertEquals(1000, Blocker.downloadedSize)
        assertEquals("Could not download the lists. Check the connection.", Blocker.listProblem)
    }

    @Test fun listJobSyncsAndReschedulesOnlyOnFailure() {
        // JobParameters built directly with empty arguments except job id 1.
        val params = JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null)
        // First with nothing served, then with both files. Only the failed run asks to be
        // rescheduled.
        for (served in listOf(false, true)) {
            if (served) serve()
            val job = Robolectric.buildService(ListJob::class.java).create().get()
            // true means the job carries on after onStartJob returns, so the test waits until it
            // reports finished.
            assertTrue(job.onStartJob(params))
            waitFor(20) { shadowOf(job).isJobFinished }
            assertEquals(!served, shadowOf(job).isRescheduleNeeded)
        }
        assertEquals(2000, Blocker.downloadedSize)

        val js = app.getSystemService(JobScheduler::class.java)
        ListJob.schedule(app)
        // Scheduling twice still leaves one pending job, which is periodic and persisted.
        ListJob.schedule(app)
        val job: JobInfo = js.allPendingJobs.single()
        assertTrue(job.isPeriodic && job.isPersisted)
        ListJob.cancel(app)
        assertTrue(js.allPendingJobs.isEmpty())
    }

    @Test fun firstStartKeepsFetchingUntilAListArrives() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Nothing is served, so the first fetch after turning on fails while the screen says
        // "Getting ready".
        Screen.tap(home, "Blocking")
        Tunnel.deliver(app)
        assertTrue(Screen.text(home).contains("Getting ready"))
        waitFor(10) { Blocker.listProblem.isNotEmpty() }
        // The first try failed; the next one comes 15 s later.
        serve()
        // Waits long enough for the retry that comes 15 s after the failure.
        waitFor(30) { Blocker.downloadedSize == 2000 }
        Screen.idle()
        assertTrue(Screen.text(home).contains("On\nBlocking ads and trackers on this device."))
    }
}

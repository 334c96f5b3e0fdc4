/*
 * Drives the home screen under Robolectric and reads it back through Screen. Screen.text flattens
 * the views to lines, Screen.tap clicks a view by its label, and Screen.idle runs posted work such
 * as redraws. Each test starts from a reset Blocker and checks the effect of a tap on both Blocker
 * and the drawn text.
 */
package com.dorlarex.adblock

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.widget.EditText
import com.dorlarex.adblock.core.Sources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Screen
import stubs.TunVpn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun reset() = Blocker.resetForTest(app)

    private fun open(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun opensOff() {
        val s = Screen.text(open())
        // An unchecked switch reads as "[ ] Blocking" in Screen.text.
        assertTrue(s, s.startsWith("Off\nTurn on to block ads and trackers on this device.\n[ ] Blocking"))
    }

    @Test fun onWithConsentThenOff() {
        val a = open()
        TunVpn.consent = Intent("android.net.vpn.CONSENT")
        // With a consent intent set, the tap opens Android's consent screen and no service starts
        // yet.
        Screen.tap(a, "Blocking")
        val ask = shadowOf(a).nextStartedActivityForResult
        assertNull(shadowOf(app).nextStartedService)
        // Cleared before the result arrives, as after the user agrees.
        TunVpn.consent = null
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null)
        Screen.idle()
        assertTrue(Blocker.wanted)
        assertEquals(FilterService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val jobs = app.getSystemService(JobScheduler::class.java)
        // ListJob is scheduled under job id 1.
        assertNotNull(jobs.getPendingJob(1))

        Screen.tap(a, "Blocking")
        // Turning off sends FilterService an intent with the STOP action and cancels job 1.
        assertEquals("com.dorlarex.adblock.STOP", shadowOf(app).nextStartedService.action)
        assertNull(jobs.getPendingJob(1))
        assertTrue(Screen.text(a).contains("Off"))
    }

    @Test fun rulesCheckAddAndRemove() {
        val a = open()
        Screen.type(a, "not a domain")
        Screen.tap(a, "Block")
        assertEquals("Not a domain name: use letters, digits, dots and dashes, like ads.example.com",
            Screen.views(a).filterIsInstance<EditText>().first().error)
        // The scheme, case, port and path are dropped, so only ads.example.com is stored.
        Screen.type(a, "https://Ads.Example.com:8080/x")
        Screen.tap(a, "Block")
        assertEquals(listOf("ads.example.com"), Blocker.rules.blocked)
        // Screen.beside finds the Remove button in the row labelled with that rule.
        Screen.tap(Screen.beside(a, "ads.example.com: blocked", "Remove"))
        assertTrue(Blocker.rules.blocked.isEmpty())
        assertFalse(Screen.text(a).contains("ads.example.com"))
    }

    @Test fun sourcesAndDownloadedList() {
        val a = open()
        // Sources.ALL[1] is unticked through its checkbox, and Blocker reflects it.
        Screen.tap(a, Sources.ALL[1].name)
        assertFalse(Blocker.sourceOn(Sources.ALL[1]))
        Blocker.downloadedForTest(12345, System.currentTimeMillis())
        Blocker.problemForTest("Could not download X.", System.currentTimeMillis())
        // These values are set behind the screen's back, so changed() plus idle is needed to
        // redraw it.
        Blocker.changed(); Screen.idle()
        val s = Screen.text(a)
        // 12345 is shown with grouping as 12,345.
        assertTrue(s, s.contains("12,345 names, updated today"))
        assertTrue(s, s.contains("Could not download X. (today"))
    }

    @Test fun clearLogs() {
        val a = open()
        Blocker.recordBlocked("ads.example.com")
        Blocker.recordAllowed("example.org")
        Blocker.changed(); Screen.idle()
        assertNotNull(Screen.beside(a, "ads.example.com", "Allow"))
        Screen.tap(a, "Clear logs")
        assertEquals(0, Blocker.recent.size() + Blocker.allowedLog.size())
        // No row from either log is left on screen.
        assertFalse(Screen.text(a).contains("example"))
    }
}

/*
 * Builds the home screen in code and keeps it in step with the shared Blocker state. Every change
 * runs draw(), which empties one vertical column inside a ScrollView and rebuilds it from Blocker:
 * status, the switch, the pause button, counts, sources, rules and both logs. onStart registers
 * redraw with Blocker and onStop removes it, so the screen only redraws while it is visible.
 * Turning the switch on goes through VpnService consent. The answer comes back in onActivityResult
 * before on() starts FilterService and schedules ListJob.
 */
package com.dorlarex.adblock

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.dorlarex.adblock.core.Mode
import com.dorlarex.adblock.core.Recent
import com.dorlarex.adblock.core.Rules
import com.dorlarex.adblock.core.Sources
import com.dorlarex.adblock.core.Status

/**
 * The home screen: status, the switch, today's counts, block lists, the user's rules and both logs.
 *
 * Views are built in code from framework widgets and redrawn whole on every change; only the
 * domain field is kept, so typing survives a redraw.
 */
class MainActivity : Activity() {

    /**
     * The single child of the ScrollView. draw() empties and refills it on every redraw.
     */
    private lateinit var box: LinearLayout
    /**
     * Created once in onCreate and attached again on each draw, so its text and error outlive the
     * rebuild.
     */
    private lateinit var field: EditText
    /**
     * Posts only the redraw at the end of a pause. draw() and onStop clear all of its messages by
     * passing a null token.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Kept as one object so listen and unlisten get the same reference. A lambda written inline in
     * each call would be a different object each time.
     */
    private val redraw: () -> Unit = { draw() }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Must run before Blocker.wanted and Blocker.running are read on the next line.
        Blocker.init(this)
        // The service can be gone while blocking is still wanted (killed, or after an update).
        if (Blocker.wanted && !Blocker.running) FilterService.start(this)
        field = EditText(this).apply { hint = "Domain, like ads.example.com"; isSingleLine = true }
        // setPadding takes pixels, so the margin does not scale with screen density.
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 40, 40, 40) }
        setContentView(ScrollView(this).apply { addView(box) })
    }

    override fun onStart() {
        super.onStart()
        // Registering before the first draw means a change that lands in between still triggers a
        // redraw.
        Blocker.listen(redraw)
        draw()
    }

    override fun onStop() {
        Blocker.unlisten(redraw)
        // Drops a pending pause-end redraw so draw() never runs on a stopped screen.
        ui.removeCallbacksAndMessages(null)
        super.onStop()
    }

    private fun draw() {
        val now = System.currentTimeMillis()
        box.removeAllViews()

        // Status picks the two lines from the mode and the other inputs. For example, OFF with no
        // reason gives "Off" and "Turn on to block ads and trackers on this device."
        val (head, detail) = Status.words(Blocker.mode(), Blocker.list.size, Blocker.pausedUntil, Blocker.privateDns, Blocker.offWhy)
        text(head, 24f)
        text(detail)
        box.addView(Switch(this).apply {
            text = "Blocking"
            // Set before the listener is attached, so restoring the state on a redraw does not
            // call turnOn or turnOff.
            isChecked = Blocker.wanted
            setOnCheckedChangeListener { _, on -> if (on) turnOn() else turnOff() }
        })
        // A pause ends by the clock alone, so nothing else would redraw the screen then.
        ui.removeCallbacksAndMessages(null)
        // The comparison is strict, so at exactly pausedUntil the pause counts as over.
        val paused = Blocker.pausedUntil > now
        if (paused) {
            // With a pause ending 300,000 ms from now, the redraw fires then and finds paused
            // false. That shows Pause again, or nothing if the service has stopped.
            ui.postDelayed({ draw() }, Blocker.pausedUntil - now)
            button("Resume") { Blocker.pausedUntil = 0 }
        } else if (Blocker.running) {
            // 5 * 60_000 is 300,000 ms. The button only appears while the service runs and no
            // pause is active.
            button("Pause 5 minutes") { Blocker.pausedUntil = System.currentTimeMillis() + 5 * 60_000 }
        }
        val today = Blocker.today(now)
        text("Blocked today: ${Status.count(today.blocked)}")
        text("Allowed today: ${Status.count(today.allowed)}")

        text("Block lists", 20f)
        for (s in Sources.ALL) box.addView(CheckBox(this).apply {
            text = s.name
            isChecked = Blocker.sourceOn(s)
            setOnCheckedChangeListener { _, on -> Blocker.setSource(s, on) }
        })
        // listUpdated of 0 means no list has been saved yet. Status.count groups digits, so 12345
        // shows as "12,345 names".
        text(if (Blocker.listUpdated == 0L) "No list downloaded yet."
             else "${Status.count(Blocker.downloadedSize)} names, updated ${Status.whenShort(Blocker.listUpdated, now)}")
        if (Blocker.listProblem.isNotEmpty()) text("${Blocker.listProblem} (${Status.whenShort(Blocker.listProblemAt, now)})")
        // The download runs on its own thread to keep it off the main thread. The label and the
        // disabled state are fixed when the view is drawn, so they change only on a later draw.
        button(if (Blocker.syncing) "Updating…" else "Update now") {
            Thread({ Blocker.sync() }, "list-update").start()
        }.isEnabled = !Blocker.syncing

        text("My rules", 20f)
        (field.parent as? LinearLayout)?.removeView(field)
        box.addView(field)
        // A LinearLayout is horizontal by default, so Block and Allow sit side by side.
        val pair = LinearLayout(this)
        box.addView(pair)
        button("Block", pair) { rule(Blocker::block) }
        button("Allow", pair) { rule(Blocker::allow) }
        val rules = Blocker.rules
        // Remove takes only the name, so one handler serves both the blocked and the allowed rows.
        for (n in rules.blocked) row("$n: blocked", "Remove") { Blocker.removeRule(n) }
        for (n in rules.allowed) row("$n: allowed", "Remove") { Blocker.removeRule(n) }

        text("Recently blocked", 20f)
        // Allow on a blocked entry adds an allow rule for that name. Block on the allowed log does
        // the reverse.
        for (e in Blocker.recent.list()) row(entry(e, now), "Allow") { Blocker.allow(e.name) }
        text("Allowed in the last 24 hours", 20f)
        for (e in Blocker.allowedNames(now)) row(entry(e, now), "Block") { Blocker.block(e.name) }
        button("Clear logs") { Blocker.clearLogs() }
    }

    /**
     * For example, "ads.example.com  ×1,234  today 12:01 AM".
     */
    private fun entry(e: Recent.Entry, now: Long) = "${e.name}  ×${Status.count(e.count)}  ${Status.whenShort(e.last, now)}"

    private fun rule(put: (String) -> Unit) {
        when (val c = Rules.check(field.text.toString())) {
            is Rules.Check.Bad -> field.error = c.why
            is Rules.Check.Ok -> { put(c.name); field.setText("") }
        }
    }

    private fun turnOn() {
        // Android asks the user once; until they agree, nothing is turned on.
        val ask = VpnService.prepare(this)
        if (ask != null) startActivityForResult(ask, CONSENT) else on()
    }

    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        if (request != CONSENT) return
        // On refusal, draw() sets the switch back to off, because wanted was never set.
        if (result == RESULT_OK) on() else draw()
    }

    private fun on() {
        // wanted is set before the service starts, matching the check in onCreate that restarts
        // the service when it is wanted but not running.
        Blocker.wanted = true
        FilterService.start(this)
        ListJob.schedule(this)
    }

    private fun turnOff() {
        Blocker.wanted = false
        FilterService.stop(this)
        ListJob.cancel(this)
    }

    /**
     * textSize is in scaled pixels. 16f is the body size, and headings pass 20f or 24f.
     */
    private fun text(s: String, size: Float = 16f) =
        box.addView(TextView(this).apply { text = s; textSize = size })

    /**
     * Returns the Button so a caller can change it after it is added, as the Update button's
     * isEnabled does.
     */
    private fun button(s: String, into: LinearLayout = box, click: () -> Unit) =
        Button(this).apply { text = s; setOnClickListener { click() } }.also { into.addView(it) }

    private fun row(s: String, action: String, click: () -> Unit) {
        val r = LinearLayout(this)
        // Width 0 with weight 1 gives the text all the space the button leaves. -2 is WRAP_CONTENT
        // for the height.
        r.addView(TextView(this).apply { text = s }, LinearLayout.LayoutParams(0, -2, 1f))
        button(action, r, click)
        box.addView(r)
    }

    companion object {
        /**
         * The request code that onActivityResult matches. Results for any other code are ignored.
         */
        private const val CONSENT = 1
    }
}

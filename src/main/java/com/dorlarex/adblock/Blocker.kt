package com.dorlarex.adblock

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dorlarex.adblock.core.BlockList
import com.dorlarex.adblock.core.DayCounts
import com.dorlarex.adblock.core.Mode
import com.dorlarex.adblock.core.Recent
import com.dorlarex.adblock.core.Rules
import com.dorlarex.adblock.core.Source
import com.dorlarex.adblock.core.Sources
import com.dorlarex.adblock.core.Status
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Blocker {

    private const val TAG = "AdBlock"

    /** How long an allowed name stays listed. */
    const val ALLOWED_KEEP_MS = 24L * 60 * 60 * 1000

    private lateinit var prefs: SharedPreferences
    private lateinit var app: Context
    private val main = Handler(Looper.getMainLooper())
    private var initialized = false

    /** Whether the service is up. */
    @Volatile
    var running = false

    /** Names recently blocked. */
    val recent = Recent()

    /** Names recently allowed. */
    val allowedLog = Recent(500)

    @Volatile
    var counts = DayCounts()
        private set
    private var lastSave = 0L

    /** The Private DNS setting, if any. */
    @Volatile
    var privateDns: String? = null

    /** Loads the saved counts, logs and downloaded list; later calls do nothing. */
    @Synchronized
    fun init(ctx: Context) {
        if (initialized) return
        app = ctx.applicationContext
        prefs = app.getSharedPreferences("adblock", Context.MODE_PRIVATE)
        counts = DayCounts(
            prefs.getLong("countsDay", 0),
            prefs.getLong("countsBlocked", 0),
            prefs.getLong("countsAllowed", 0))
        recent.decodeInto(prefs.getString("recent", null))
        allowedLog.decodeInto(prefs.getString("allowed", null))
        // prefs must already be set, because `rules` is read from it; base is loaded before the
        // compiled list is built from it.
        base = readBase()
        list = rules.applyTo(base)
        initialized = true
    }

    // --- persisted settings ---

    /** The user's intent: blocking should be on whenever the network allows it. */
    var wanted: Boolean
        get() = prefs.getBoolean("wanted", false)
        set(v) {
            prefs.edit().putBoolean("wanted", v).apply()
            // Turning back on forgets why it was turned off.
            if (v) offWhy = null
            changed()
        }

    /** 0 = not paused; otherwise wall-clock ms until which we stand down. */
    var pausedUntil: Long
        get() = prefs.getLong("pausedUntil", 0)
        set(v) {
            prefs.edit().putLong("pausedUntil", v).apply()
            changed()
        }

    /** Why blocking was turned off on purpose, if it was; kept across restarts. */
    var offWhy: String?
        get() = prefs.getString("offWhy", null)
        set(v) = prefs.edit().putString("offWhy", v).apply()

    /**
     * Decoded from prefs on every read, so callers get a fresh value each time.
     */
    var rules: Rules
        get() = Rules.decode(prefs.getString("rules", null))
        set(v) {
            prefs.edit().putString("rules", v.encode()).apply()
            // Rules change what the server answers, so the compiled layer must follow.
            list = v.applyTo(base)
            changed()
        }

    /**
     * Falls back to the source's own default until the user sets it.
     */
    fun sourceOn(s: Source): Boolean = prefs.getBoolean("source." + s.id, s.byDefault)
    fun setSource(s: Source, on: Boolean) {
        prefs.edit().putBoolean("source." + s.id, on).apply()
        // Deselecting a source does not forget its names until the next download.
        changed()
    }
    val chosenSources: List<Source> get() = Sources.ALL.filter { sourceOn(it) }

    /** 0 = the list has never been downloaded. */
    val listUpdated: Long get() = prefs.getLong("listUpdated", 0)

    /** What the last refresh failed on. */
    val listProblem: String get() = prefs.getString("listProblem", "") ?: ""
    val listProblemAt: Long get() = prefs.getLong("listProblemAt", 0)

    /** Names from the downloaded lists, before the user's own rules are applied. */
    @Volatile
    private var base: LongArray = LongArray(0)

    /** What the server actually answers from: `base` with the rules applied. */
    @Volatile
    var list: BlockList = BlockList.EMPTY
        private set

    /** Number of names in the downloaded list. */
    val downloadedSize: Int get() = base.size

    fun mode(now: Long = System.currentTimeMillis()): Mode =
        Status.mode(running, pausedUntil, now, privateDns, list.size)

    // --- events ---

    fun recordBlocked(name: String) {
        val now = System.currentTimeMillis()
        recent.add(name, now)
        // Counts are replaced under the same lock that save() and init() hold, so a save never
        // sees a half-updated day.
        synchronized(this) { counts = counts.block(Status.epochDay(now)) }
        saveSoon(now)
        traffic()
    }

    fun recordAllowed(name: String) {
        val now = System.currentTimeMillis()
        allowedLog.add(name, now)
        synchronized(this) { counts = counts.allow(Status.epochDay(now)) }
        saveSoon(now)
        traffic()
    }

    /** Names allowed in the last 24 hours. */
    fun allowedNames(now: Long = System.currentTimeMillis()): List<Recent.Entry> =
        allowedLog.list().filter { now - it.last < ALLOWED_KEEP_MS }

    /** The displayed numbers for `now`, which may be a new day when nothing has queried since. */
    fun today(now: Long = System.currentTimeMillis()): DayCounts = counts.on(Status.epochDay(now))

    private fun saveSoon(now: Long) {
        // Writes at most once a minute. lastSave starts at 0, so the first event after start
        // always saves.
        if (now - lastSave > 60_000) save()
    }

    @Synchronized
    fun save() {
        lastSave = System.currentTimeMillis()
        val c = counts
        prefs.edit()
            .putLong("countsDay", c.day)
            .putLong("countsBlocked", c.blocked)
            .putLong("countsAllowed", c.allowed)
            .putString("recent", recent.encode())
            .putString("allowed", allowedLog.list()
                .filter { System.currentTimeMillis() - it.last < ALLOWED_KEEP_MS }
                .joinToString("\n") { "${it.name}\t${it.count}\t${it.last}" })
            .apply()
    }

    /** Exclude a name from blocking. */
    fun allow(name: String) {
        // Allowing a name also drops it from the blocked log; block() does the reverse for the
        // allowed log.
        rules = rules.allow(name).first
        recent.forget(name)
        save()
    }

    /** Block a name. */
    fun block(name: String) {
        rules = rules.block(name).first
        allowedLog.forget(name)
        save()
    }

    /** Remove the user's rule for a name. */
    fun removeRule(name: String) {
        // Unlike allow() and block(), this leaves both logs as they are.
        rules = rules.remove(name)
    }

    fun clearLogs() { recent.clear(); allowedLog.clear(); save(); changed() }

    // --- observation ---

    private val listeners = mutableSetOf<() -> Unit>()

    fun listen(l: () -> Unit) { synchronized(listeners) { listeners.add(l) } }
    fun unlisten(l: () -> Unit) { synchronized(listeners) { listeners.remove(l) } }

    @Volatile
    private var postedTraffic = false

    /**
     * A page can issue hundreds of lookups a second, so traffic notifies
     * listeners at most once every two seconds.
     */
    private fun traffic() {
        // The first event schedules one notification 2000 ms later; events until then are dropped,
        // and the posted block re-arms the flag.
        if (postedTraffic) return
        postedTraffic = true
        main.postDelayed({ postedTraffic = false; changed() }, 2000)
    }

    fun changed() {
        // Copied under the lock so a callback can listen or unlisten without changing the set
        // while it is being walked; callbacks always run on the main thread.
        val l = synchronized(listeners) { listeners.toList() }
        if (l.isEmpty()) return
        main.post { for (f in l) f() }
    }

    // --- the downloaded list ---

    private val file get() = File(app.filesDir, "list.bin")

    /**
     * File format: an int count followed by that many longs. A missing file or any read error
     * gives an empty list.
     */
    private fun readBase(): LongArray {
        return try {
            if (!file.exists()) return LongArray(0)
            DataInputStream(file.inputStream().buffered(65536)).use { d ->
                LongArray(d.readInt()) { d.readLong() }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "list read failed: $e")
            LongArray(0)
        }
    }

    /** Whether a download is in progress. */
    @Volatile
    var syncing = false
        private set

    /**
     * Download the selected lists and replace ours. Never call this on the main thread.
     * Returns true only if every selected list downloaded and the result was saved.
     */
    fun sync(): Boolean {
        // The check and the flag are set under one lock, so a second caller returns false at once
        // instead of running a parallel download.
        synchronized(this) {
            if (syncing) return false
            syncing = true
        }
        changed()
        try {
            val want = chosenSources
            val builder = BlockList.Builder()
            val failed = ArrayList<String>()

            for (s in want) {
                val before = builder.count
                // Connecting can throw as well as reading, so both fail only this source.
                try {
                    val conn = (URL(s.url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 20000
                        readTimeout = 60000
                        instanceFollowRedirects = true
                        setRequestProperty("User-Agent", "DorlaRex-AdBlock/1.0")
                    }
                    try {
                        if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                        conn.inputStream.bufferedReader().use { builder.addFrom(it) }
                        val added = builder.count - before
                        // A list with only a handful of names is not a real list.
                        if (added < 1000) throw IOException("only $added names")
                    } finally {
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    // A failed source adds none of its names, even those read before it failed.
                    builder.rollBack(before)
                    failed += s.name
                    Log.w(TAG, "${s.url}: $e")
                }
            }
            Log.i(TAG, "fetched ${builder.count} names from ${want.size} lists, failed=$failed")

            val now = System.currentTimeMillis()
            // Old lists are kept when any source failed and either a list already exists or
            // nothing was fetched at all. Only the very first download saves a partial result:
            // with three sources, one failing and no saved list, the other two are saved.
            if (failed.isNotEmpty() && (base.isNotEmpty() || builder.count == 0)) {
                problem(
                    if (failed.size == want.size) "Could not download the lists. Check the connection."
                    else "Could not download ${failed.joinToString(" and ")}.",
                    now)
                return false
            }

            val fetched = builder.build()

            // Write to a temp file and rename, so a crash mid-write can't corrupt the list.
            val tmp = File(app.filesDir, "list.tmp")
            val written = try {
                DataOutputStream(tmp.outputStream().buffered(65536)).use { d ->
                    d.writeInt(fetched.size)
                    for (h in fetched.hashes) d.writeLong(h)
                }
                true
            } catch (e: IOException) {
                false
            }
            // If writing or renaming fails, the temp file is removed and the previous list.bin
            // stays in place.
            if (!written || !tmp.renameTo(file)) {
                tmp.delete()
                problem("Could not save the list.", now)
                return false
            }
            // Memory is switched only after the file is saved, so memory and disk hold the same
            // list.
            base = fetched.hashes
            list = rules.applyTo(base)
            prefs.edit().putLong("listUpdated", now).apply()
            // Any source that failed is still reported.
            problem(if (failed.isEmpty()) ""
                    else "Could not download ${failed.joinToString(" and ")}.", now)
            return failed.isEmpty()
        } finally {
            // Cleared in finally so an exception or an early return cannot leave downloads blocked
            // for good.
            syncing = false
            changed()
        }
    }

    private fun problem(msg: String, at: Long) {
        prefs.edit().putString("listProblem", msg).putLong("listProblemAt", at).apply()
    }

    // -------- tests --------

    fun resetForTest(ctx: Context) {
        initialized = false
        // commit rather than apply, so the cleared settings are written before init reads them.
        ctx.getSharedPreferences("adblock", Context.MODE_PRIVATE).edit().clear().commit()
        File(ctx.filesDir, "list.bin").delete()
        recent.clear()
        allowedLog.clear()
        running = false
        privateDns = null
        init(ctx)
    }

    /** Load a substitute downloaded list, for screens showing a count without the network. */
    fun downloadedForTest(n: Int, at: Long) {
        // Distinct fake hashes: n = 3 gives 1, 7920 and 15839.
        base = LongArray(n) { it * 7919L + 1 }
        list = rules.applyTo(base)
        prefs.edit().putLong("listUpdated", at).apply()
    }

    fun problemForTest(s: String, at: Long) = problem(s, at)

    /** Drop the downloaded list, as if lists had never been fetched, keeping user rules. */
    fun dropDownloaded() {
        file.delete()
        base = LongArray(0)
        list = rules.applyTo(base)
        // An empty listProblem means there is no problem to show.
        prefs.edit().remove("listUpdated").putString("listProblem", "").apply()
        changed()
    }
}

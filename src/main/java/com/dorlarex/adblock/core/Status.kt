package com.dorlarex.adblock.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The home screen's status, in words.
 */
object Status {

    /** Order matters: a stopped service wins over everything, a pause over the rest. */
    fun mode(running: Boolean, pausedUntil: Long, now: Long, privateDns: String?, listSize: Int): Mode = when {
        !running -> Mode.OFF
        // A pause that ends at or before now counts as over.
        pausedUntil > now -> Mode.PAUSED
        // Any non-null value counts, whatever the server name is.
        privateDns != null -> Mode.LIMITED
        listSize == 0 -> Mode.NO_LIST
        else -> Mode.ON
    }

    /**
     * Headline and detail for [m]. [offWhy], when given, replaces the default
     * detail for [Mode.OFF].
     */
    fun words(
        m: Mode, listSize: Int, pausedUntil: Long, privateDns: String?, offWhy: String?,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Pair<String, String> = when (m) {
        Mode.OFF -> "Off" to (offWhy ?: "Turn on to block ads and trackers on this device.")
        Mode.ON -> "On" to "Blocking ads and trackers on this device."
        Mode.NO_LIST -> "Getting ready" to "Downloading the block lists. Nothing is blocked until they arrive."
        // words takes the mode separately from privateDns, so a null here gets a fallback phrase.
        Mode.LIMITED -> "Limited" to "Private DNS is set to ${privateDns ?: "a named server"}, so Blocker cannot check lookups. Set it to Automatic or Off in Settings > Network & internet."
        // Shows clock time only, with no date, even for a pause that ends on a later day.
        Mode.PAUSED -> "Paused until ${time(pausedUntil, zone)}" to "Nothing is blocked until then."
    }

    /** 1234567 to "1,234,567", always with US digit grouping. */
    fun count(n: Long): String = "%,d".format(Locale.US, n)
    fun count(n: Int): String = count(n.toLong())

    /**
     * "h:mm a" turns 19:05 into "7:05 PM".
     */
    fun time(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        DateTimeFormatter.ofPattern("h:mm a", Locale.US).format(Instant.ofEpochMilli(ms).atZone(zone))

    /** Compact form: "today 7:11 AM", "yesterday 10:02 PM", "May 26". */
    fun whenShort(ms: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val d = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Both dates use the same zone, so 11:59 PM and 12:01 AM fall on different days.
        return when (d) {
            today -> "today ${time(ms, zone)}"
            today.minusDays(1) -> "yesterday ${time(ms, zone)}"
            else -> DateTimeFormatter.ofPattern("MMM d", Locale.US).format(d)
        }
    }

    /** Day number for grouping: the same number for the same calendar day in [zone]. */
    fun epochDay(ms: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toEpochDay()
}

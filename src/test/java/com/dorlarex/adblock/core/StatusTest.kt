/*
 * Checks Status and the counting types. Mode is picked by precedence, words gives a heading and
 * detail for each mode, and whenShort and count format times and numbers. DayCounts restarts on a
 * new day, and Recent keeps a capped, newest-first log that survives encoding.
 */
package com.dorlarex.adblock.core

import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

/** Status, and the counts and logs it shows. */
class StatusTest {

    /**
     * A fixed zone, so clock text does not depend on the machine's zone.
     */
    private val utc = ZoneOffset.UTC
    private fun at(d: Int, h: Int, m: Int) = LocalDateTime.of(2026, 5, d, h, m).toInstant(utc).toEpochMilli()

    @Test fun modeOrder() {
        val now = 1000L
        // Off wins over everything, even a later pause time.
        assertEquals(Mode.OFF, Status.mode(false, 2000, now, "dns.x", 0))
        assertEquals(Mode.PAUSED, Status.mode(true, 2000, now, "dns.x", 0))
        // 1000 equals now, so the pause has ended and the Private DNS value makes it LIMITED.
        assertEquals(Mode.LIMITED, Status.mode(true, 1000, now, "dns.x", 0))
        assertEquals(Mode.NO_LIST, Status.mode(true, 0, now, null, 0))
        assertEquals(Mode.ON, Status.mode(true, 0, now, null, 5))
    }

    @Test fun wordsPerMode() {
        assertEquals("Off" to "Turn on to block ads and trackers on this device.", Status.words(Mode.OFF, 0, 0, null, null))
        assertEquals("Off" to "why", Status.words(Mode.OFF, 0, 0, null, "why"))
        assertEquals("On", Status.words(Mode.ON, 5, 0, null, null).first)
        assertEquals("Getting ready", Status.words(Mode.NO_LIST, 0, 0, null, null).first)
        assertEquals(true, Status.words(Mode.LIMITED, 5, 0, "dns.x", null).second.startsWith("Private DNS is set to dns.x,"))
        // The heading shows the time the pause ends, in the given zone.
        assertEquals("Paused until 7:05 PM" to "Nothing is blocked until then.", Status.words(Mode.PAUSED, 5, at(26, 19, 5), null, null, utc))
    }

    @Test fun whenShortAndCount() {
        val now = at(26, 12, 0)
        assertEquals("today 12:01 AM", Status.whenShort(at(26, 0, 1), now, utc))
        assertEquals("yesterday 11:59 PM", Status.whenShort(at(25, 23, 59), now, utc))
        // Anything before yesterday shows only the month and the day.
        assertEquals("May 24", Status.whenShort(at(24, 23, 59), now, utc))
        assertEquals("1,234,567", Status.count(1234567))
    }

    @Test fun dayCountsStartAfreshOnANewDay() {
        val c = DayCounts().block(7).block(7).allow(7)
        // Two blocks and one allow on day 7 give DayCounts(7, 2, 1).
        assertEquals(DayCounts(7, 2, 1), c)
        // An allow on day 8 starts from zero, so the two blocks are gone.
        assertEquals(DayCounts(8, 0, 1), c.allow(8))
        assertEquals(DayCounts(8), c.on(8))
    }

    @Test fun recentKeepsTheLatestFirstWithinCapacity() {
        val r = Recent(2)
        // "A.com" merges into the a.com entry, giving count 2 and last 3. With capacity 2, adding
        // c.com drops b.com, the entry least recently seen.
        r.add("a.com", 1); r.add("b.com", 2); r.add("A.com", 3); r.add("c.com", 4)
        assertEquals(listOf(Recent.Entry("c.com", 1, 4), Recent.Entry("a.com", 2, 3)), r.list())
        // Lines that do not parse are skipped: one with no tabs, one whose count is not a number,
        // and one with too few fields.
        val back = Recent().apply { decodeInto(r.encode() + "\nbad\nx.com\tnan\t1\ny.com\t1") }
        assertEquals(r.list(), back.list())
    }
}

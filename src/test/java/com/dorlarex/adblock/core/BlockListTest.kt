/*
 * Checks BlockList parsing and lookup. parseLine accepts hosts lines, the exact adblock "||name^"
 * form and bare names, and returns null for anything else. normalize and valid shape names before
 * they are stored. Built lists match a name and its subdomains, and exceptions beat listed
 * parents.
 */
package com.dorlarex.adblock.core

import com.dorlarex.adblock.core.BlockList.Companion.parseLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BlockListTest {

    @Test fun hostsLines() {
        // A hosts line is an address, then a name. Tabs, extra spaces and a trailing or attached #
        // comment are all accepted.
        assertEquals("ads.example.com", parseLine("0.0.0.0 ads.example.com"))
        assertEquals("ads.example.com", parseLine("127.0.0.1\tads.example.com"))
        assertEquals("ads.example.com", parseLine("  0.0.0.0   ads.example.com # tracker"))
        assertEquals("ads.example.com", parseLine("0.0.0.0 ads.example.com#tracker"))
        // Local names, broadcast names, an address in the name place and an address with no name
        // all give null.
        for (l in listOf("127.0.0.1 localhost", "127.0.0.1 localhost.localdomain", "0.0.0.0 broadcasthost",
                "0.0.0.0 0.0.0.0", "0.0.0.0", "255.255.255.255 broadcasthost")) assertNull(l, parseLine(l))
    }

    @Test fun adblockLines() {
        assertEquals("ads.example.com", parseLine("||ads.example.com^"))
        // Any modifier, trailing bar, path, wildcard or missing caret makes the line unusable.
        for (l in listOf("||ads.example.com^\$third-party", "||ads.example.com^|", "||ads.example.com/x^",
                "||*.example.com^", "||ads.example.com")) assertNull(l, parseLine(l))
    }

    @Test fun commentsPatternsAndBareDomains() {
        for (l in listOf("! comment", "# comment", "[Adblock Plus 2.0]", "", "example.com/ads", "*.example.com",
                "ads.example.com\$image", "not a line", "localhost")) assertNull(l, parseLine(l))
        assertEquals("ads.example.com", parseLine("WWW.Ads.Example.COM."))
    }

    @Test fun normalizeDropsCaseTrailingDotAndWww() {
        assertEquals("example.com", BlockList.normalize(" www.Example.COM. "))
        assertEquals("www.com", BlockList.normalize("www.com"))
        assertEquals("wwwx.example.com", BlockList.normalize("wwwx.example.com"))
    }

    @Test fun validNames() {
        assertTrue(BlockList.valid("a-b_c.example.com"))
        // Rejects empty labels, spaces, non-ASCII letters, a 64-character label and a
        // 257-character name (127 × "a." plus "com").
        for (n in listOf("", "localhost", "a..com", ".a.com", "a b.com", "ads.exämple.com", "x".repeat(64) + ".com",
                "a.".repeat(127) + "com")) assertFalse(n, BlockList.valid(n))
    }

    @Test fun containsNameAndSubdomainsOnly() {
        val l = BlockList.Builder().apply { add("example.com"); add("com") }.build()
        assertTrue("ads.example.com" in l)
        // Lookup normalizes its input the same way, so case and a trailing dot do not matter.
        assertTrue("Example.com." in l)
        // notexample.com only ends with the same letters and is not a subdomain.
        assertFalse("notexample.com" in l)
        // "com" is listed, but walking up from a name never tests a bare TLD.
        assertFalse("example.org" in BlockList.Builder().apply { add("org") }.build())
    }

    @Test fun exceptionBeatsListedParent() {
        val l = BlockList.Builder().apply { add("example.com") }.build(listOf("#www.ads.example.com"))
        assertFalse("ads.example.com" in l)
        assertFalse("x.ads.example.com" in l)
        assertTrue("other.example.com" in l)
    }

    @Test fun buildDedupesAndLaterDenyWins() {
        val b = BlockList.Builder().apply { add("a.com"); add("b.com"); add("a.com") }
        val l = b.build(listOf("#c.com", "c.com", "#d.com"))
        // The duplicate a.com is stored once, so a, b and c make 3. c.com's exception is undone by
        // the later plain line, leaving only d.com as an exception.
        assertEquals(3, l.size)
        assertTrue("c.com" in l)
        assertFalse("d.com" in l)
        assertEquals(1, l.exceptions.size)
    }
}

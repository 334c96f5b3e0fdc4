/*
 * Checks Rules: check turns typed or pasted text into one name or a reason for refusal. block,
 * allow and remove return new Rules values that keep each name in only one list. encode and decode
 * round-trip the rules, and applyTo merges them into a built list.
 */
package com.dorlarex.adblock.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {

    @Test fun checkTakesPastedUrlsAndSaysWhyNot() {
        assertEquals(Rules.Check.Ok("ads.example.com"), Rules.check(" https://www.Ads.Example.com:8443/p?q=1#f "))
        assertEquals(Rules.Check.Ok("ads.example.com"), Rules.check("ads.example.com?x"))
        assertEquals(Rules.Check.Bad("Type a domain name, like ads.example.com"), Rules.check("  "))
        assertEquals(Rules.Check.Bad("Not a domain name: use letters, digits, dots and dashes, like ads.example.com"),
            Rules.check("ads example"))
    }

    @Test fun blockAllowRemoveKeepANameInOneList() {
        // Allowing a.com moves it out of the blocked list.
        var r = Rules().block("a.com").first.block("b.com").first.allow("a.com").first
        assertEquals(Rules(listOf("b.com"), listOf("a.com")), r)
        r = r.block("c.com").first.block("b.com").first
        // Blocking b.com again moves it to the end instead of adding a second copy.
        assertEquals(listOf("c.com", "b.com"), r.blocked)
        // An invalid name returns the rules unchanged together with the Bad reason.
        val (same, why) = r.allow("not valid")
        assertEquals(r, same)
        assertTrue(why is Rules.Check.Bad)
        assertEquals(Rules(listOf("c.com"), emptyList()), r.remove("a.com").remove("b.com"))
    }

    @Test fun encodeDecodeRoundTrip() {
        val r = Rules(listOf("a.com", "b.com"), listOf("c.com"))
        assertEquals(r, Rules.decode(r.encode()))
        // Blank and invalid lines are dropped, and a "#" line is read as an allow rule.
        assertEquals(Rules(listOf("b.com"), listOf("a.com")), Rules.decode("a.com\n\nbad name\nb.com\n#a.com"))
        assertEquals(Rules(), Rules.decode(null))
    }

    @Test fun applyToAddsBlockedAndExceptsAllowed() {
        val base = BlockList.Builder().apply { add("x.com"); add("y.com") }.build().hashes
        val l = Rules(listOf("y.com", "z.com"), listOf("sub.x.com")).applyTo(base)
        // y.com is in both the base and the rules but counts once, so x, y and z make 3.
        assertEquals(3, l.size)
        assertTrue("a.z.com" in l)
        assertTrue("x.com" in l)
        // The allowed sub.x.com beats its listed parent x.com, for itself and its subdomains.
        assertFalse("a.sub.x.com" in l)
    }
}

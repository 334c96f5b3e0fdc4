/*
 * Checks DnsPacket on a query that Tunnel builds: an IPv4 UDP packet from port 40000 asking for
 * ads.example.com. parse locates the name, type, port and offsets, or returns null. blockedReply
 * and failReply answer from the query's own bytes. wrap builds the reply packet, whose checksums
 * are checked here by ones' complement folding.
 */
package com.dorlarex.adblock.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.Tunnel

class DnsPacketTest {

    private val a = Tunnel.packet(Tunnel.dns("ads.example.com", 1))
    private val aaaa = Tunnel.packet(Tunnel.dns("ads.example.com", 28))

    /**
     * Reads two bytes as a big-endian unsigned number, so 0x12, 0x34 give 0x1234.
     */
    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    @Test fun parseReadsAQuery() {
        val q = DnsPacket.parse(a, a.size)!!
        assertEquals("ads.example.com", q.name)
        assertEquals(1, q.qtype)
        assertEquals(40000, q.srcPort)
        // The DNS message starts after the 20-byte IPv4 header and the 8-byte UDP header.
        assertEquals(28, q.dnsOffset)
        assertEquals(a.size, q.questionEnd)
    }

    @Test fun parseRefusesAllButOneIpv4UdpQuery() {
        fun bad(i: Int, v: Int) = a.copyOf().also { it[i] = v.toByte() }
        val compressed = Tunnel.packet(Tunnel.dns("ads.example.com", 1)).also { it[40] = 0xC0.toByte() }
        // Each copy changes one byte of the IP header, the UDP header, the DNS header or the name.
        // parse must refuse every one of them.
        for (p in listOf(bad(0, 0x65), bad(9, 6), bad(7, 8), bad(6, 0x20), bad(30, 0x81), bad(23, 54), bad(33, 2), compressed))
            assertNull(DnsPacket.parse(p, p.size))
        // Lengths that end before the DNS part, inside its 12-byte header, and one byte before the
        // question ends.
        for (n in listOf(27, 39, a.size - 1)) assertNull(DnsPacket.parse(a, n))
    }

    @Test fun blockedReplyAnswersAWithZerosAndOthersWithNothing() {
        val r = DnsPacket.blockedReply(a, DnsPacket.parse(a, a.size)!!)
        assertEquals(0x1234, u16(r, 0))
        assertEquals(0x8180, u16(r, 2))
        assertEquals(1, u16(r, 6))
        assertArrayEquals(byteArrayOf(0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 0, 0, 0, 0), r.copyOfRange(r.size - 14, r.size))
        val e = DnsPacket.blockedReply(aaaa, DnsPacket.parse(aaaa, aaaa.size)!!)
        // The AAAA reply is the DNS part of the query with its flags changed and no answer record.
        assertEquals(aaaa.size - 28, e.size)
        assertEquals(0x8180, u16(e, 2))
        assertEquals(0, u16(e, 6))
    }

    @Test fun failReplyIsServfail() {
        val r = DnsPacket.failReply(a, DnsPacket.parse(a, a.size)!!)
        assertEquals(0x8182, u16(r, 2))
        assertEquals(0, u16(r, 6))
    }

    @Test fun wrapSwapsEndsAndChecksumsVerify() {
        val q = DnsPacket.parse(a, a.size)!!
        val p = DnsPacket.wrap(q, byteArrayOf(1, 2, 3))
        // The reply's source address is the query's destination, and the ports are swapped.
        assertArrayEquals(q.dstIp, p.copyOfRange(12, 16))
        assertEquals(53, u16(p, 20))
        assertEquals(40000, u16(p, 22))
        fun fold(s0: Long, from: Int, to: Int): Long {
            var s = s0
            // An odd last byte counts as the high half of a final 16-bit word.
            for (i in from until to step 2) s += if (i + 1 < to) u16(p, i) else (p[i].toInt() and 0xFF) shl 8
            // Carries above 16 bits are added back until the sum fits, the ones' complement sum
            // that IP checksums use.
            while (s shr 16 != 0L) s = (s and 0xFFFF) + (s shr 16)
            return s
        }
        assertEquals(0xFFFF, fold(0, 0, 20))
        // The UDP pseudo-header: both addresses, protocol 17 and the UDP length (total size minus
        // the 20-byte IP header).
        val pseudo = (12 until 20 step 2).sumOf { u16(p, it).toLong() } + 17 + (p.size - 20)
        assertEquals(0xFFFF, fold(pseudo, 20, p.size))
    }
}

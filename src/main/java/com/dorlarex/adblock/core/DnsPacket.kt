package com.dorlarex.adblock.core

/**
 * Minimal IPv4/UDP/DNS packet plumbing for the local VPN.
 *
 * Parse defensively, never trust lengths.
 */
object DnsPacket {

    const val TYPE_A = 1
    const val RCODE_SERVFAIL = 2

    /** A DNS question lifted out of an IP/UDP packet. */
    data class Query(
        val srcIp: ByteArray,   // client
        val dstIp: ByteArray,   // resolver (to whom the packet was addressed)
        val srcPort: Int,
        val dstPort: Int,
        val dnsOffset: Int,     // where the DNS payload starts in the packet
        val dnsLength: Int,
        val name: String,       // query name, no trailing dot
        val qtype: Int,
        val questionEnd: Int,   // end of the question section in the packet
    )

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun u16(b: ByteArray, i: Int) = (u8(b, i) shl 8) or u8(b, i + 1)

    private fun put16(b: ByteArray, i: Int, v: Int) {
        b[i] = (v shr 8).toByte(); b[i + 1] = v.toByte()
    }

    /**
     * Parse [p] as an IPv4/UDP DNS query to port 53.
     * Returns null for anything that isn't exactly that — including
     * IPv6, fragments, TCP, and malformed input.
     */
    fun parse(p: ByteArray, len: Int): Query? {
        if (len < 28) return null                      // 20 IP + 8 UDP minimum
        if (u8(p, 0) shr 4 != 4) return null           // IPv4 only
        if (u8(p, 9) != 17) return null                // UDP only
        if (u16(p, 6) and 0x3FFF != 0) return null     // no fragments
        val ihl = (u8(p, 0) and 0x0F) * 4
        if (ihl < 20 || len < ihl + 8) return null
        if (u16(p, ihl + 2) != 53) return null         // destination port 53

        val dns = ihl + 8
        if (len < dns + 12) return null
        val flags = u8(p, dns + 2)
        if (flags and 0x80 != 0) return null           // QR=1 → this is a response
        if (u16(p, dns + 4) != 1) return null          // exactly one question (QDCOUNT)

        var i = dns + 12
        val name = StringBuilder()
        while (true) {
            if (i >= len) return null
            val l = u8(p, i)
            if (l == 0) { i++; break }
            if (l and 0xC0 != 0) return null           // compression in question = refuse
            if (i + 1 + l > len) return null
            if (name.length + l > 253) return null
            if (name.isNotEmpty()) name.append('.')
            for (k in 1..l) name.append(u8(p, i + k).toChar())
            i += 1 + l
        }
        if (i + 4 > len) return null
        val qtype = u16(p, i)

        return Query(
            srcIp = p.copyOfRange(12, 16),
            dstIp = p.copyOfRange(16, 20),
            srcPort = u16(p, ihl),
            dstPort = 53,
            dnsOffset = dns,
            dnsLength = len - dns,
            name = name.toString(),
            qtype = qtype,
            questionEnd = i + 4,
        )
    }

    /**
     * A NOERROR reply that sinks the query: A queries get a single
     * answer record appended after the question, other types an empty
     * answer section.
     */
    fun blockedReply(p: ByteArray, q: Query): ByteArray {
        val start = q.dnsOffset
        val qEnd = q.questionEnd - start
        val answer = q.qtype == TYPE_A
        val out = ByteArray((if (answer) 16 else 0) + qEnd)
        System.arraycopy(p, start, out, 0, qEnd)
        out[2] = (0x80 or (u8(p, start + 2) and 0x01)).toByte() // QR=1, keep RD
        out[3] = 0x80.toByte()                // RCODE NOERROR, RA
        put16(out, 6, if (answer) 1 else 0)   // ANCOUNT
        put16(out, 8, 0)                      // NSCOUNT
        put16(out, 10, 0)                     // ARCOUNT
        if (answer) {
            // name pointer to the question, type A, class IN, ttl, rdlength 4, 0.0.0.0
            val rr = intArrayOf(0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 0, 0, 0, 0)
            for (k in 0 until 16) out[qEnd + k] = rr[k].toByte()
        }
        return out
    }

    /** SERVFAIL reply echoing the question. */
    fun failReply(p: ByteArray, q: Query): ByteArray {
        val qEnd = q.questionEnd - q.dnsOffset
        val out = ByteArray(qEnd)
        System.arraycopy(p, q.dnsOffset, out, 0, qEnd)
        out[2] = (0x80 or (u8(p, q.dnsOffset + 2) and 0x01)).toByte()
        out[3] = (0x80 or RCODE_SERVFAIL).toByte() // RCODE SERVFAIL, RA
        put16(out, 6, 0); put16(out, 8, 0); put16(out, 10, 0)
        return out
    }

    /**
     * Wrap a DNS payload into an IPv4/UDP packet answering [q], with
     * source/destination swapped.
     */
    fun wrap(q: Query, dns: ByteArray): ByteArray {
        val total = 20 + 8 + dns.size
        val p = ByteArray(total)
        p[0] = 0x45                                   // v4, ihl 5
        put16(p, 2, total)
        p[6] = 0x40                                   // DF
        p[8] = 64                                     // ttl
        p[9] = 17                                     // udp
        System.arraycopy(q.dstIp, 0, p, 12, 4)        // resolver → client
        System.arraycopy(q.srcIp, 0, p, 16, 4)
        put16(p, 10, sum(p, 0, 20, 0))

        put16(p, 20, q.dstPort)                       // udp header
        put16(p, 22, q.srcPort)
        put16(p, 24, 8 + dns.size)
        System.arraycopy(dns, 0, p, 28, dns.size)

        // udp checksum includes the pseudo-header
        var s = 0
        s += u16(p, 12) + u16(p, 14) + u16(p, 16) + u16(p, 18)
        s += 17 + (8 + dns.size)
        var c = sum(p, 20, 8 + dns.size, s)
        if (c == 0) c = 0xFFFF
        put16(p, 26, c)
        return p
    }

    /** Internet checksum over [off, off+len). */
    private fun sum(b: ByteArray, off: Int, len: Int, seed: Int): Int {
        var s = seed.toLong()
        var i = off
        val end = off + len
        while (i + 1 < end) { s += u16(b, i); i += 2 }
        if (i < end) s += u8(b, i) shl 8
        while (s shr 16 != 0L) s = (s and 0xFFFF) + (s shr 16)
        return (s.inv() and 0xFFFF).toInt()
    }
}

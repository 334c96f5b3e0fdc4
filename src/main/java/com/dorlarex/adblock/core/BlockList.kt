package com.dorlarex.adblock.core

import java.io.BufferedReader
import java.util.Locale

/**
 * A block-list entry names a hostname plus every host beneath it.
 *
 * Nothing from the list is ever treated as pattern syntax. Names are hashed (FNV-1a plus a final mix)
 * and held sorted, so a lookup is a walk up the domain and a binary search per step.
 */
class BlockList(
    val hashes: LongArray,
    val exceptions: LongArray = LongArray(0),
) {
    val size: Int get() = hashes.size

    /** An entry blocks itself and its subdomains, so check every suffix, longest first. */
    operator fun contains(name: String): Boolean {
        var n = normalize(name)
        while (true) {
            val h = hash(n)
            if (exceptions.isNotEmpty() && exceptions.binarySearch(h) >= 0) return false
            if (hashes.binarySearch(h) >= 0) return true
            val dot = n.indexOf('.')
            if (dot < 0 || n.indexOf('.', dot + 1) < 0) return false  // never test a bare tld
            n = n.substring(dot + 1)
        }
    }

    class Builder {
        private var n = 0
        private var a = LongArray(512 * 1024)

        val count: Int get() = n

        fun add(name: String) {
            if (n == a.size) a = a.copyOf(n * 2)
            a[n++] = hash(name)
        }

        /** Drop every name added since [count] was [mark], such as those of a list that failed. */
        fun rollBack(mark: Int) { n = mark }

        fun addFrom(reader: BufferedReader) {
            while (true) {
                val line = reader.readLine() ?: return
                parseLine(line)?.let(::add)
            }
        }

        /**
         * @param custom user allow/deny entries: a leading `#` marks an exception, which then
         *        subtracts from the final list rather than adding.
         */
        fun build(custom: List<String> = emptyList()): BlockList {
            val exceptions = LinkedHashSet<Long>()
            for (raw in custom) {
                if (raw.startsWith("#")) {
                    // The '#' marks exception polarity; the name itself is normalized like any other.
                    exceptions += hash(normalize(raw.substring(1)))
                    continue
                }
                val name = normalize(raw)
                if (name.isNotEmpty()) {
                    exceptions -= hash(name)  // a later deny overrides an earlier allow
                    add(name)
                }
            }
            val sorted = a.copyOf(n).also { it.sort() }
            var w = 0
            val uniq = LongArray(n)
            for (v in sorted) if (w == 0 || uniq[w - 1] != v) uniq[w++] = v
            val ex = exceptions.toLongArray().also { it.sort() }
            return BlockList(uniq.copyOf(w), ex)
        }
    }

    companion object {
        fun normalize(raw: String): String {
            var s = raw.trim().lowercase(Locale.ROOT)
            if (s.endsWith(".")) s = s.dropLast(1)
            if (s.length > 4 && s.startsWith("www.") && s.indexOf('.', 4) > 0) s = s.substring(4)
            return s
        }

        fun valid(n: String): Boolean {
            if (n.isEmpty() || n.length > 253 || '.' !in n) return false
            return n.split('.').all { label ->
                label.isNotEmpty() && label.length <= 63 && label.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }
            }
        }

        fun hash(s: String): Long {
            var h = -0x340d631b7bdddcdbL
            for (c in s) {
                h = h xor c.code.toLong()
                h *= 0x100000001b3L
            }
            h = h xor (h ushr 33); h *= -0xae502812aa7333L; h = h xor (h ushr 33); return h
        }

        /**
         * Pull a bare hostname out of one line of a list, or null when the line is not a usable block
         * entry. Cosmetic filters, regexes, and URL patterns are dropped.
         */
        fun parseLine(line: String): String? {
            var s = line.trim()
            if (s.isEmpty()) return null
            val c0 = s[0]
            if (c0 == '#' || c0 == '!' || c0 == '[') return null

            if (s.startsWith("0.0.0.0") || s.startsWith("127.0.0.1")) {
                // "<ip> <host...>" possibly with an inline comment
                val fields = s.split(' ', '\t').filter { it.isNotEmpty() }
                val host = fields.getOrNull(1) ?: return null
                s = host.substringBefore('#')
                if (s.isEmpty() || s == "0.0.0.0" || s.startsWith("localhost") || s == "local" || s == "broadcasthost") return null
            } else if (s.startsWith("||")) {
                // domain anchor: ||host^ plus optional $modifiers
                val end = s.indexOf('^', 2)
                if (end < 0) return null
                val tail = s.getOrNull(end + 1)
                s = s.substring(2, end)
                if (tail == '$' || tail == '|') return null
                if (s.contains('*') || s.contains('/')) return null
            } else if (!s.all { it != ' ' && it != '\t' && it != '/' && it != '*' && it != '$' && it != '|' }) {
                return null
            }
            return normalize(s).takeIf { valid(it) }
        }

        /** A matcher that blocks nothing. */
        val EMPTY = BlockList(LongArray(0))
    }
}

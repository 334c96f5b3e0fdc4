package com.dorlarex.adblock.core

/**
 * A bounded, most-recent-first record of blocked domains.
 */
class Recent(private val capacity: Int = 300) {

    data class Entry(val name: String, val count: Int, val last: Long)

    /** Access-ordered, so re-blocking a domain bumps it to the front. */
    private val map = object : LinkedHashMap<String, Entry>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) =
            size > capacity
    }

    @Synchronized
    fun add(name: String, at: Long) {
        val key = BlockList.normalize(name)
        val prior = map[key]
        map[key] = Entry(key, (prior?.count ?: 0) + 1, at)
    }

    /** Most recently blocked first. */
    @Synchronized
    fun list(): List<Entry> = map.values.sortedByDescending { it.last }

    @Synchronized fun forget(name: String) { map.remove(name) }

    @Synchronized fun clear() = map.clear()

    @Synchronized fun size(): Int = map.size

    /** `name\tcount\tlast` lines, for persisting. */
    @Synchronized
    fun encode(): String =
        map.values.joinToString("\n") { "${it.name}\t${it.count}\t${it.last}" }

    /** Load persisted lines. Malformed lines are skipped, never thrown on. */
    @Synchronized
    fun decodeInto(s: String?) {
        if (s.isNullOrBlank()) return
        for (line in s.split('\n')) {
            val p = line.split('\t')
            if (p.size != 3) continue
            val count = p[1].toIntOrNull() ?: continue
            val last = p[2].toLongOrNull() ?: continue
            map[p[0]] = Entry(p[0], count, last)
        }
    }
}

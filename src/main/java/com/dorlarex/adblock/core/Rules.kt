package com.dorlarex.adblock.core

/**
 * The lists you make yourself: domains to block and domains to let through.
 *
 * One text form holds both lists (a `#` in front of a line lets that domain
 * through), and `applyTo` folds them over the downloaded lists.
 */
data class Rules(
    val blocked: List<String> = emptyList(),
    val allowed: List<String> = emptyList(),
) {

    /**
     * Removes the name from both lists first, so a domain sits in at most one list and re-adding
     * it moves it to the end.
     */
    fun block(raw: String): Pair<Rules, Check> = put(raw, toBlocked = true)

    fun allow(raw: String): Pair<Rules, Check> = put(raw, toBlocked = false)

    fun remove(name: String): Rules = Rules(blocked - name, allowed - name)

    private fun put(raw: String, toBlocked: Boolean): Pair<Rules, Check> {
        val check = check(raw)
        // A rejected entry leaves the rules unchanged and returns them with the Bad result.
        if (check !is Check.Ok) return this to check
        val name = check.name
        val b = blocked - name
        val a = allowed - name
        val next = if (toBlocked) Rules(b + name, a) else Rules(b, a + name)
        return next to check
    }

    /**
     * `base` merged with this rule set.
     * Allow entries are not filtered against `base` here.
     */
    fun applyTo(base: LongArray): BlockList {
        val deny = base + blocked.map { BlockList.hash(it) }
        deny.sort()
        // In-place dedupe of the sorted array.
        var n = 0
        // Keeps an entry only when it differs from the last kept one, so [3, 3, 5] ends with n = 2
        // and [3, 5].
        for (i in deny.indices) if (n == 0 || deny[n - 1] != deny[i]) deny[n++] = deny[i]
        return BlockList(deny.copyOf(n), allowed.map { BlockList.hash(it) }.distinct().sorted().toLongArray())
    }

    /**
     * One line per domain: blocked names as-is, allowed names with a `#`.
     */
    fun encode(): String =
        (blocked + allowed.map { "#$it" }).joinToString("\n")

    sealed class Check {
        /** `name` has been through `BlockList.normalize`. */
        data class Ok(val name: String) : Check()
        /** User-facing reason the entry was rejected. */
        data class Bad(val why: String) : Check()
    }

    companion object {
        fun check(raw: String): Check {
            // Accept pasted URLs: drop a scheme, path, query, fragment or
            // port, leaving the bare host.
            val host = raw.trim()
                .substringAfter("://")
                .substringBefore('/').substringBefore('?').substringBefore('#')
                .substringBefore(':')
            val name = BlockList.normalize(host)
            if (name.isEmpty()) return Check.Bad("Type a domain name, like ads.example.com")
            if (!BlockList.valid(name)) return Check.Bad("Not a domain name: use letters, digits, dots and dashes, like ads.example.com")
            return Check.Ok(name)
        }

        /** Reads `encode()` output; blank lines are skipped. */
        fun decode(s: String?): Rules {
            if (s.isNullOrBlank()) return Rules()
            var rules = Rules()
            for (line in s.split('\n')) {
                val t = line.trim()
                if (t.isEmpty()) continue
                // An invalid line is dropped without notice. If a name appears twice, the later
                // line wins.
                rules = if (t.startsWith("#")) rules.allow(t.substring(1)).first else rules.block(t).first
            }
            return rules
        }
    }
}

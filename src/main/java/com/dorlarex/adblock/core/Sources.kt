/*
 * Holds the fixed catalogue of downloadable block lists, each flagged for whether it starts
 * enabled, and finds one by its id.
 */
package com.dorlarex.adblock.core

/**
 * The block lists on offer.
 */
object Sources {
    /**
     * Ids should stay distinct, because byId returns only the first entry whose id matches.
     */
    val ALL = listOf(
        Source(
            id = "hagezi-pro",
            name = "HaGeZi Pro",
            url = "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/adblock/pro.txt",
            byDefault = true,
        ),
        Source(
            id = "stevenblack",
            name = "StevenBlack Unified hosts",
            url = "https://raw.githubusercontent.com/StevenBlack/hosts/master/hosts",
            byDefault = true,
        ),
    )

    /**
     * Returns null when no entry has that id.
     */
    fun byId(id: String): Source? = ALL.find { it.id == id }
}

/*
 * Immutable per-day tallies: each update returns a new value, with both counters reset to zero
 * whenever the given day differs from the stored one.
 */
package com.dorlarex.adblock.core

/** Per-day block and allow counters. */
data class DayCounts(val day: Long = 0, val blocked: Long = 0, val allowed: Long = 0) {

    fun on(today: Long): DayCounts = if (today == day) this else DayCounts(today)

    fun block(today: Long): DayCounts = on(today).let { it.copy(blocked = it.blocked + 1) }
    fun allow(today: Long): DayCounts = on(today).let { it.copy(allowed = it.allowed + 1) }
}

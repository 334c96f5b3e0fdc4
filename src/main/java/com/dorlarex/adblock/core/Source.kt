package com.dorlarex.adblock.core

/** One free block list Blocker can download. */
data class Source(
    val id: String,
    val name: String,
    val url: String,
    val byDefault: Boolean,
)

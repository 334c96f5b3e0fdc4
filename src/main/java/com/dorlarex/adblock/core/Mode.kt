package com.dorlarex.adblock.core

/** Status of the local-VPN blocking service. */
enum class Mode {
    OFF,

    ON,

    NO_LIST,

    LIMITED,

    PAUSED,
}

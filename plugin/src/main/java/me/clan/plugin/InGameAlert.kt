package me.clan.plugin

import kotlinx.serialization.Serializable

/** A single in-game alert from the clan.me dashboard. */
@Serializable
data class InGameAlert(
    val type: String,
    val message: String,
    val color: String = "yellow",
)

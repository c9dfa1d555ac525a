/*
 * Serializable record of an id, deck id, three text fields and optional background tags.
 */
package com.jalvavik.xt.data

import kotlinx.serialization.Serializable

@Serializable
data class JalvaVik(
    val id: String,
    val deckId: String,
    val title: String,
    val punchline: String,
    val explanation: String,
    val backgroundTags: List<String> = emptyList()
)

/*
 * Serializable root object holding the list of card decks.
 */
package com.jalvavik.xt.data

import kotlinx.serialization.Serializable

@Serializable
data class CardPayload(
    val decks: List<CardDeck>
)

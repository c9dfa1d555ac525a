/*
 * Record of one draw: card, deck and timestamp in milliseconds.
 */
package com.jalvavik.xt.data

data class DrawHistoryItem(
    val cardId: String,
    val deckId: String,
    val drawnAtMillis: Long
)

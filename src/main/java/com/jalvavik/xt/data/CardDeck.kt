/*
 * Serializable deck record holding its cards, type, share-count unlock threshold, and optional
 * summary and tags.
 */
package com.jalvavik.xt.data

import kotlinx.serialization.Serializable

@Serializable
data class CardDeck(
    val id: String,
    val name: String,
    val type: DeckType,
    /** 解锁所需分享次数 */
    val unlockShareCount: Int,
    val summary: String = "",
    val backgroundTags: List<String> = emptyList(),
    val cards: List<JalvaVik>,
)

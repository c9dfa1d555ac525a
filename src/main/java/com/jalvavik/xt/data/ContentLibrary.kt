/*
 * Builds the card library once at start, from the saved card set when it reads and parses, else
 * from the bundled asset, and indexes decks and cards by id for lookup.
 */
package com.jalvavik.xt.data

import android.content.Context

/**
 * 卡库：启动时读入一次。更新保存过的卡组（[RemoteContent.cardsFile]）存在且能解析时用它，
 * 否则用 App 自带的卡组（assets/cards.json）。
 */
class ContentLibrary(val decks: List<CardDeck>) {
    private val decksById = decks.associateBy { it.id }
    /**
     * Cards from all decks share one map, so a card id repeated across decks resolves to the last
     * deck's card.
     */
    private val cardsById = decks.flatMap { it.cards }.associateBy { it.id }

    fun deck(id: String): CardDeck? = decksById[id]

    fun card(id: String): JalvaVik? = cardsById[id]

    companion object {
        private const val BUNDLED_CARDS = "cards.json"

        fun load(context: Context): ContentLibrary {
            // A missing or unreadable saved set falls back to the bundled one.
            val payload = runCatching {
                json.decodeFromString<CardPayload>(RemoteContent.cardsFile(context).readText())
            }.getOrNull() ?: context.assets.open(BUNDLED_CARDS).use {
                json.decodeFromString<CardPayload>(it.readBytes().decodeToString())
            }
            return ContentLibrary(payload.decks)
        }
    }
}

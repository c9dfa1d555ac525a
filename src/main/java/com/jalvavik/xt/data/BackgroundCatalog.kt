/*
 * Holds a fixed map from deck id to background asset ids and picks a cover for a deck or a card
 * from it, using bg_today_01 as the fallback when a deck id has no entry.
 */
package com.jalvavik.xt.data

/** 主题背景（字符串 id） */
object BackgroundCatalog {
    /** deck.id -> 可用背景 asset id 列表 */
    val byDeck: Map<String, List<String>> = mapOf(
        "today_mood" to listOf("bg_today_01", "bg_today_02"),
        "love_cooldown" to listOf("bg_love_01", "bg_love_02"),
        "overthinking_pause" to listOf("bg_overthinking_01", "bg_overthinking_02"),
        "sleep_softly" to listOf("bg_sleep_01", "bg_sleep_02"),
        "survive_today" to listOf("bg_survive_01", "bg_survive_02"),
        "soft_comfort" to listOf("bg_comfort_01", "bg_comfort_02"),
        "secret_reward" to listOf("bg_hidden_01", "bg_hidden_02", "bg_hidden_03"),
        "rare_emotion" to listOf("bg_hidden_02", "bg_hidden_03", "bg_hidden_04"),
        "favored_once" to listOf("bg_hidden_03", "bg_hidden_04", "bg_hidden_05"),
        "secret_menu" to listOf("bg_hidden_04", "bg_hidden_05", "bg_hidden_06"),
        "share_people" to listOf("bg_hidden_05", "bg_hidden_06", "bg_hidden_01"),
        "you_unlocked" to listOf("bg_hidden_06", "bg_hidden_01", "bg_hidden_02"),
        "quiet_room" to listOf("bg_hidden_01", "bg_hidden_03", "bg_hidden_05"),
        "extra_comfort" to listOf("bg_hidden_02", "bg_hidden_04", "bg_hidden_06"),
        "work_cooldown" to listOf("bg_overthinking_01", "bg_today_02"),
        "social_battery" to listOf("bg_sleep_01", "bg_overthinking_02"),
        "weekend_request" to listOf("bg_comfort_01", "bg_today_01"),
        "family_distance" to listOf("bg_hidden_03", "bg_hidden_06"),
        "money_dignity" to listOf("bg_hidden_05", "bg_hidden_02"),
        "slow_growing" to listOf("bg_hidden_04", "bg_hidden_01"),
    )

    /**
     * Returns the deck's first listed background, or bg_today_01 when the deck is absent or its
     * list is empty.
     */
    fun firstCover(deckId: String): String =
        byDeck[deckId]?.firstOrNull() ?: "bg_today_01"

    /** 同一牌稳定映射到牌组内某张封面；未配置牌组则用默认 */
    fun coverFor(card: JalvaVik): String {
        val deck = byDeck[card.deckId] ?: return "bg_today_01"
        // Masking the sign bit keeps the hash non-negative, so the modulo yields a valid index,
        // and a given card id maps to the same asset each time. For example, a hash of 5 in a
        // three-entry deck gives index 2. coerceAtLeast(1) keeps the divisor non-zero.
        val idx = (card.id.hashCode() and 0x7fffffff) % deck.size.coerceAtLeast(1)
        return deck[idx]
    }
}

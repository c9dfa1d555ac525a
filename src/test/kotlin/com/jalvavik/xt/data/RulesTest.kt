/*
 * Unit tests of poem line breaking, per-deck cover choice and appearance parsing.
 */
package com.jalvavik.xt.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun poeticLinesBreakAfterSoftMarksInnerSentenceEndsAndDashPairs() {
        assertEquals("一、\n二；\n三：\n四，\n五", formatPoeticLines("一、二；三：四，五"))
        // Sentence ends inside the text break the line, while the final one adds no newline.
        assertEquals("停一下。\n好吗？\n好！", formatPoeticLines("停一下。好吗？好！"))
        assertEquals("慢慢来——\n不急", formatPoeticLines("慢慢来——不急"))
        // A dash pair at the very end adds no trailing newline, and a single dash never breaks.
        assertEquals("到这里——", formatPoeticLines("到这里——"))
        assertEquals("单—横", formatPoeticLines("单—横"))
    }

    @Test
    fun coverIsStablePerCardWithinItsDeckAndFallsBackForUnknownDecks() {
        assertEquals("bg_love_01", BackgroundCatalog.firstCover("love_cooldown"))
        assertEquals("bg_today_01", BackgroundCatalog.firstCover("no_such_deck"))
        val covers = BackgroundCatalog.byDeck.getValue("secret_reward")
        val ids = (0 until 200).map { "card_$it" }
        // Makes sure some ids hash negative, so coverFor is exercised on negative hash codes.
        assertTrue(ids.any { it.hashCode() < 0 })
        for (id in ids) {
            val card = JalvaVik(id, "secret_reward", "t", "p", "e")
            assertTrue(BackgroundCatalog.coverFor(card) in covers)
            // The cover depends only on card id and deck; changing the title keeps it.
            assertEquals(BackgroundCatalog.coverFor(card), BackgroundCatalog.coverFor(card.copy(title = "x")))
        }
        // Together, the 200 ids reach every cover of the deck.
        assertEquals(covers.toSet(), ids.map { BackgroundCatalog.coverFor(JalvaVik(it, "secret_reward", "", "", "")) }.toSet())
        assertEquals("bg_today_01", BackgroundCatalog.coverFor(JalvaVik("c", "no_such_deck", "", "", "")))
    }

    @Test
    fun appearanceRoundTripsAndUnknownRawIsSystem() {
        for (pref in AppearancePreference.values()) assertEquals(pref, AppearancePreference.fromRaw(pref.toRaw()))
        // Null and unknown raw values both parse to SYSTEM.
        assertEquals(AppearancePreference.SYSTEM, AppearancePreference.fromRaw(null))
        assertEquals(AppearancePreference.SYSTEM, AppearancePreference.fromRaw("sepia"))
    }
}

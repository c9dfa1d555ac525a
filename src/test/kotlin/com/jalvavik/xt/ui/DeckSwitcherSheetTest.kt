/*
 * Composes the deck switcher sheet straight into the activity from launchMain, replacing that
 * activity's content. It then checks the counter labels the sheet shows and which taps reach
 * onPick. Every pick goes into a list in order, so the final assert checks both which taps passed
 * a deck through and which passed nothing.
 */
package com.jalvavik.xt.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvavik.xt.app
import com.jalvavik.xt.data.CardDeck
import com.jalvavik.xt.launchMain
import com.jalvavik.xt.resetPersistedState
import com.jalvavik.xt.ui.screens.DeckSwitcherSheet
import com.jalvavik.xt.ui.theme.JalvaVikTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DeckSwitcherSheet, which no screen opens yet, composed on its own. */
@RunWith(RobolectricTestRunner::class)
class DeckSwitcherSheetTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = resetPersistedState()

    @Test
    fun listsRandomUnlockedAndTwoLockedDecksAndPicksOnlyOpenOnes() {
        // Each onPick argument is added in call order, and a null entry is a pick made with no
        // deck.
        val picks = mutableListOf<CardDeck?>()
        launchMain().onActivity {
            it.setContent {
                // No deck is passed as the current one, and onDismiss does nothing because this
                // test never dismisses the sheet.
                JalvaVikTheme { DeckSwitcherSheet(app.store, deck = null, onPick = { picks += it }, onDismiss = {}) }
            }
        }
        rule.onNodeWithText("已解锁 6 / 20").assertExists()
        rule.onNodeWithText("再 3 次").assertExists()
        rule.onNodeWithText("再 4 次").assertDoesNotExist()
        rule.onNodeWithText("今天的卡").performClick()
        rule.onNodeWithText("恋爱降温").performClick()
        // This tile shows only a remaining count, and the assert below expects the tap on it to
        // add nothing to picks.
        rule.onNodeWithText("再 2 次").performClick()
        assertEquals(listOf(null, "love_cooldown"), picks.map { it?.id })
    }
}

/*
 * Launches MainActivity under Robolectric with no stored state and checks that the welcome text
 * appears and the bundled library holds 20 decks; tearDown wipes what was persisted.
 */
package com.jalvavik.xt

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity launched through JalvaVikApplication as the manifest wires them. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetPersistedState()

    @Test
    fun freshStartShowsTheWelcomeScreen() {
        rule.onNodeWithText("心里有点乱？").assertExists()
        // Prints every text on the first screen in tree order, for the test log only.
        println("First screen: " + rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().joinToString(" | "))
        assertEquals(20, app.store.library.decks.size)
    }
}

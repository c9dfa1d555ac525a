/*
 * Checks AppStore and ContentLibrary rules through the application's own store, with persisted
 * state wiped after each test. Some tests write DataStore directly, or build a second store on the
 * same process scope, to see what a later start would read.
 */
package com.jalvavik.xt.data

import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jalvavik.xt.app
import com.jalvavik.xt.cardSetFile
import com.jalvavik.xt.resetPersistedState
import com.jalvavik.xt.restartedStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules AppStore and ContentLibrary hold, through the store JalvaVikApplication builds. */
@RunWith(RobolectricTestRunner::class)
class AppStoreTest {
    /**
     * Getters, so each use reads the application's current store and state.
     */
    private val store get() = app.store
    private val points get() = store.state.value.unlockPoints

    private fun deck(id: String) = store.library.deck(id)!!

    @After
    fun tearDown() = resetPersistedState()

    @Test
    fun startLoadsTheBundledSetThenASavedSetAndFallsBackWhenItIsUnreadable() {
        assertEquals(20, store.library.decks.size)
        assertEquals("today_mood", store.library.card("today_mood_01")?.deckId)
        RemoteContent.writeCardsAtomic(app, cardSetFile(app.cacheDir, "saved_01").readBytes())
        assertEquals(listOf("saved_01"), ContentLibrary.load(app).decks.flatMap { it.cards }.map { it.id })
        // A truncated JSON file makes load fall back to the bundled 20 decks.
        RemoteContent.cardsFile(app).writeText("{\"decks\": [")
        assertEquals(20, ContentLibrary.load(app).decks.size)
    }

    @Test
    fun drawUsesTheChosenDeckOrEveryUnlockedDeckAndKeepsThirtyNewestFirst() {
        repeat(5) { assertEquals("love_cooldown", store.draw(deck("love_cooldown")).deckId) }
        val hidden = store.library.decks.filter { it.type == DeckType.HIDDEN }.map { it.id }
        // With no deck given, 40 draws never reach a hidden deck while nothing is unlocked.
        repeat(40) { assertFalse(store.draw().deckId in hidden) }
        val last = store.draw(deck("sleep_softly"))
        val history = store.state.value.drawHistory
        // 46 draws in all (5 + 40 + 1), trimmed to the newest 30.
        assertEquals(30, history.size)
        assertEquals(last.id, history.first().cardId)
        assertTrue(history.all { it.cardId in store.state.value.seenCardIds })
        // The seen set is not trimmed with the history, so the early love_cooldown draws remain in
        // it.
        assertTrue(store.state.value.seenCardIds.any { it.startsWith("love_cooldown") })
    }

    @Test
    fun favouritesEarnPointsOnAddOnlyAndCrossingAThresholdRaisesThatDeck() {
        val (a, b) = deck("today_mood").cards
        assertTrue(store.toggleFavorite(a.id))
        assertEquals(1, points)
        assertEquals("+1，再多攒几次会解锁隐藏卡 ✨", store.toast.value)
        // Removing a favourite returns false and takes no point back.
        assertFalse(store.toggleFavorite(a.id))
        assertEquals(1, points)
        // Cleared so the null check below proves the unlock itself set no toast.
        store.clearToast()
        assertFalse(store.isUnlocked(deck("secret_reward")))
        // The second point unlocks secret_reward, sets the settings dot and queues the unlock, but
        // rare_emotion stays locked.
        assertTrue(store.toggleFavorite(b.id))
        assertEquals("secret_reward", store.pendingUnlock.value?.id)
        assertTrue(store.state.value.hasDotForSettings)
        assertTrue(store.isUnlocked(deck("secret_reward")))
        assertFalse(store.isUnlocked(deck("rare_emotion")))
        assertNull(store.toast.value)
    }

    @Test
    fun aFirstFavouriteThatUnlocksShowsNoHintButUsesItUp() {
        val basic = deck("today_mood")
        // Dropping the threshold to 1 makes the very first favourite unlock.
        val hidden = deck("secret_reward").copy(unlockShareCount = 1)
        val own = restartedStore(ContentLibrary(listOf(basic, hidden)))
        own.toggleFavorite(basic.cards.first().id)
        assertEquals(hidden, own.pendingUnlock.value)
        assertNull(own.toast.value)
        // The first-draw hint flag is set even though its toast was not shown.
        assertTrue(own.state.value.hasSeenFirstDrawHint)
    }

    @Test
    fun onlySocialSharesEarnAPoint() {
        assertNull(store.recordShare(isSocial = false))
        assertEquals(0, points)
        // One social share gives one point and no unlock; the second share returns the unlocked
        // secret_reward.
        assertNull(store.recordShare(isSocial = true))
        assertEquals(1, points)
        assertEquals("secret_reward", store.recordShare(isSocial = true)?.id)
    }

    @Test
    fun todayDrawCountCountsOnlyTodaysDraws() {
        val now = System.currentTimeMillis()
        runBlocking {
            app.dataStore.edit {
                // One entry now and one 2 × 86,400,000 ms, two days, earlier; only the first
                // counts as today.
                it[Keys.historyJson] = """[{"cardId":"a","deckId":"d","drawnAtMillis":$now},
                    {"cardId":"b","deckId":"d","drawnAtMillis":${now - 2 * 86_400_000L}}]"""
            }
        }
        assertEquals(1, restartedStore().todayDrawCount())
    }

    @Test
    fun aNewStoreReadsBackEveryFieldThePreviousOneWrote() {
        store.completeWelcome()
        store.setAppearance(AppearancePreference.DARK)
        store.setShareIncludesQR(false)
        store.toggleFavorite(store.draw().id)
        store.recordShare(isSocial = true)
        val written = store.state.value
        assertNotEquals(AppStore.State(), written)
        // A store built after the writes land must read back the same State, which differs from
        // the default.
        assertEquals(written, restartedStore().state.value)
        // A favourite added as soon as the next start's store exists builds on what was stored.
        val extra = store.library.decks.first().cards.first { it.id !in written.favoriteCardIds }
        // Built right away rather than through restartedStore; its favourite must still add to the
        // stored set and points, and then persist.
        val early = AppStore(app, store.library, ProcessLifecycleOwner.get().lifecycleScope)
        early.toggleFavorite(extra.id)
        assertEquals(written.favoriteCardIds + extra.id, early.state.value.favoriteCardIds)
        assertEquals(written.unlockPoints + 1, early.state.value.unlockPoints)
        assertEquals(early.state.value, restartedStore().state.value)
    }
}

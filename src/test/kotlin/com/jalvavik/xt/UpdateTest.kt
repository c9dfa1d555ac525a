/*
 * Exercises the update checker against a local update server process started per test. Tests
 * either launch the app and watch toasts or UI, or call checkOnce directly and blocking. Each
 * tearDown waits for store work and wipes saved prefs and the saved card file.
 */
package com.jalvavik.xt

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvavik.xt.data.ContentLibrary
import com.jalvavik.xt.data.RemoteContent
import com.jalvavik.xt.data.UpdateResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update check against stubs/update-server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() = resetPersistedState()

    private fun check(bypassThrottle: Boolean) = runBlocking { app.updateChecker.checkOnce(bypassThrottle) }

    @Test
    fun appOpenSavesANewCardSetThatTheNextStartDraws() = withUpdateServer(cardSetFile(tmp.root, "update_01"), 33) {
        val toasts = mutableListOf<String>()
        // Unconfined collection records each toast as it is emitted, skipping nulls, so a toast
        // that is cleared quickly is still seen.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { app.store.toast.collect { it?.let(toasts::add) } }
        launchMain()
        rule.waitUntil(10_000) { "卡片已更新，重启 App 后生效" in toasts }
        collector.cancel()
        // Reloading the library and building a new store mirrors the next start; the served set
        // has one card, so any draw must be update_01.
        assertEquals("update_01", restartedStore(ContentLibrary.load(app)).draw().id)
    }

    @Test
    fun aNewerApkOffersTheBrowserOrLater() = withUpdateServer(cardSetFile(tmp.root, "update_01"), 34) { url ->
        launchMain()
        rule.waitForText("新版本 1.1.0 已发布")
        // Captured before the tap, so the same offer can be set again to test the other button.
        val manifest = app.store.pendingApkUpdate.value!!
        rule.onNodeWithText("去更新").performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The APK link is the manifest URL with version.json replaced by jalvavik.apk.
        assertEquals(url.replace("version.json", "jalvavik.apk"), view.dataString)
        rule.onNodeWithText("新版本 1.1.0 已发布").assertDoesNotExist()
        app.store.setPendingApkUpdate(manifest)
        rule.onNodeWithText("下次再说").performClick()
        rule.onNodeWithText("新版本 1.1.0 已发布").assertDoesNotExist()
    }

    @Test
    fun aCardSetThatFailsItsChecksumIsNotSaved() {
        val cards = cardSetFile(tmp.root, "update_01")
        withUpdateServer(cards, 33) {
            // Editing the card file after the server started must make the check fail, and nothing
            // may be saved.
            cards.writeText(cards.readText().replace("update_01", "tampered_01"))
            assertTrue(check(bypassThrottle = true) is UpdateResult.Failed)
        }
        assertFalse(RemoteContent.cardsFile(app).exists())
        assertEquals(20, ContentLibrary.load(app).decks.size)
    }

    @Test
    fun checksWithinSixHoursAreSkippedUnlessBypassed() {
        withUpdateServer(cardSetFile(tmp.root, "update_01"), 33) {
            assertTrue(check(bypassThrottle = false) is UpdateResult.CardsApplied)
            assertEquals(UpdateResult.UpToDate, check(bypassThrottle = true))
        }
        // With the server gone, the throttled check is skipped and reports UpToDate, while the
        // bypassing one reaches no server and fails.
        assertEquals(UpdateResult.UpToDate, check(bypassThrottle = false))
        assertTrue(check(bypassThrottle = true) is UpdateResult.Failed)
    }
}

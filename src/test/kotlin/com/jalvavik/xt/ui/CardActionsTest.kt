/*
 * Drives card actions through the real MainActivity and the application's store under Robolectric,
 * checking both the screen and store state. Each test sets the animator scale to 0 first and wipes
 * persisted state afterwards. A few tests call SharePoster or send the credit broadcast directly
 * instead of using the UI.
 */
package com.jalvavik.xt.ui

import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import com.jalvavik.xt.app
import com.jalvavik.xt.data.ShareCreditReceiver
import com.jalvavik.xt.data.SharePoster
import com.jalvavik.xt.launchMain
import com.jalvavik.xt.reduceMotion
import com.jalvavik.xt.resetPersistedState
import com.jalvavik.xt.texts
import com.jalvavik.xt.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboIntentSender
import java.io.File

/** Favourite and unlock, share, the favourites sheet and card detail, toasts. */
@RunWith(RobolectricTestRunner::class)
class CardActionsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val store get() = app.store
    private val points get() = store.state.value.unlockPoints

    @Before
    fun setUp() = reduceMotion()

    @After
    fun tearDown() = resetPersistedState()

    @Test
    fun favouritingEarnsPointsAndCrossingAThresholdShowsTheUnlockCeremony() {
        // Skips the welcome, then draws one card to reach the card screen.
        launchMain()
        rule.onNodeWithText("抽一张").performClick()
        rule.onNodeWithContentDescription("收藏这张卡").performClick()
        rule.onNodeWithText("+1，再多攒几次会解锁隐藏卡 ✨").assertExists()
        assertEquals(1, points)
        // Unfavouriting takes no point back, and adding again gives the second point.
        rule.onNodeWithContentDescription("取消收藏这张卡").performClick()
        assertEquals(1, points)
        rule.onNodeWithContentDescription("收藏这张卡").performClick()
        // This add crosses the threshold: the toast is the plain 已收藏 and the unlock dialog names
        // the deck.
        assertEquals("已收藏", store.toast.value)
        rule.onNodeWithText("解锁新卡组").assertExists()
        rule.onNodeWithText("秘密奖励").assertExists()
        assertTrue(store.state.value.hasDotForSettings)
        // Dismissing the ceremony removes it; the home screen then lists the unlocked deck with
        // its remaining count label.
        rule.onNodeWithText("知道啦～").performClick()
        rule.onNodeWithText("解锁新卡组").assertDoesNotExist()
        rule.onNodeWithContentDescription("回到首页").performClick()
        rule.onNodeWithText("秘密奖励").assertExists()
        rule.onNodeWithText("再 1 次").assertExists()
    }

    @Test
    fun shareRendersThePosterAndOpensTheChooserWithTheCreditCallback() {
        launchMain()
        rule.onNodeWithText("抽一张").performClick()
        rule.onNodeWithContentDescription("把这张卡分享给朋友").performClick()
        // The chooser starts only after the poster is written, so the main looper is run until an
        // activity is queued.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser's result sender must target ShareCreditReceiver, so a chosen target can be
        // credited.
        val credit = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, RoboIntentSender::class.java)!!
        assertEquals(ShareCreditReceiver::class.java.name, shadowOf(credit.pendingIntent).savedIntent.component?.className)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream is served through the app's FileProvider authority and backed by a non-empty
        // file under cache/share.
        assertEquals("content://com.jalvavik.xt.fileprovider", "${uri.scheme}://${uri.authority}")
        assertTrue(File(app.cacheDir, "share/${uri.lastPathSegment}").length() > 0)
    }

    /**
     * Native graphics mode gives real bitmap pixels, which the badge pixel check needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePosterCarriesTheQrBadgeOnlyWhenTheSettingAsksForIt() {
        val deck = store.library.deck("today_mood")!!
        fun pixelInBadge(showQR: Boolean): Int {
            val bmp = SharePoster.render(app, deck, deck.cards.first(), showQR).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            assertEquals(1080 to 1620, bmp.width to bmp.height)
            // Samples one pixel in the badge area of the 1080 × 1620 poster; it must be white only
            // when the QR is shown.
            return bmp.getPixel(890, 1466)
        }
        assertEquals(Color.WHITE, pixelInBadge(showQR = true))
        assertNotEquals(Color.WHITE, pixelInBadge(showQR = false))
    }

    @Test
    fun aChosenSocialTargetEarnsAPointAndOtherTargetsNone() {
        // Sends the broadcast the chooser would send for the given package, then idles the main
        // looper so the receiver runs.
        fun choose(pkg: String) {
            app.sendBroadcast(
                Intent(app, ShareCreditReceiver::class.java)
                    .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName(pkg, "$pkg.ShareActivity")),
            )
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        choose("com.tencent.mm")
        assertEquals(1, points)
        choose("com.example.notes")
        // Neither an unrelated package nor one that only extends the first package's name earns a
        // point.
        choose("com.tencent.mmx")
        assertEquals(1, points)
    }

    @Test
    fun favouritesSheetListsFavouritesInHistoryOrderAndOpensTheirDetail() {
        launchMain()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("我的收藏").performClick()
        rule.onNodeWithText("还没有收藏的卡").assertExists()
        rule.onNodeWithContentDescription("关闭").performClick()

        // One card is favourited without being drawn, then two draws follow in order; the sheet
        // must list newer, older, then never.
        val never = store.library.card("sleep_softly_02")!!
        val older = store.draw(store.library.deck("love_cooldown"))
        val newer = store.draw(store.library.deck("soft_comfort"))
        listOf(never, older, newer).forEach { store.toggleFavorite(it.id) }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("我的收藏").performClick()
        // The last root is the newest popup, the favourites sheet, so titles are read only from
        // it.
        val titles = rule.onAllNodes(isRoot()).fetchSemanticsNodes().last().texts()
        val shown = listOf(newer, older, never).map { titles.indexOf(it.title) }
        // The indexes must all exist and rise, giving the newest draw first and the undrawn card
        // last.
        assertTrue(shown.toString(), shown.all { it >= 0 } && shown == shown.sorted())

        rule.onNodeWithText(older.title).performClick()
        // Opening a favourite shows its detail; the explanation, unfavourite, refavourite and
        // share all work from there.
        rule.onNodeWithText("想看解释 →").performClick()
        rule.onNodeWithText("· 这一张说的是 ·").assertExists()
        rule.onNodeWithContentDescription("取消收藏这张卡").performClick()
        rule.onNodeWithText("已取消收藏").assertExists()
        rule.onNodeWithContentDescription("收藏这张卡").performClick()
        assertEquals("已收藏", store.toast.value)
        rule.onNodeWithContentDescription("把这张卡分享给朋友").performClick()
        waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // Drawing again leaves the detail and returns to the favourites sheet, which is still
        // open.
        rule.onNodeWithContentDescription("再抽一张").performClick()
        rule.onNodeWithText("想看解释 →").assertDoesNotExist()
        rule.onNodeWithText("我的收藏").assertExists()
    }

    @Test
    fun toastsClearThemselvesAfterTwoSeconds() {
        launchMain()
        // With manual time, the toast is still there at 2000 ms and gone by 2400 ms.
        rule.mainClock.autoAdvance = false
        store.showToast("稍等一下")
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("稍等一下").assertExists()
        rule.mainClock.advanceTimeBy(400)
        rule.onNodeWithText("稍等一下").assertDoesNotExist()
    }
}

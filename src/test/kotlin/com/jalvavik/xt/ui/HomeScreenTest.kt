/*
 * Drives MainActivity through launchMain and the Compose rule, and reads draw results from the
 * state of app.store. Some tests turn off autoAdvance on the main clock and move time by hand, so
 * they can see the shuffle stage before any card is recorded. Others call reduceMotion first, so
 * the card shows without that wait. The flip test puts its own content and a recording View into
 * the activity. The shake test adds a shadow accelerometer before launch and feeds events to it.
 */
package com.jalvavik.xt.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvavik.xt.app
import com.jalvavik.xt.launchMain
import com.jalvavik.xt.reduceMotion
import com.jalvavik.xt.resetPersistedState
import com.jalvavik.xt.restartedStore
import com.jalvavik.xt.ui.components.FlipCard
import com.jalvavik.xt.ui.components.FlipPhase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Welcome, the home grid, draw and flip, shake and back, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so every read takes the store's current state and each assert sees the draws made
     * just before it.
     */
    private val history get() = app.store.state.value.drawHistory

    @After
    fun tearDown() = resetPersistedState()

    @Test
    fun welcomePagesLeadToTheHomeAndAreNotShownAgain() {
        launchMain(skipWelcome = false)
        rule.onNodeWithText("心里有点乱？").assertExists()
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("戳一下，翻过来").assertExists()
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("开始抽卡").performClick()
        rule.onNodeWithText("抽一张").assertExists()
        // The flag is read from a store built by restartedStore, not from app.store.
        assertTrue(restartedStore().state.value.hasSeenWelcome)
    }

    @Test
    fun homeGridSelectsAndDeselectsDecksAndLockedTilesIgnoreTaps() {
        launchMain()
        rule.onNodeWithText("选一组，戳一下下面那个按钮").assertExists()
        rule.onNodeWithText("今天的卡").assertExists()
        rule.onNodeWithText("软软安慰").assertExists()
        rule.onNodeWithText("秘密奖励").assertDoesNotExist()
        rule.onNodeWithText("再 3 次").assertExists()
        rule.onNodeWithText("再 4 次").assertDoesNotExist()
        rule.onNodeWithText("恋爱降温").performClick()
        rule.onNodeWithText("从《恋爱降温》抽一张").assertExists()
        // A tap on a locked tile must leave both the selection and the button label as they were.
        rule.onNodeWithText("再 2 次").performClick()
        rule.onNodeWithText("从《恋爱降温》抽一张").assertExists()
        rule.onNodeWithText("恋爱降温").performClick()
        rule.onNodeWithText("抽一张").assertExists()
        // These two calls go to the store directly, with no tap, and the subtitle is expected to
        // follow the change in state.
        app.store.completeFirstDrawHint()
        rule.onNodeWithText("· 今天还没抽过 ·").assertExists()
        app.store.draw()
        rule.onNodeWithText("· 今天第 2 张 ·").assertExists()
    }

    @Test
    fun drawShowsTheCardInstantlyWithReduceMotionAndTapsFlipIt() {
        reduceMotion()
        launchMain()
        rule.onNodeWithText("恋爱降温").performClick()
        rule.onNodeWithText("从《恋爱降温》抽一张").performClick()
        rule.onNodeWithText("· 戳卡片看说明 ·").assertExists()
        assertEquals("love_cooldown", history.single().deckId)
        rule.onNodeWithText("想看解释 →").performClick()
        rule.onNodeWithText("· 戳卡片翻回正面 ·").assertExists()
        rule.onNodeWithText("· 这一张说的是 ·").performClick()
        rule.onNodeWithText("想看解释 →").assertExists()
        rule.onNodeWithContentDescription("再抽一张").performClick()
        assertEquals(2, history.size)
    }

    @Test
    fun drawRunsTheShuffleWallBeforeTheCard() {
        launchMain()
        // With autoAdvance off, frames move only when advanceTimeBy is called. The 300 ms step
        // therefore stops partway through, while the home button and the shuffle label are on
        // screen and history is still empty.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("抽一张").performClick()
        rule.mainClock.advanceTimeBy(300)
        rule.onNodeWithContentDescription("回到首页").assertExists()
        rule.onNodeWithText("今日心情").assertExists()
        assertTrue(history.isEmpty())
        // After 3 000 ms more the card is up, and exactly one draw has been recorded.
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("· 戳卡片看说明 ·").assertExists()
        assertEquals(1, history.size)
    }

    @Test
    fun backDuringTheRitualCancelsTheDraw() {
        val scenario = launchMain()
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("抽一张").performClick()
        rule.mainClock.advanceTimeBy(300)
        // Back goes through the activity's dispatcher while the shuffle is still running. Both
        // this path and the home button below must leave history empty once the remaining time has
        // passed.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("抽一张").assertExists()
        assertTrue(history.isEmpty())
        rule.onNodeWithText("抽一张").performClick()
        rule.mainClock.advanceTimeBy(300)
        rule.onNodeWithContentDescription("回到首页").performClick()
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("抽一张").assertExists()
        assertTrue(history.isEmpty())
    }

    @Test
    fun aFlipThudsOncePerFaceTurned() {
        val scenario = launchMain()
        val deck = app.store.library.deck("today_mood")!!
        val thuds = mutableListOf<Int>()
        // This is Compose state, so when the test assigns phase, FlipCard recomposes with the new
        // value.
        var phase by mutableStateOf(FlipPhase.FRONT)
        scenario.onActivity { activity ->
            val view = object : View(activity) {
                override fun playSoundEffect(soundConstant: Int) { thuds += soundConstant }
            }
            activity.setContent {
                CompositionLocalProvider(LocalView provides view) { FlipCard(deck, deck.cards.first(), phase, onTap = {}) }
            }
        }
        // waitForIdle after each phase change lets the recomposition settle. Each change, FRONT to
        // BACK and then BACK to DECK_BACK, must add exactly one sound.
        rule.waitForIdle()
        phase = FlipPhase.BACK
        rule.waitForIdle()
        assertEquals(1, thuds.size)
        phase = FlipPhase.DECK_BACK
        rule.waitForIdle()
        assertEquals(2, thuds.size)
    }

    @Test
    fun aShakeOnTheIdleHomeDrawsAndNoneWhileACardIsShown() {
        reduceMotion()
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The sensor is added before launchMain, so it is already there when the home registers
        // its listener.
        shadowOf(sensors).addSensor(accelerometer)
        launchMain()
        fun shake() {
            // The clock moves 2 s ahead before every event, so the two shakes in this test are
            // well apart in time.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(30f, 4f, 9.8f)).build(),
            )
            rule.waitForIdle()
        }
        shake()
        rule.onNodeWithText("· 戳卡片看说明 ·").assertExists()
        assertEquals(1, history.size)
        // Once a card is showing, no listener is left on the SensorManager. The second shake
        // therefore reaches nothing, and history stays at one draw.
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        shake()
        assertEquals(1, history.size)
    }
}

/*
 * Opens the settings sheet from the home's more menu and checks its effects against app.store
 * state. These cover the appearance, the QR share switch, history entries, the manual update check
 * and the unlock dot. The update test serves a card set written into a TemporaryFolder through
 * withUpdateServer. The appearance test draws the decor view into a bitmap, which needs NATIVE
 * graphics mode to produce real pixels.
 */
package com.jalvavik.xt.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvavik.xt.app
import com.jalvavik.xt.cardSetFile
import com.jalvavik.xt.data.AppearancePreference
import com.jalvavik.xt.launchMain
import com.jalvavik.xt.resetPersistedState
import com.jalvavik.xt.restartedStore
import com.jalvavik.xt.waitForText
import com.jalvavik.xt.ui.theme.SurfaceBaseDark
import com.jalvavik.xt.ui.theme.SurfaceBaseLight
import com.jalvavik.xt.withUpdateServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The settings sheet, opened from the more-menu of the home. */
@RunWith(RobolectricTestRunner::class)
class SettingsSheetTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val store get() = app.store

    @After
    fun tearDown() = resetPersistedState()

    private fun openSettings() {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("设置").performClick()
        // Fails the test at once if the sheet did not open, before any step inside it runs.
        rule.onNodeWithText("抽卡记录").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkAppearanceRepaintsTheAppAndIsKeptAcrossARestart() {
        val scenario = launchMain()
        openSettings()
        fun sheetColor(): Int {
            rule.waitForIdle()
            var pixel = 0
            scenario.onActivity {
                val view = it.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // One pixel is sampled at the horizontal centre, 4 px below the top of the decor
                // view.
                pixel = bitmap.getPixel(view.width / 2, 4)
            }
            return pixel
        }
        rule.onNodeWithText("亮色").performClick()
        // A Compose Color keeps an sRGB ARGB value in the upper 32 bits of its Long, so ushr 32
        // takes it out. The pixel Int is masked to 32 unsigned bits so the two values compare
        // equal.
        assertEquals(SurfaceBaseLight.value.toLong() ushr 32, sheetColor().toLong() and 0xFFFFFFFF)
        rule.onNodeWithText("暗色").performClick()
        assertEquals(SurfaceBaseDark.value.toLong() ushr 32, sheetColor().toLong() and 0xFFFFFFFF)
        // The dark choice is checked again in a store from restartedStore, not only on screen.
        assertEquals(AppearancePreference.DARK, restartedStore().state.value.appearance)
    }

    @Test
    fun theQrSwitchChangesTheShareSetting() {
        launchMain()
        openSettings()
        // onNode fails if more than one node matches, so the sheet must hold exactly one
        // toggleable. The false result after a single tap means the setting started out on.
        rule.onNode(isToggleable()).performClick()
        assertFalse(store.state.value.shareIncludesQR)
    }

    @Test
    fun aCardInTheDrawHistoryOpensItsDetail() {
        // The draw is made before launch, so its entry is already in history when the sheet first
        // composes.
        val card = store.draw(store.library.deck("survive_today"))
        launchMain()
        openSettings()
        rule.onNodeWithText("${card.title} · 撑过今天").performClick()
        rule.onNodeWithText("抽卡记录").assertDoesNotExist()
        rule.onNodeWithText("想看解释 →").assertExists()
        rule.onNodeWithText(card.title).assertExists()
    }

    @Test
    fun aManualCheckReportsItsResultAndAFailure() {
        launchMain()
        openSettings()
        // While the server block runs, the check must report that the cards were updated. The same
        // button is pressed again after the block ends, and this time a failure message is
        // expected.
        withUpdateServer(cardSetFile(tmp.root, "manual_01"), 33) {
            rule.onNodeWithText("立即检查").performClick()
            rule.waitForText("卡片已更新，重启 App 后生效")
        }
        rule.onNodeWithText("立即检查").performClick()
        rule.waitForText("检查失败：")
    }

    @Test
    fun openingTheSheetClearsTheUnlockDot() {
        // Two social shares raise the dot. The assert before launch proves it was set, so the
        // later false comes from opening the sheet.
        repeat(2) { store.recordShare(isSocial = true) }
        assertTrue(store.state.value.hasDotForSettings)
        launchMain()
        openSettings()
        assertFalse(store.state.value.hasDotForSettings)
    }
}

package com.jalvavik.xt

import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalvavik.xt.data.AppStore
import com.jalvavik.xt.data.ContentLibrary
import com.jalvavik.xt.data.MANIFEST_URL_PROPERTY
import com.jalvavik.xt.data.RemoteContent
import com.jalvavik.xt.data.dataStore
import com.jalvavik.xt.data.updatePrefs
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.io.File

val app: JalvaVikApplication get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [done] holds (store work lands on IO and the main thread). */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Waits until every coroutine the app launched on its process scope (writes, checks) is done. */
fun awaitStoreIdle() {
    val job = ProcessLifecycleOwner.get().lifecycleScope.coroutineContext.job
    waitFor { job.children.none { it.isActive } }
}

/** The store the next start of the app would build, once what was written has landed. */
fun restartedStore(library: ContentLibrary = app.store.library): AppStore {
    awaitStoreIdle()
    return AppStore(app, library, ProcessLifecycleOwner.get().lifecycleScope)
}

/**
 * DataStore instances outlive a Robolectric test's Application, so each test wipes what it
 * persisted once the app's own writes have landed.
 */
fun resetPersistedState() {
    awaitStoreIdle()
    runBlocking {
        app.dataStore.edit { it.clear() }
        app.updatePrefs.edit { it.clear() }
    }
    RemoteContent.cardsFile(app).delete()
    // FileProvider caches each authority's roots statically, but every Robolectric test has its own cache dir.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** The texts on screen, in tree order. */
fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

/** A one-deck card set ("today_mood") whose only card is [cardId]. */
fun cardSetFile(dir: File, cardId: String): File = File(dir, "$cardId.json").apply {
    writeText(
        """{"decks":[{"id":"today_mood","name":"新的今天","type":"basic","unlockShareCount":0,"cards":[
        {"id":"$cardId","deckId":"today_mood","title":"新卡","punchline":"更新来了。","explanation":"这是更新后的卡。"}]}]}""",
    )
}

/** The system setting that asks apps for less motion (animator duration scale 0). */
fun reduceMotion() {
    Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
}

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Opens the app as the launcher does, once the store's earlier writes have landed; [skipWelcome] as a returning user. */
fun launchMain(skipWelcome: Boolean = true): ActivityScenario<MainActivity> {
    awaitStoreIdle()
    if (skipWelcome) app.store.completeWelcome()
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * Runs [block] with stubs/update-server started as the README starts it, serving [cards] and an APK
 * of [apkVersionCode], and the app's manifest URL setting pointed at it.
 */
fun withUpdateServer(cards: File, apkVersionCode: Int, block: (manifestUrl: String) -> Unit) {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val server = ProcessBuilder(java, "stubs/update-server/UpdateServer.java", cards.path, "$apkVersionCode", "1.1.0")
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
    val previous = System.getProperty(MANIFEST_URL_PROPERTY)
    try {
        val url = server.inputStream.bufferedReader().readLine()
        System.setProperty(MANIFEST_URL_PROPERTY, url)
        block(url)
    } finally {
        if (previous == null) System.clearProperty(MANIFEST_URL_PROPERTY) else System.setProperty(MANIFEST_URL_PROPERTY, previous)
        server.destroy()
        server.waitFor()
    }
}

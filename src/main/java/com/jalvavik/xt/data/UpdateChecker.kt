/*
 * Runs one update check on the IO dispatcher: it reads the stored state once, fetches the
 * manifest, then handles cards before the APK. One preferences store holds the applied card hash,
 * the last manifest fetch time and the last APK prompt time. Downloaded card bytes are hashed and
 * compared with the manifest before they are written. Outcomes other than cancellation, errors
 * included, come back as an UpdateResult.
 */
package com.jalvavik.xt.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

// ===== DataStore for update state =====

val Context.updatePrefs by preferencesDataStore(name = "jalvavik_update")

private val CARDS_SHA_KEY = stringPreferencesKey("applied_cards_sha256")
private val LAST_MANIFEST_FETCH_KEY = longPreferencesKey("last_manifest_fetch_ms")
private val LAST_APK_DIALOG_KEY = longPreferencesKey("last_apk_dialog_shown_ms")

private const val MANIFEST_URL = "https://updates.example/jalvavik-privacy/version.json"

// Manifest fetch throttle: 6 hours
private const val MANIFEST_THROTTLE_MS = 6 * 60 * 60 * 1000L
// APK update dialog throttle: 24 hours
private const val APK_DIALOG_THROTTLE_MS = 24 * 60 * 60 * 1000L

/** JVM system property that, when set, replaces [MANIFEST_URL], e.g. to point a run at a local server. */
const val MANIFEST_URL_PROPERTY = "jalvavik.manifestUrl"

/**
 * 检查远端 manifest：新卡组下载、校验 SHA-256 后原子写入（下次启动生效）；
 * 有更高版本的 APK 时交给 UI 弹窗。除 bypassThrottle 外，受 6 小时 / 24 小时节流。
 */
class UpdateChecker(
    private val context: Context,
    private val currentVersionCode: Int,
) {
    suspend fun checkOnce(bypassThrottle: Boolean = false): UpdateResult = withContext(Dispatchers.IO) {
        try {
            val prefs = context.updatePrefs.data.first()
            val now = System.currentTimeMillis()
            // Within six hours of the last fetch this returns UpToDate with no network call; a
            // missing timestamp counts as 0, so a first run fetches.
            if (!bypassThrottle && now - (prefs[LAST_MANIFEST_FETCH_KEY] ?: 0L) < MANIFEST_THROTTLE_MS) {
                return@withContext UpdateResult.UpToDate
            }
            val manifest = json.decodeFromString<RemoteManifest>(
                fetch(System.getProperty(MANIFEST_URL_PROPERTY) ?: MANIFEST_URL).decodeToString(),
            )
            // The fetch time is recorded once the manifest parses, whatever happens to the cards
            // afterwards.
            context.updatePrefs.edit { it[LAST_MANIFEST_FETCH_KEY] = now }
            // Cards first, so a pending APK never holds a new card set back.
            val appliedSha = if (manifest.cardsSha256.equals(prefs[CARDS_SHA_KEY], ignoreCase = true)) null else {
                val bytes = fetch(manifest.cardsUrl)
                // Each byte becomes two lowercase hex digits, e.g. 0x0A gives "0a".
                val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                // A mismatch returns Failed before anything is written, leaving the stored cards
                // and hash as they were.
                if (!sha.equals(manifest.cardsSha256, ignoreCase = true)) {
                    return@withContext UpdateResult.Failed("卡片校验失败")
                }
                RemoteContent.writeCardsAtomic(context, bytes)
                // The hash is stored only after the write succeeds.
                context.updatePrefs.edit { it[CARDS_SHA_KEY] = sha }
                sha
            }
            // The APK result takes precedence over CardsApplied even when cards were just written,
            // and stamping the time limits it to once per 24 hours unless bypassed.
            if (manifest.apkVersionCode > currentVersionCode &&
                (bypassThrottle || now - (prefs[LAST_APK_DIALOG_KEY] ?: 0L) >= APK_DIALOG_THROTTLE_MS)
            ) {
                context.updatePrefs.edit { it[LAST_APK_DIALOG_KEY] = now }
                return@withContext UpdateResult.ApkAvailable(manifest)
            }
            appliedSha?.let { UpdateResult.CardsApplied(it) } ?: UpdateResult.UpToDate
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of becoming Failed.
            throw e
        } catch (e: Exception) {
            UpdateResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun fetch(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        try {
            // Any status other than 200 throws, which checkOnce reports as Failed.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}

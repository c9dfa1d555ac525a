package com.jalvavik.xt.data

import android.content.Context
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

// ===== DataStore for update state =====

val Context.updatePrefs by preferencesDataStore(name = "jalvavik_update")

/**
 * These key names are stored on disk; renaming one loses its saved value.
 */
private val CARDS_SHA_KEY = stringPreferencesKey("applied_cards_sha256")
/**
 * Millisecond timestamps; the 6-hour throttle equals 21,600,000 ms.
 */
private val LAST_MANIFEST_FETCH_KEY = longPreferencesKey("last_manifest_fetch_ms")
private val LAST_APK_DIALOG_KEY = longPreferencesKey("last_apk_dialog_shown_ms")

private const val MANIFEST_URL = "https://updates.example/jalvavik-privacy/version.json"

// Manifest fetch throttle: 6 hours
private const val MANIFEST_THROTTLE_MS = 6 * 60 * 60 * 1000L
// APK update dialog throttle: 24 hours
private const val APK_DIALOG_THROTTLE_MS = 24 * 60 * 60 * 1000L

/*
 * Module-internal DataStore Preferences keys; each key's name string is its stored identity, so
 * renaming one makes earlier saved values unreadable.
 */
package com.jalvavik.xt.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal object Keys {
    val hasSeenWelcome = booleanPreferencesKey("has_seen_welcome")
    val hasSeenFirstDrawHint = booleanPreferencesKey("has_seen_first_draw_hint")
    val unlockPoints = intPreferencesKey("unlock_points")
    /**
     * Favorites, seen cards and history are kept as JSON strings rather than typed preference
     * sets.
     */
    val favoritesJson = stringPreferencesKey("favorites_json")
    val seenCardsJson = stringPreferencesKey("seen_cards_json")
    val historyJson = stringPreferencesKey("history_json")
    val appearance = stringPreferencesKey("appearance")
    val hasDotForSettings = booleanPreferencesKey("has_dot_for_settings")
    val shareIncludesQR = booleanPreferencesKey("share_includes_qr")
}

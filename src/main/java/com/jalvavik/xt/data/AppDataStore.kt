package com.jalvavik.xt.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.json.Json

// ===== DataStore for AppStore.State =====

val Context.dataStore by preferencesDataStore(name = "jalvavik_state")

/** 全 App 共用的 JSON；忽略未知字段，新版卡组和 manifest 也能读。 */
val json = Json { ignoreUnknownKeys = true }

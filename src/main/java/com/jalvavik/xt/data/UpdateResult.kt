/*
 * Outcomes of one update check: nothing new, cards applied, newer APK, or failure.
 */
package com.jalvavik.xt.data

sealed interface UpdateResult {
    object UpToDate : UpdateResult
    data class CardsApplied(val newSha: String) : UpdateResult
    data class ApkAvailable(val manifest: RemoteManifest) : UpdateResult
    data class Failed(val error: String) : UpdateResult
}

/*
 * Hosts the app's Compose UI. It takes the store and update checker from the application object,
 * picks dark mode from the stored appearance, and renders RootView inside the theme with the
 * reduce-motion flag provided. On first composition it runs one update check. An APK result
 * becomes a pending update in the store, and applied cards raise a toast. The pending update shows
 * a dialog that clears it on dismissal.
 */
package com.jalvavik.xt

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.jalvavik.xt.data.AppStore
import com.jalvavik.xt.data.AppearancePreference
import com.jalvavik.xt.data.UpdateChecker
import com.jalvavik.xt.data.UpdateResult
import com.jalvavik.xt.data.isReduceMotionEnabled
import com.jalvavik.xt.data.LocalReduceMotion
import com.jalvavik.xt.ui.screens.ApkUpdateDialog
import com.jalvavik.xt.ui.screens.RootView
import com.jalvavik.xt.ui.theme.JalvaVikTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Throws ClassCastException unless the manifest names JalvaVikApplication as the
        // application class.
        val app = applicationContext as JalvaVikApplication
        val store = app.store
        val updateChecker = app.updateChecker
        setContent {
            // The appearance preference decides dark mode; SYSTEM follows the device setting.
            val state by store.state.collectAsState()
            val systemDark = isSystemInDarkTheme()
            val dark = when (state.appearance) {
                AppearancePreference.SYSTEM -> systemDark
                AppearancePreference.LIGHT -> false
                AppearancePreference.DARK -> true
            }
            // `remember` reads the setting only when this composition is first created, so a
            // change made while the activity lives takes effect only after it is recreated.
            val reduceMotion = remember { applicationContext.isReduceMotionEnabled() }
            JalvaVikTheme(darkMode = dark) {
                CompositionLocalProvider(LocalReduceMotion provides reduceMotion) {
                    RootView(store = store)

                    // App open: check once for a card-set or APK update.
                    LaunchedEffect(Unit) {
                        // Any other result falls to `else` and is ignored without feedback.
                        when (val result = updateChecker.checkOnce()) {
                            is UpdateResult.ApkAvailable -> store.setPendingApkUpdate(result.manifest)
                            is UpdateResult.CardsApplied ->
                                store.showToast("卡片已更新，重启 App 后生效")
                            else -> Unit
                        }
                    }

                    // While non-null the dialog stays up. Clearing it in the store makes this read
                    // null and removes the dialog on the next recomposition.
                    val pendingApk = store.pendingApkUpdate.collectAsState().value
                    pendingApk?.let { manifest ->
                        ApkUpdateDialog(
                            manifest = manifest,
                            onDismiss = { store.clearPendingApkUpdate() },
                        )
                    }
                }
            }
        }
    }
}

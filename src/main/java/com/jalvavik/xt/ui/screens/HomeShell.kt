/*
 * Fills the screen with a box aligned to the top-left and places the draw screen inside it,
 * passing the store straight through.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jalvavik.xt.data.AppStore

/** Root screen: hosts the draw screen in a full-size box. */
@Composable
fun HomeShell(store: AppStore) {
    Box(Modifier.fillMaxSize().fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The draw screen gets this same store instance, and this shell keeps no state of its own.
        DrawScreen(store = store)
    }
}

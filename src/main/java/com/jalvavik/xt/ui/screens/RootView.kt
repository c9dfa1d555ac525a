/*
 * Draws the app's root screen from three store flows. It shows WelcomeScreen until the welcome has
 * been seen, and HomeShell after that. An unlock ceremony and a toast pill are stacked on top in
 * Box order, where later children draw above earlier ones, so the toast covers the ceremony. Each
 * new toast message starts a 2.2-second timer that asks the store to clear it.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvavik.xt.data.AppStore
import com.jalvavik.xt.ui.theme.LocalInk
import com.jalvavik.xt.ui.theme.SoulPink
import kotlinx.coroutines.delay

/**
 * 应用根视图：Welcome → 主体（HomeShell），叠加解锁仪式与 Toast。
 */
@Composable
fun RootView(store: AppStore) {
    // collectAsState recomposes this view on every emission of each flow, so these three values
    // always reflect the store's latest state.
    val state by store.state.collectAsState()
    val pendingUnlock by store.pendingUnlock.collectAsState()
    // A null toast means the toast layer and its timer are not composed at all.
    val toast by store.toast.collectAsState()
    val tokens = LocalInk.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.surfaceBase),
        contentAlignment = Alignment.TopStart,
    ) {
        // 欢迎 ↔ 主体
        if (!state.hasSeenWelcome) {
            // The branch flips only when state.hasSeenWelcome changes; onComplete itself just
            // calls store.completeWelcome().
            WelcomeScreen(onComplete = { store.completeWelcome() })
        } else {
            HomeShell(store = store)
        }

        // 全屏抽牌/解锁仪式
        pendingUnlock?.let { deck ->
            UnlockCeremony(deck = deck, onDismiss = { store.dismissPendingUnlock() })
        }

        // Toast 层（顶部居中，2.2 秒自动消失）
        toast?.let { msg ->
            val color = if (msg.contains("解锁") || msg.contains("✨")) SoulPink else tokens.primary
            // A full-size box with 56dp top padding and 24dp side padding keeps the pill
            // horizontally centred below the top edge.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 24.dp, end = 24.dp, top = 56.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // RoundedCornerShape(50) means 50 percent corners, which gives a pill. The shadow
                // comes before clip so the shadow is not cut off, and the border repeats the
                // keyword test but falls back to cardVeil at 55% alpha.
                Row(
                    modifier = Modifier
                        .shadow(
                            elevation = 10.dp,
                            shape = RoundedCornerShape(50),
                            ambientColor = color,
                            spotColor = color,
                        )
                        .clip(RoundedCornerShape(50))
                        .background(tokens.cardPaper.copy(alpha = 0.96f))
                        .border(
                            1.dp,
                            (if (msg.contains("解锁") || msg.contains("✨")) SoulPink else tokens.cardVeil).copy(alpha = 0.55f),
                            RoundedCornerShape(50),
                        )
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Text always uses tokens.primary, so the chosen color only tints the shadow.
                    Text(
                        text = msg,
                        color = tokens.primary,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            // Keyed on msg, so a different message cancels and restarts the delay, while the same
            // string emitted again does not. If toast turns null first, the effect leaves
            // composition and is cancelled.
            LaunchedEffect(msg) {
                delay(2200)
                store.clearToast()
            }
        }
    }
}

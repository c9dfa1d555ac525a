/*
 * Shows one card full screen, with a header naming its deck, a close button, a flip card in the
 * middle and an action strip below. The store's state decides whether the card shows as favorited,
 * while the face being shown is held only in local state. Sharing renders a poster image off the
 * main thread, then returns to Main to build a send intent and open a chooser. The chooser's
 * callback broadcasts to a credit receiver. System back, the close button and redraw all end in
 * onDismiss.
 */
package com.jalvavik.xt.ui.screens

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.core.content.FileProvider
import com.jalvavik.xt.data.AppStore
import com.jalvavik.xt.data.CardDeck
import com.jalvavik.xt.data.ShareCreditReceiver
import com.jalvavik.xt.data.SharePoster
import com.jalvavik.xt.data.JalvaVik
import com.jalvavik.xt.ui.components.CardActionStrip
import com.jalvavik.xt.ui.components.FlipCard
import com.jalvavik.xt.ui.components.FlipPhase
import com.jalvavik.xt.ui.theme.LocalInk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CardDetailFullscreen(card: JalvaVik, store: AppStore, onDismiss: () -> Unit) {
    val state by store.state.collectAsState()
    val ink = LocalInk.current
    val context = LocalContext.current
    // The lookup is keyed on deckId, so it runs again only when the card's deck changes. If no
    // deck matches, the first deck in the library is used.
    val deck = remember(card.deckId) { store.library.deck(card.deckId) ?: store.library.decks.first() }
    // This remember has no key, so the flip state starts at FRONT on entry and is kept even if a
    // different card is passed in later.
    var phase by remember { mutableStateOf(FlipPhase.FRONT) }

    // While this screen is composed, system back calls onDismiss instead of reaching any outer
    // handler.
    BackHandler { onDismiss() }

    Box(Modifier.fillMaxSize().background(ink.surfaceBase)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部栏
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(deck.name, color = ink.secondary, style = MaterialTheme.typography.labelLarge)
                Box(
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(ink.cardPaper.copy(alpha = 0.9f)).clickable { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.Close, contentDescription = null, Modifier.size(20.dp), tint = ink.secondary)
                }
            }

            // 卡片占满中间可用空间
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // The card takes 85% of the width at a 2:3 portrait ratio, centred in the space
                // left by the header and the action strip.
                Box(modifier = Modifier.fillMaxWidth(0.85f).aspectRatio(2f / 3f)) {
                    // Each tap toggles between FRONT and BACK.
                    FlipCard(deck = deck, card = card, phase = phase, onTap = { phase = if (phase == FlipPhase.FRONT) FlipPhase.BACK else FlipPhase.FRONT }, modifier = Modifier.fillMaxSize())
                }
            }

            Spacer(Modifier.height(8.dp))

            // 操作条
            CardActionStrip(
                favorited = card.id in state.favoriteCardIds,
                onFavorite = { store.toggleFavorite(card.id).also { v -> if (v) store.showToast("已收藏") else store.showToast("已取消收藏") } },
                onShare = {
                    store.shareScope.launch(Dispatchers.Default) {
                        // This runs on Dispatchers.Default inside store.shareScope, so rendering
                        // does not block the UI. The QR setting is read from store.state.value
                        // when sharing starts, not from the composed snapshot.
                        val file = SharePoster.render(context, deck, card, store.state.value.shareIncludesQR)
                        // Building the URI and starting the chooser switch back to the main
                        // thread.
                        withContext(Dispatchers.Main) {
                            // The content URI authority is the package name plus ".fileprovider".
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "image/png"; putExtra(Intent.EXTRA_STREAM, uri)
                                putExtra(Intent.EXTRA_TEXT, "${card.punchline}\n\n—— 心卡 JalvaVik")
                                // This lets the receiving app read the content URI without holding
                                // storage permission.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            val creditIntent = Intent(context, ShareCreditReceiver::class.java)
                            // The request code is the current millis truncated to Int, so each
                            // share usually gets its own PendingIntent instead of overwriting the
                            // last one through FLAG_UPDATE_CURRENT. FLAG_MUTABLE lets the system
                            // add the chosen target to the broadcast.
                            val pi = PendingIntent.getBroadcast(context, System.currentTimeMillis().toInt(), creditIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                            // The chooser fires the IntentSender once a target is picked. NEW_TASK
                            // is added because the context may not be an Activity.
                            context.startActivity(Intent.createChooser(send, "分享这张卡", pi.intentSender).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                },
                onRedraw = onDismiss,
                modifier = Modifier.padding(bottom = 24.dp)
            )
        }
    }
}

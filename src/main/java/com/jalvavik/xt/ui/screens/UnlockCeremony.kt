/*
 * Shows a full-screen dimmed overlay announcing a newly unlocked deck, with its name, summary, a
 * preview of the first card and a button that calls onDismiss. Colours come from DeckPalette,
 * keyed by the deck id, and from LocalInk. The composable keeps no state of its own, so the caller
 * decides when to stop showing it.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.jalvavik.xt.data.CardDeck
import com.jalvavik.xt.data.formatPoeticLines
import com.jalvavik.xt.ui.theme.DeckPalette
import com.jalvavik.xt.ui.theme.LocalInk

@Composable
fun UnlockCeremony(deck: CardDeck, onDismiss: () -> Unit) {
    // The palette looked up by deck id supplies the gradient's two colours and the button's text
    // colour.
    val palette = DeckPalette.palette(deck.id)
    // Of the ink tokens, only primary is used, as the colour of the preview text.
    val tokens = LocalInk.current

    // The black scrim at 55% alpha covers the whole screen and has no click handler, so only the
    // button below calls onDismiss.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        // The padding is applied twice. The first 28dp comes before clip and background, so it
        // insets the gradient panel from the 86% width. The second 28dp insets the text inside the
        // gradient.
        Column(
            Modifier
                .fillMaxWidth(0.86f)
                .padding(28.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Brush.linearGradient(listOf(palette.primary, palette.secondary)))
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("解锁新卡组", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(10.dp))
            Text(deck.name, color = Color.White, style = MaterialTheme.typography.displayLarge)
            Spacer(Modifier.height(6.dp))
            Text(deck.summary, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            // The preview box below is 70% of the content width at a 2:3 ratio, so a 210dp-wide
            // card is 315dp tall.
            Spacer(Modifier.height(24.dp))

            // 首张卡牌的预告
            Box(
                Modifier
                    .fillMaxWidth(0.7f)
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color.White.copy(alpha = 0.92f))
                    .padding(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A deck with no cards, or a first card whose punchline is null, falls back to the
                // sparkle glyph instead of the formatted lines.
                val tease = deck.cards.firstOrNull()?.punchline?.let { formatPoeticLines(it) } ?: "✨"
                Text(
                    tease,
                    color = tokens.primary,
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(24.dp))
            // The white button uses the palette's deepAccent for its text and passes clicks
            // straight to onDismiss.
            Button(
                onClick = onDismiss,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = palette.deepAccent,
                ),
            ) { Text("知道啦～") }
        }
    }
}

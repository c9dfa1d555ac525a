/*
 * Renders a three-column lazy grid of deck tiles: unlocked decks come first as cover-image cells,
 * followed by locked previews drawn as plain lock placeholders. ShufflingWall works out a lit flag
 * for each unlocked deck by comparing its list position with spotlightIndex. ShuffleCell turns
 * that flag into an animated scale and an animated alpha, and it multiplies that alpha into every
 * layer it draws, so the spotlighted tile grows and brightens while the rest dim. When
 * LocalReduceMotion is set, the scale-up is dropped and changes apply instantly. Cover drawables
 * are resolved by name at runtime, and a palette gradient is drawn when no drawable matches.
 */
package com.jalvavik.xt.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvavik.xt.data.BackgroundCatalog
import com.jalvavik.xt.data.CardDeck
import com.jalvavik.xt.data.LocalReduceMotion
import com.jalvavik.xt.ui.theme.DeckPalette
import com.jalvavik.xt.ui.theme.LocalInk

/**
 * Lays out every unlocked deck before every locked preview in one grid. Moving spotlightIndex
 * changes only which cell gets lit, and that cell animates. Because indexOf uses equality and
 * returns the first match, only the first of several equal decks can ever be lit.
 */
@Composable
fun ShufflingWall(
    unlockedDecks: List<CardDeck>,
    lockedPreviews: List<CardDeck> = emptyList(),
    spotlightIndex: Int,
    modifier: Modifier = Modifier
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 0.dp),
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Keying by deck.id lets each cell's remembered cover lookup and animation state follow
        // its deck when the list reorders. Ids must be unique within unlockedDecks, because lazy
        // grid keys must be distinct.
        items(
            items = unlockedDecks,
            key = { deck -> deck.id }
        ) { deck ->
            // spotlightIndex is a position in unlockedDecks.
            ShuffleCell(deck, unlockedDecks.indexOf(deck) == spotlightIndex)
        }
        // The "locked-" prefix keeps these keys apart from the unlocked ones, even when the same
        // deck id appears in both lists. The deck value is ignored, so every locked preview looks
        // identical.
        items(
            items = lockedPreviews,
            key = { deck -> "locked-${deck.id}" }
        ) { _ ->
            LockedShuffleCell()
        }
    }
}

/**
 * Uses the same 16dp corners and 2:3 aspect as ShuffleCell so locked and unlocked tiles line up in
 * the grid. The tertiary gradient steps through alphas 0.28, 0.16 and 0.32, and the lock icon is
 * decorative, with no content description.
 */
@Composable
private fun LockedShuffleCell() {
    val colors = LocalInk.current
    val cellShape = RoundedCornerShape(16.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .clip(cellShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        colors.tertiary.copy(alpha = 0.28f),
                        colors.tertiary.copy(alpha = 0.16f),
                        colors.tertiary.copy(alpha = 0.32f)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            tint = colors.secondary.copy(alpha = 0.65f),
            modifier = Modifier.size(18.dp)
        )
    }
}

@Composable
private fun ShuffleCell(deck: CardDeck, lit: Boolean) {
    // Colours and the center symbol are chosen from the deck id, so a deck looks the same wherever
    // it appears.
    val palette = DeckPalette.palette(deck.id)
    val context = LocalContext.current

    // Resolve the deck's cover drawable once per deck rather than on every
    // recomposition.
    val coverResName = remember(deck.id) { BackgroundCatalog.firstCover(deck.id) }
    // getIdentifier returns 0 when no drawable has that name, and the cover branch below checks
    // for exactly that. Keying on the name repeats the lookup only when the cover name changes.
    val coverResId = remember(coverResName) {
        context.resources.getIdentifier(coverResName, "drawable", context.packageName)
    }

    val reduceMotion = LocalReduceMotion.current
    // For example, when a cell becomes lit without reduce motion, it animates from 1 to 1.06 over
    // 130ms. With reduce motion, the target stays at 1 and the duration is 0.
    val scale by animateFloatAsState(
        targetValue = if (lit && !reduceMotion) 1.06f else 1f,
        animationSpec = tween(if (reduceMotion) 0 else 130),
        label = "shuffle-scale"
    )
    // Unlike scale, the dimming still happens under reduce motion, just without animation. Every
    // tint, icon and text alpha below is multiplied by this value; for instance, the overlay's
    // 0.40 becomes 0.22 on an unlit cell.
    val imageAlpha by animateFloatAsState(
        targetValue = if (lit) 1f else 0.55f,
        animationSpec = tween(if (reduceMotion) 0 else 130),
        label = "shuffle-alpha"
    )
    val shape = RoundedCornerShape(16.dp)

    // Scale comes before shadow and clip so the shadow and the clipped content grow together.
    // Shadow comes before clip so the shadow falls outside the rounded shape instead of being cut
    // off. Elevation rises from 2dp to 14dp when lit.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .scale(scale)
            .shadow(
                elevation = if (lit) 14.dp else 2.dp,
                shape = shape,
                ambientColor = palette.deepAccent,
                spotColor = palette.deepAccent
            )
            .clip(shape),
        contentAlignment = Alignment.TopStart
    ) {
        // Cover image first, then the palette tint layered on top.
        if (coverResId != 0) {
            // Crop fills the 2:3 cell and trims whichever edges of a cover with a different ratio
            // overflow it.
            Image(
                painter = painterResource(id = coverResId),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                alpha = imageAlpha,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Fallback when no cover drawable exists — the palette gradient
            // on its own.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            listOf(
                                palette.primary.copy(alpha = imageAlpha),
                                palette.secondary.copy(alpha = imageAlpha)
                            )
                        )
                    )
            )
        }
        // Overlay-blended tint plus a soft white highlight.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Overlay blending mixes the tint with the cover or gradient already drawn, rather
            // than painting over it.
            drawRect(
                brush = Brush.linearGradient(
                    listOf(
                        palette.primary.copy(alpha = 0.40f * imageAlpha),
                        palette.deepAccent.copy(alpha = 0.22f * imageAlpha),
                        palette.primary.copy(alpha = 0.50f * imageAlpha)
                    )
                ),
                blendMode = BlendMode.Overlay
            )
            // The brush and the circle share the same center and radius, so the white fades to
            // transparent exactly at the circle's edge. On a 100px-wide cell, the center sits 30px
            // from the left and the radius is 85px.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        Color.White.copy(alpha = 0.30f * imageAlpha),
                        Color.White.copy(alpha = 0f)
                    ),
                    center = Offset(size.width * 0.30f, size.height * 0.22f),
                    radius = size.width * 0.85f
                ),
                radius = size.width * 0.85f,
                center = Offset(size.width * 0.30f, size.height * 0.22f)
            )
        }

        // Center overlay — small symbol + name pill.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The same symbol appears twice: here at 20dp above the pill, and again at 8dp
                // inside it.
                Icon(
                    imageVector = palette.centerSymbol,
                    contentDescription = null,
                    tint = Color.White.copy(alpha = imageAlpha),
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(palette.deepAccent.copy(alpha = imageAlpha))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The small symbol and the 3dp spacer sit to the left of the name inside the
                    // pill.
                    Icon(
                        imageVector = palette.centerSymbol,
                        contentDescription = null,
                        tint = Color.White.copy(alpha = imageAlpha),
                        modifier = Modifier.size(8.dp)
                    )
                    Spacer(modifier = Modifier.width(3.dp))
                    // With maxLines at 1 and the default overflow, long deck names are cut off
                    // rather than wrapped.
                    Text(
                        text = deck.name,
                        color = Color.White.copy(alpha = imageAlpha),
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
                    )
                }
            }
        }
    }
}

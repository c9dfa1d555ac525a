/*
 * Draws one tile of the home screen's two-column deck grid, in one of three states: the all-cards
 * filter, a single deck, or a locked deck. HomeGridTile works out a shared selection scale and an
 * accessibility label, attaches them as semantics, and then hands off to one private renderer per
 * state. Only the filter and deck renderers get a click handler. Those two share a 2:3 rounded,
 * shadowed frame, a white radial highlight, and a centered icon above a DeckPillLabel, with
 * SelectionBorder drawn last when selected. The deck tile looks up its cover drawable by name at
 * runtime and falls back to a palette gradient when none is found.
 */
package com.jalvavik.xt.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvavik.xt.data.CardDeck
import com.jalvavik.xt.data.LocalReduceMotion
import com.jalvavik.xt.ui.theme.DeckPalette
import com.jalvavik.xt.ui.theme.LimeSpark
import com.jalvavik.xt.ui.theme.LocalInk
import com.jalvavik.xt.ui.theme.SkyGlass
import com.jalvavik.xt.ui.theme.SoulPink

/** 首页格子的三种状态。 */
sealed interface HomeGridTileKind {
    /**
     * Carries no data; its label and palette are fixed in AllFilterTile.
     */
    object AllFilter : HomeGridTileKind
    /**
     * coverName is a drawable resource name resolved at runtime in DeckCoverTile; deck supplies
     * the id used to pick the palette and the name shown in the pill and spoken label.
     */
    data class Deck(val deck: CardDeck, val coverName: String) : HomeGridTileKind
    /**
     * remaining is shown as-is in both the visible "再 N 次" text and the accessibility label.
     */
    data class Locked(val remaining: Int) : HomeGridTileKind
}

/**
 * 首页 2 列卡组格子。一个 tile 代表三种状态之一：
 * 全部 / 卡组 / 锁定。视觉上是圆角阴影边框 + 大图/渐变底 +
 * 中央图标 + 卡组名字签。LOCKED 状态灰阶 + 🔒 + 「再 N 次」。
 */
@Composable
fun HomeGridTile(
    kind: HomeGridTileKind,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When reduce-motion is on, it removes both the enlargement and the animation time.
    val reduceMotion = LocalReduceMotion.current
    // The target is 1.04 only when the tile is selected and motion is allowed. With reduceMotion
    // on, the target is always 1.0 and the tween lasts 0 ms, so the scale snaps instead of easing.
    // The value is computed for Locked too, but LockedTile never receives it.
    val scale by animateFloatAsState(
        targetValue = if (isSelected && !reduceMotion) 1.04f else 1.0f,
        animationSpec = tween(if (reduceMotion) 0 else 180),
        label = "tile-scale",
    )
    // For a deck, the name gets a suffix that depends on selection. For example, a selected deck
    // named A is read as "A，已选中".
    val a11yLabel = when (kind) {
        is HomeGridTileKind.AllFilter -> "今天的卡，从全部里随机"
        is HomeGridTileKind.Deck ->
            kind.deck.name + (if (isSelected) "，已选中" else "，点选这一组")
        is HomeGridTileKind.Locked -> "还没解锁的卡组，再 ${kind.remaining} 次"
    }
    // Semantics are attached to the caller's modifier before any clickable is added, so every
    // branch carries the same role, label and selected state.
    val tileModifier = modifier.semantics {
        role = Role.Button
        contentDescription = a11yLabel
        selected = isSelected
    }

    // Locked receives tileModifier without clickable, so tapping a locked tile calls nothing.
    when (kind) {
        is HomeGridTileKind.AllFilter -> AllFilterTile(
            isSelected = isSelected,
            scale = scale,
            modifier = tileModifier.clickable(onClick = onClick),
        )
        is HomeGridTileKind.Deck -> DeckCoverTile(
            deck = kind.deck,
            coverName = kind.coverName,
            isSelected = isSelected,
            scale = scale,
            modifier = tileModifier.clickable(onClick = onClick),
        )
        is HomeGridTileKind.Locked -> LockedTile(
            remaining = kind.remaining,
            modifier = tileModifier,
        )
    }
}

@Composable
private fun AllFilterTile(
    isSelected: Boolean,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // scale comes before shadow and clip, so the shadow and rounded outline grow with the tile.
    // clip = false keeps the shadow modifier from clipping, and the explicit clip that follows
    // trims the gradient background to the 18 dp corners. A selected tile casts an 18 dp shadow
    // instead of 10 dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .scale(scale)
            .shadow(
                elevation = if (isSelected) 18.dp else 10.dp,
                shape = RoundedCornerShape(18.dp),
                clip = false,
                ambientColor = SoulPink,
                spotColor = SoulPink,
            )
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        SoulPink.copy(alpha = 0.85f),
                        SkyGlass.copy(alpha = 0.78f),
                        LimeSpark.copy(alpha = 0.7f),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The glow is centered at 28% of the width and 22% of the height, with a radius of 90% of
        // the width. For a 150×225 px tile, that is a center at (42, 49.5) and a radius of 135 px,
        // fading from 40% white to fully transparent.
        Canvas(Modifier.fillMaxSize()) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = 0.40f), Color.White.copy(alpha = 0.0f)),
                    center = Offset(size.width * 0.28f, size.height * 0.22f),
                    radius = size.width * 0.9f,
                ),
                radius = size.width * 0.9f,
                center = Offset(size.width * 0.28f, size.height * 0.22f),
            )
        }
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative (null description) because the tile's own semantics already
            // carry the spoken label.
            Icon(
                imageVector = Icons.Filled.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = Color.White.copy(alpha = 0.95f),
            )
            Spacer(Modifier.height(8.dp))
            // Uses the shared DeckPalette.all palette, since this tile has no deck id.
            DeckPillLabel(palette = DeckPalette.all, label = "今天的卡")
        }
        // Drawn after the content, so the border sits on top of the image, icon and pill.
        if (isSelected) SelectionBorder()
    }
}

@Composable
private fun DeckCoverTile(
    deck: CardDeck,
    coverName: String,
    isSelected: Boolean,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // The palette is chosen by deck.id, so the shadow, overlay, icon and pill colors all follow
    // the deck.
    val palette = DeckPalette.palette(deck.id)
    val context = LocalContext.current
    // getIdentifier returns 0 when no drawable has that name. The lookup is remembered per
    // coverName, so it does not run again on recompositions with the same cover.
    val coverId = remember(coverName) {
        context.resources.getIdentifier(coverName, "drawable", context.packageName)
    }
    val tokens = LocalInk.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .scale(scale)
            .shadow(
                elevation = if (isSelected) 18.dp else 10.dp,
                shape = RoundedCornerShape(18.dp),
                clip = false,
                ambientColor = palette.deepAccent,
                spotColor = palette.deepAccent,
            )
            .clip(RoundedCornerShape(18.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // A coverId of 0 means no matching drawable, so the else branch paints a
        // primary-to-secondary gradient instead.
        if (coverId != 0) {
            Image(
                painter = painterResource(coverId),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            listOf(palette.primary, palette.secondary),
                        ),
                    ),
            )
        }
        // An Overlay-blended diagonal tint runs from the top-left corner to the bottom-right, over
        // either the cover or the fallback gradient. Then a white glow is drawn at 30%/22% of the
        // size with a radius of 85% of the width.
        Canvas(Modifier.fillMaxSize()) {
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        palette.primary.copy(alpha = 0.40f),
                        palette.deepAccent.copy(alpha = 0.22f),
                        palette.primary.copy(alpha = 0.50f),
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(size.width, size.height),
                ),
                blendMode = BlendMode.Overlay,
            )
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = 0.35f), Color.White.copy(alpha = 0.0f)),
                    center = Offset(size.width * 0.30f, size.height * 0.22f),
                    radius = size.width * 0.85f,
                ),
                radius = size.width * 0.85f,
                center = Offset(size.width * 0.30f, size.height * 0.22f),
            )
        }
        // 极轻的 ink veil 遮罩。
        Box(
            Modifier
                .fillMaxSize()
                .background(tokens.cardVeil.copy(alpha = 0.14f)),
        )
        // The outer Box aligns its children TopStart, so this full-size Box is needed to center
        // the icon and pill.
        Box(
            Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = palette.centerSymbol,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = Color.White.copy(alpha = 0.95f),
                )
                Spacer(Modifier.height(8.dp))
                DeckPillLabel(palette = palette, label = deck.name)
            }
        }
        if (isSelected) SelectionBorder()
    }
}

/**
 * Has no scale, selection border or click handling; its look is fixed to a 4 dp shadow and a faint
 * tertiary gradient.
 */
@Composable
private fun LockedTile(remaining: Int, modifier: Modifier = Modifier) {
    val tokens = LocalInk.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .shadow(elevation = 4.dp, shape = RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        tokens.tertiary.copy(alpha = 0.30f),
                        tokens.tertiary.copy(alpha = 0.18f),
                        tokens.tertiary.copy(alpha = 0.36f),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Tinted from the secondary ink at reduced alpha, so the lock reads as inactive.
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = tokens.secondary.copy(alpha = 0.7f),
            )
            Spacer(Modifier.height(6.dp))
            // With remaining = 3, this shows "再 3 次". No bounds check is applied, so zero or
            // negative values are shown as given.
            Text(
                "再 $remaining 次",
                color = tokens.secondary.copy(alpha = 0.75f),
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
            )
        }
    }
}

/**
 * The stroke width is 6 raw pixels, not dp, so its thickness varies with screen density. The
 * stroke is centered on the tile bounds, so its outer half falls under the parent tile's clip.
 */
@Composable
private fun SelectionBorder() {
    Canvas(Modifier.fillMaxSize()) {
        drawRoundRect(
            color = SoulPink,
            topLeft = Offset.Zero,
            size = size,
            cornerRadius = CornerRadius(18.dp.toPx()),
            style = Stroke(width = 6f),
        )
    }
}

/**
 * clip comes before background so the fill takes the 22 dp rounded shape. padding comes after
 * background so the padding sits inside the colored area.
 */
@Composable
private fun DeckPillLabel(palette: DeckPalette, label: String) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .background(palette.deepAccent)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pill repeats the palette's symbol at 9 dp as a small marker before the text.
        Icon(
            imageVector = palette.centerSymbol,
            contentDescription = null,
            modifier = Modifier.size(9.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(4.dp))
        // maxLines = 1 keeps a long deck name on a single line, so the pill does not grow taller
        // inside the fixed-ratio tile.
        Text(
            text = label,
            color = Color.White,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/*
 * Shows the user's favorite cards. It reads the store's state, puts the favorite IDs in
 * draw-history order, looks each one up in the store's library, and lays the results out as a
 * two-column grid of mini cards, or shows an empty-state message. Tapping a mini card stores it in
 * local state, which opens a fullscreen detail view. Closing that view clears the state again.
 * MiniCard switches the ink to the card ink, and MiniCardBody then stacks cover, tint, veil, text,
 * grain and borders in that order. FavoritesSheet puts the same screen inside a fullscreen Dialog
 * with a close button.
 */
package com.jalvavik.xt.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.jalvavik.xt.data.AppStore
import com.jalvavik.xt.data.BackgroundCatalog
import com.jalvavik.xt.data.CardDeck
import com.jalvavik.xt.data.JalvaVik
import com.jalvavik.xt.data.formatPoeticLines
import com.jalvavik.xt.ui.components.PaperGrainOverlay
import com.jalvavik.xt.ui.theme.DeckPalette
import com.jalvavik.xt.ui.theme.LightInkForCards
import com.jalvavik.xt.ui.theme.LocalInk

/** 我的收藏 —— 全屏（带状态栏），双列网格展示收藏的卡。 */
@Composable
fun FavoritesScreen(store: AppStore) {
    // collectAsState recomposes the screen each time store.state emits. The favorites list below
    // is only rebuilt when its two remember keys change.
    val state by store.state.collectAsState()
    val tokens = LocalInk.current

    // 先按抽卡历史顺序排，历史里没有的收藏排在后面
    val favoriteIds = state.favoriteCardIds
    val history = state.drawHistory
    // Worked example: history [c3, c1, c3, c7] and favorites {c1, c3, c5}. The filter keeps [c3,
    // c1, c3], distinct reduces that to [c3, c1], rest is {c5}, and the final order is [c3, c1,
    // c5]. mapNotNull drops any ID that library.card cannot resolve, so the grid and the count
    // show only cards that were found.
    val favorites = remember(favoriteIds, history) {
        val ordered = history.map { it.cardId }.filter { it in favoriteIds }.distinct()
        // Removing the history-ordered IDs means no ID appears twice. The IDs left over keep the
        // order in which favoriteIds iterates.
        val rest = favoriteIds - ordered.toSet()
        (ordered + rest.toList()).mapNotNull { store.library.card(it) }
    }
    // Null means no detail overlay is open. A non-null value is the card being shown fullscreen.
    var detailCard by remember { mutableStateOf<JalvaVik?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(tokens.surfaceBase)
            .statusBarsPadding()
            .padding(top = 18.dp),
    ) {
        Text(
            "我的收藏",
            style = MaterialTheme.typography.headlineMedium,
            color = tokens.primary,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        Spacer(Modifier.height(4.dp))
        // The count comes from the resolved list, not from favoriteIds, so it matches the number
        // of tiles in the grid.
        Text(
            if (favorites.isEmpty()) "把心动的卡片收藏起来，回来翻翻" else "${favorites.size} 张",
            style = MaterialTheme.typography.bodySmall,
            color = tokens.tertiary,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        Spacer(Modifier.height(16.dp))

        // The empty state depends on the resolved cards, so favorites whose IDs cannot be found
        // also lead here.
        if (favorites.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("还没有收藏的卡", style = MaterialTheme.typography.bodyMedium, color = tokens.tertiary)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Lazy grid keys must be unique. The distinct call and the set subtraction above
                // keep a history ID from appearing twice. The deck lookup may return null, in
                // which case the tile leaves out its deck band.
                items(favorites, key = { it.id }) { card ->
                    MiniCard(card, store.library.deck(card.deckId)) { detailCard = card }
                }
            }
        }
    }

    // This is composed after the Column, so the overlay draws above the grid. Its dismiss callback
    // resets detailCard to null.
    detailCard?.let { CardDetailFullscreen(it, store) { detailCard = null } }
}

/** 记忆各处共用的一张迷你卡片，统一使用卡面用的浅色墨。 */
@Composable
internal fun MiniCard(card: JalvaVik, deck: CardDeck?, onClick: () -> Unit) {
    // Cards always use the light ink regardless of the surrounding theme. MiniCardBody reads
    // LocalInk from this override.
    CompositionLocalProvider(LocalInk provides LightInkForCards) {
        MiniCardBody(card, deck, onClick)
    }
}

/** 迷你卡片本体：有封面则铺为背景，否则用牌组色渐变兜底。 */
@Composable
private fun MiniCardBody(card: JalvaVik, deck: CardDeck?, onClick: () -> Unit) {
    // The palette is looked up by deckId, so colors still apply when the deck itself could not be
    // resolved.
    val palette = DeckPalette.palette(card.deckId)
    val tokens = LocalInk.current
    val context = LocalContext.current
    // The label is computed once per card.id. The drawable ID is looked up by name and cached per
    // label, so getIdentifier runs once per label rather than on every recomposition.
    // getIdentifier returns 0 when no drawable has that name.
    val coverLabel = remember(card.id) { BackgroundCatalog.coverFor(card) }
    val coverId = remember(coverLabel) {
        context.resources.getIdentifier(coverLabel, "drawable", context.packageName)
    }
    val shape = RoundedCornerShape(18.dp)

    // Order matters here. shadow comes before clip so the shadow falls outside the rounded
    // corners. clip comes before background and clickable so the paper and the ripple stay inside
    // the shape. At a width of 150dp, aspectRatio 2/3 gives a height of 225dp.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .shadow(10.dp, shape, ambientColor = palette.deepAccent, spotColor = palette.deepAccent)
            .clip(shape)
            .background(tokens.cardPaper)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // 底：封面（Crop + alpha 0.85）或兜底渐变
        if (coverId != 0) {
            // At alpha 0.85 the cardPaper background shows faintly through the cover.
            Image(
                painterResource(coverId),
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.85f,
            )
        } else {
            // This fallback runs when coverId is 0. With no start or end given, linearGradient
            // runs diagonally across the whole box.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.linearGradient(listOf(palette.primary, palette.secondary)),
                ),
            )
        }
        // 中：按牌组色调叠加一层对角渐变，再加左上角的柔光
        Canvas(Modifier.fillMaxSize()) {
            // The Overlay blend mode tints whatever is already drawn underneath, whether that is
            // the cover or the fallback, instead of covering it.
            drawRect(
                Brush.linearGradient(
                    listOf(
                        palette.primary.copy(alpha = 0.40f),
                        palette.deepAccent.copy(alpha = 0.22f),
                        palette.primary.copy(alpha = 0.48f),
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(size.width, size.height),
                ),
                blendMode = BlendMode.Overlay,
            )
            // Worked example for a 300×450 px tile: the center is (90, 90) and the radius is 255
            // px. The circle's radius equals the gradient's radius, so the glow fades to fully
            // transparent exactly at the circle's edge.
            drawCircle(
                Brush.radialGradient(
                    listOf(Color.White.copy(alpha = 0.32f), Color.White.copy(alpha = 0f)),
                    center = Offset(size.width * 0.3f, size.height * 0.2f),
                    radius = size.width * 0.85f,
                ),
                radius = size.width * 0.85f,
                center = Offset(size.width * 0.3f, size.height * 0.2f),
            )
        }
        // 上：卡面遮罩，压住封面明暗差，保住文字可读
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(
                        tokens.cardVeil.copy(alpha = 0.10f),
                        tokens.cardVeil.copy(alpha = 0.42f),
                        tokens.cardVeil.copy(alpha = 0.30f),
                    ),
                ),
            ),
        )
        // The column runs deck band, then title row, then punchline. Only the punchline has
        // weight(1f), so it takes the leftover height, and its text is cut with an ellipsis when
        // six lines or that space run out.
        Column(
            Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When deck is null the band is skipped, but the 8dp spacer below still applies.
            if (deck != null) {
                // 牌名带：深底 + 白字，明暗背景通用
                Row(
                    Modifier
                        .clip(RoundedCornerShape(22.dp))
                        .background(palette.deepAccent)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon comes from the palette rather than the deck, and is tinted white to
                    // match the label on the deep-accent fill.
                    Icon(palette.centerSymbol, null, Modifier.size(9.dp), tint = Color.White)
                    Spacer(Modifier.width(3.dp))
                    Text(
                        deck.name,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                        color = Color.White,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Two matching 12dp hairlines sit on either side of the title. The title is
                // limited to one line and ends in an ellipsis, so the row does not wrap.
                Box(Modifier.width(12.dp).height(1.dp).background(tokens.tertiary.copy(alpha = 0.32f)))
                Text(
                    card.title,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Medium),
                    color = tokens.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 6.dp),
                )
                Box(Modifier.width(12.dp).height(1.dp).background(tokens.tertiary.copy(alpha = 0.32f)))
            }
            Spacer(Modifier.height(10.dp))
            // formatPoeticLines prepares the line breaks in the punchline. Setting lineHeight to
            // Unspecified replaces the bodyMedium line height, so the text uses its default line
            // height.
            Text(
                formatPoeticLines(card.punchline),
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = FontWeight.Medium,
                    lineHeight = TextUnit.Unspecified,
                ),
                color = tokens.primary,
                textAlign = TextAlign.Center,
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 4.dp).weight(1f),
            )
        }
        // 纸材颗粒 + 边框
        PaperGrainOverlay(0.08f)
        // This inner border is inset by 3dp and uses a 15dp corner, which is 18dp minus 3dp, so it
        // stays parallel to the outer rounded edge.
        Box(
            Modifier.fillMaxSize().padding(3.dp)
                .border(0.8.dp, Color.White.copy(alpha = 0.26f), RoundedCornerShape(15.dp)),
        )
        // The outer border uses the same shape as the clip, so it traces the tile's edge exactly.
        Box(
            Modifier.fillMaxSize().border(
                1.dp,
                Brush.linearGradient(
                    listOf(Color.White.copy(alpha = 0.55f), palette.deepAccent.copy(alpha = 0.4f)),
                ),
                shape,
            ),
        )
    }
}

/** 全屏弹出的收藏层（Dialog），右上角带关闭按钮。 */
@Composable
fun FavoritesSheet(store: AppStore, onDismiss: () -> Unit) {
    // Both this BackHandler and the Dialog's onDismissRequest call onDismiss, so either back path
    // closes the sheet.
    BackHandler(onBack = onDismiss)
    // Setting usePlatformDefaultWidth to false removes the platform's default dialog width, so the
    // content can fill the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // 全屏浮层自绘底色
        val tokens = LocalInk.current
        // This Box paints surfaceBase across the whole dialog window so nothing behind the dialog
        // shows through around the screen.
        Box(Modifier.fillMaxSize().background(tokens.surfaceBase)) {
            // The screen is composed first, so the close button, added after it, draws on top.
            // Both use 18dp top padding below the status bar, so the button lines up with the
            // heading.
            FavoritesScreen(store)
            // 右上角关闭按钮，statusBarsPadding 避开状态栏
            Box(
                Modifier
                    .statusBarsPadding()
                    .padding(top = 18.dp, end = 16.dp)
                    .size(38.dp)
                    .align(Alignment.TopEnd)
                    .clip(CircleShape)
                    .background(tokens.cardPaper.copy(alpha = 0.9f))
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                // The text "关闭" is the icon's content description, read out by accessibility
                // services.
                Icon(Icons.Filled.Close, "关闭", Modifier.size(20.dp), tint = tokens.secondary)
            }
        }
    }
}

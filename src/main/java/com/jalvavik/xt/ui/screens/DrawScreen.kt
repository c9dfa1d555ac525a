/*
 * Compose UI for the card-draw screen. DrawScreen keeps the flow state (selected deck, drawn card
 * id, flip phase, shuffle flag, spotlight cell, reveal key). It shows the idle deck grid while no
 * card is drawn and no shuffle is running, and shows the ritual stage otherwise. The shake, draw
 * and redraw actions all go through startShuffleAndDraw, which launches one coroutine. That
 * coroutine moves a spotlight across up to nine wall cells, following buildSpotlightSequence and a
 * list of delays, then calls store.draw and passes the card back through callbacks. The
 * coroutine's job is stored so that back navigation and leaving composition can cancel it before a
 * card is drawn. Sharing renders a poster on a background dispatcher, then opens a system chooser
 * whose callback is a broadcast.
 */
package com.jalvavik.xt.ui.screens

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.jalvavik.xt.data.AppStore
import com.jalvavik.xt.data.CardDeck
import com.jalvavik.xt.data.LocalReduceMotion
import com.jalvavik.xt.data.ShareCreditReceiver
import com.jalvavik.xt.data.SharePoster
import com.jalvavik.xt.data.JalvaVik
import com.jalvavik.xt.ui.components.CardActionStrip
import com.jalvavik.xt.ui.components.FlipCard
import com.jalvavik.xt.ui.components.FlipPhase
import com.jalvavik.xt.ui.components.FlipRevealEffect
import com.jalvavik.xt.ui.components.hapticConfirm
import com.jalvavik.xt.ui.components.hapticFlip
import com.jalvavik.xt.ui.components.hapticLight
import com.jalvavik.xt.ui.components.hapticTick
import com.jalvavik.xt.ui.components.rememberShakeDetector
import com.jalvavik.xt.ui.components.ShufflingWall
import com.jalvavik.xt.ui.theme.DeckPalette
import com.jalvavik.xt.ui.theme.LocalInk
import com.jalvavik.xt.ui.theme.SoulPink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Sentinel id for the "all decks" tile. It is used as that tile's grid key and as the selected id
 * passed to IdleHome, and DrawScreen turns it back into a null selectedDeckId.
 */
internal const val ALL_FILTER_ID = "_all"

/**
 * 抽卡主屏 — 调度层。
 *
 * 子块：
 * - IdleHome（3 列牌组网格 + 渐变药丸「抽一张」按钮 + 提示文案）
 * - RitualStage（洗牌 / 翻卡 + 操作条）
 * - 浮层：设置 / 收藏 / 历史卡详情
 */
@Composable
fun DrawScreen(store: AppStore) {
    // Collected as Compose state, so any new value from store.state recomposes the screen. Unlock
    // points, draw history, the settings dot, favorites and hint flags are all read from it.
    val state by store.state.collectAsState()
    val tokens = LocalInk.current
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val reduceMotion = LocalReduceMotion.current

    // Saved across configuration changes. A null value means "all decks", and store.draw receives
    // that null.
    var selectedDeckId by rememberSaveable { mutableStateOf<String?>(null) }
    // Only the card id is saved, not the card itself, and it is resolved through store.library on
    // every composition. A non-null value means the ritual stage is showing a card.
    var drawnCardId by rememberSaveable { mutableStateOf<String?>(null) }
    // 抽卡流程 phase
    var phase by rememberSaveable { mutableStateOf(FlipPhase.DECK_BACK) }
    // 洗牌动画状态（不持久化）
    var isShuffling by remember { mutableStateOf(false) }
    // Index of the highlighted cell on the shuffle wall. Because the wall is built from at most
    // nine unlocked decks, the index stays within 0..8.
    var spotlightIdx by remember { mutableIntStateOf(0) }
    // 翻卡闪光触发器（不持久化，瞬时动画）
    var revealTrigger by remember { mutableStateOf<Any?>(null) }

    // 二级子页 / 浮层
    var showSettings by remember { mutableStateOf(false) }
    // The favorites sheet is not checked in shakeEnabled or in the BackHandler condition. Only
    // settings and detailCard are.
    var showFavorites by remember { mutableStateOf(false) }
    // Set from SettingsSheet's onSelect. While it is non-null, shake-to-draw and the ritual back
    // handler are both disabled.
    var detailCard by remember { mutableStateOf<JalvaVik?>(null) }

    // 协程 Job 句柄
    val drawJob = remember { mutableStateOf<Job?>(null) }

    // Resolved again on every recomposition. If the library returns null for the saved id, the
    // result is the same as having no selection.
    val deck = selectedDeckId?.let(store.library::deck)
    // A null card together with isShuffling == false puts the screen in idle mode.
    val card = drawnCardId?.let(store.library::card)
    // Fallback when nothing is selected: the deck whose id is "today_mood". first throws if the
    // library has no deck with that id, so that deck must always exist. The fallback supplies the
    // wall target, the flip-card deck and the share deck, while store.draw still receives the null
    // selection.
    val activeDeck = deck ?: store.library.decks.first { it.id == "today_mood" }

    // 已解锁牌组（unlockPoints 变了就重新计算）
    val unlockedDecks = remember(state.unlockPoints) { store.unlockedDecks() }
    // 最接近解锁的 2 个未解锁牌组
    val nextLockedDecks = remember(state.unlockPoints) {
        // Recomputed only when unlockPoints changes. It keeps locked decks ordered by ascending
        // unlockShareCount and takes at most two. For example, locked share counts 5, 2 and 9 give
        // the decks needing 2 and 5.
        store.library.decks
            .filter { !store.isUnlocked(it) }
            .sortedBy { it.unlockShareCount }
            .take(2)
    }

    // With reduced motion, isShuffling is never set, so the screen stays idle until the launched
    // coroutine calls onCardDrawn.
    val isIdle = card == null && !isShuffling
    // Shaking can start a draw only while the idle grid is showing and neither the settings sheet
    // nor the card detail is open.
    val shakeEnabled = isIdle && !showSettings && detailCard == null

    /* 摇一摇 — idle 状态下直接抽，跳过 IdleHome 的 tap 路径。 */
    rememberShakeDetector(enabled = shakeEnabled) {
        // Confirm haptic on shake. startShuffleAndDraw then adds its own light haptic, so a shake
        // produces two pulses before the animation starts.
        hapticConfirm(view)
        startShuffleAndDraw(
            view, scope, store, activeDeck, deck, unlockedDecks,
            reduceMotion,
            setShuffling = { isShuffling = it },
            setSpotlight = { spotlightIdx = it },
            onCardDrawn = { c ->
                drawnCardId = c.id
                phase = FlipPhase.FRONT
                revealTrigger = Any()
            },
            registerJob = { drawJob.value = it },
        )
    }

    /* 返回（系统返回手势与仪式页左上角的返回按钮）：取消抽卡并重置到 IdleHome。 */
    val backToIdle = {
        hapticFlip(view)
        drawJob.value?.cancel()
        drawJob.value = null
        isShuffling = false
        returnToIdle(
            setPhase = { phase = it },
            setDrawnId = { drawnCardId = it },
            setReveal = { revealTrigger = it },
        )
    }

    /* 系统返回手势：在抽卡仪式过程中（非 idle）按返回 → 取消抽卡并重置到 IdleHome。 */
    BackHandler(enabled = !showSettings && detailCard == null && !isIdle, onBack = backToIdle)

    /* 离开 composition 清 drawJob */
    DisposableEffect(Unit) { onDispose { drawJob.value?.cancel(); drawJob.value = null } }

    Box(
        Modifier
            .fillMaxSize()
            .background(tokens.surfaceBase)
    ) {
        // Idle mode shows the deck grid. Any drawn card or running shuffle shows the ritual stage
        // instead.
        if (isIdle) {
            IdleHome(
                store = store,
                selectedDeckId = selectedDeckId ?: ALL_FILTER_ID,
                onPickTile = { id ->
                    hapticLight(view)
                    selectedDeckId = when {
                        // Both the "all" tile and a second tap on the selected tile clear the
                        // selection. For example, with "a" selected, tapping "a" gives null and
                        // tapping "b" gives "b".
                        id == ALL_FILTER_ID -> null
                        id == selectedDeckId -> null  // 再点一次 → 取消选择
                        else -> id
                    }
                },
                unlockedDecks = unlockedDecks,
                lockedPreviews = nextLockedDecks,
                hasDot = state.hasDotForSettings,
                todayCount = remember(state.drawHistory) { store.todayDrawCount() },
                hasSeenFirstHint = state.hasSeenFirstDrawHint,
                onOpenSettings = { showSettings = true },
                onOpenFavorites = { showFavorites = true },
                onDraw = {
                    startShuffleAndDraw(
                        view, scope, store, activeDeck, deck, unlockedDecks,
                        reduceMotion,
                        setShuffling = { isShuffling = it },
                        setSpotlight = { spotlightIdx = it },
                        onCardDrawn = { c ->
                            drawnCardId = c.id
                            phase = FlipPhase.FRONT
                            revealTrigger = Any()
                        },
                        registerJob = { drawJob.value = it },
                    )
                },
            )
        } else {
            // Receives activeDeck, not the selected deck. With no selection, the card face, reveal
            // palette and share poster use the fallback deck. wallDecks uses take(9), the same cut
            // that startShuffleAndDraw uses, so spotlight indices point at the cells actually
            // drawn.
            RitualStage(
                store = store,
                deck = activeDeck,
                card = card,
                phase = phase,
                isShuffling = isShuffling,
                spotlightIdx = spotlightIdx,
                revealTrigger = revealTrigger,
                reduceMotion = reduceMotion,
                hasDot = state.hasDotForSettings,
                wallDecks = unlockedDecks.take(9),
                wallLocked = nextLockedDecks,
                favoriteIds = state.favoriteCardIds,
                onOpenSettings = { showSettings = true },
                onOpenFavorites = { showFavorites = true },
                onBack = backToIdle,
                onTapCard = {
                    when (phase) {
                        // Tapping only swaps between FRONT and BACK. While the phase is DECK_BACK,
                        // the tap falls into the else branch and does nothing.
                        FlipPhase.FRONT -> { hapticFlip(view); phase = FlipPhase.BACK }
                        // Going from BACK to FRONT does not touch revealTrigger, so the reveal
                        // effect is not keyed to a new value.
                        FlipPhase.BACK -> { hapticFlip(view); phase = FlipPhase.FRONT }
                        else -> Unit
                    }
                },
                onFavorite = { c ->
                    // toggleFavorite may raise its own first-hint toast; 已收藏 must not replace it.
                    val before = store.toast.value
                    val added = store.toggleFavorite(c.id)
                    if (added && store.toast.value == before) store.showToast("已收藏")
                },
                onShare = { c -> shareCardAsImage(ctx, activeDeck, c, store) },
                onRedraw = {
                    drawnCardId = null
                    revealTrigger = null
                    phase = FlipPhase.DECK_BACK
                    startShuffleAndDraw(
                        view, scope, store, activeDeck, deck, unlockedDecks,
                        reduceMotion,
                        setShuffling = { isShuffling = it },
                        setSpotlight = { spotlightIdx = it },
                        onCardDrawn = { c ->
                            drawnCardId = c.id
                            phase = FlipPhase.FRONT
                            revealTrigger = Any()
                        },
                        registerJob = { drawJob.value = it },
                    )
                },
            )
        }
    }

    // 浮层：设置 / 收藏 / 历史卡详情
    if (showSettings) {
        // Picking a history card sets detailCard but leaves showSettings true, so the detail
        // screen is emitted after the settings sheet while the sheet stays open.
        SettingsSheet(
            store = store,
            onSelect = { c -> detailCard = c },
            onDismiss = { showSettings = false },
        )
    }
    // Emitted after the main Box, outside it, so it is not affected by the Box's idle/ritual
    // switch.
    if (showFavorites) {
        // Only dismissal is wired here. Neither this sheet nor the settings sheet changes the draw
        // state directly.
        FavoritesSheet(
            store = store,
            onDismiss = { showFavorites = false },
        )
    }
    // Emitted last, after both sheets. Dismissing it only clears detailCard.
    detailCard?.let { dc ->
        CardDetailFullscreen(
            card = dc,
            store = store,
            onDismiss = { detailCard = null }
        )
    }
}

/* ───────────────────────────────────────────────────────
   IdleHome — 空闲首页
   从上到下：右上更多菜单、提示文案、3 列牌组网格（占满剩余高度）、底部「抽一张」药丸按钮。 */
@Composable
private fun IdleHome(
    store: AppStore,
    selectedDeckId: String,
    onPickTile: (String) -> Unit,
    unlockedDecks: List<CardDeck>,
    lockedPreviews: List<CardDeck>,
    hasDot: Boolean,
    todayCount: Int,
    hasSeenFirstHint: Boolean,
    onOpenSettings: () -> Unit,
    onOpenFavorites: () -> Unit,
    onDraw: () -> Unit,
) {
    // Colour tokens from the ink theme local, used here for the hint text colour.
    val tokens = LocalInk.current

    // 「全部」不对应具体牌组
    val selected = selectedDeckId.takeUnless { it == ALL_FILTER_ID }?.let(store.library::deck)
    // The pill's gradient and shadow colours follow the selected deck, or the shared "all" palette
    // when nothing is selected.
    val palette = if (selected != null) DeckPalette.palette(selected.id) else DeckPalette.all
    // The grid inside takes weight(1f), so the menu row, hint and draw button keep their natural
    // height and the grid fills whatever height is left.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
    ) {
        // Arrangement.End places the single menu button at the right edge. The status bar padding
        // keeps it clear of system insets.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 18.dp, vertical = 10.dp),
        ) {
            MoreMenuButton(
                hasDot = hasDot,
                onOpenFavorites = onOpenFavorites,
                onOpenSettings = onOpenSettings,
            )
        }

        /* 首次提示 / 今日进度文案 */
        val hint = when {
            // The first-use hint wins over the daily count. While the hint is still unseen, the
            // count is never shown.
            !hasSeenFirstHint -> "选一组，戳一下下面那个按钮"
            // The count shown is todayCount + 1, the ordinal of the next draw. For example, two
            // draws today shows 3.
            todayCount == 0 -> "· 今天还没抽过 ·"
            else -> "· 今天第 ${todayCount + 1} 张 ·"
        }
        Text(
            text = hint,
            color = tokens.tertiary,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 6.dp),
        )

        /* 牌组网格 — 占满剩余高度 */
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            /* 第 1 项：「全部」方块 */
            item(key = ALL_FILTER_ID) {
                // The helper returns a function that is invoked with the grid item scope as
                // receiver. Keys across all three sections share one lazy grid, so they must all
                // be distinct from each other.
                IdleHomeAllTileItem(selectedDeckId, onPickTile)(this)
            }
            /* 解锁牌组（点 = 单选 / 再点 = 取消选择） */
            items(
                unlockedDecks.size,
                key = ItemKeyLookup(DeckIdSelector, unlockedDecks),
            ) { i -> DeckItem(unlockedDecks, selectedDeckId, onPickTile)(this, i) }
            /* 未解锁牌组预览 */
            items(
                lockedPreviews.size,
                key = ItemKeyLookup(LockedDeckKey, lockedPreviews),
            ) { i -> LockedDeckItem(lockedPreviews, store)(this, i) }
        }

        /* 抽卡按钮 — 56dp 渐变药丸 */
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp)
                .height(56.dp)
                .shadow(
                    elevation = 16.dp,
                    shape = RoundedCornerShape(28.dp),
                    ambientColor = palette.deepAccent,
                    spotColor = palette.deepAccent,
                )
                .clip(RoundedCornerShape(28.dp))
                .background(
                    Brush.linearGradient(listOf(palette.primary, palette.deepAccent))
                )
                .clickable(onClick = onDraw),
        ) {
            // The label is centred between two identical decorative icons. Their null
            // contentDescription means screen readers read only the label.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
                Spacer(Modifier.width(8.dp))
                // The label names the selected deck. When nothing is selected it stays generic,
                // even though the fallback deck is used for the wall target.
                Text(
                    text = if (selected != null) "从《${selected.name}》抽一张" else "抽一张",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    )
                )
                Spacer(Modifier.width(8.dp))
                Icon(
                    Icons.Filled.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/* ───────────────────────────────────────────────────────
   RitualStage — 抽卡仪式
   顶部：返回按钮 + Spacer + 更多菜单（我的收藏 / 设置）
   中间：洗牌阶段 → ShufflingWall；其它阶段 → FlipCard
   底部：CardActionStrip（收藏 / 分享 / 再抽一次）+ 单行翻面提示 */
@Composable
private fun RitualStage(
    store: AppStore,
    deck: CardDeck,
    card: JalvaVik?,
    phase: FlipPhase,
    isShuffling: Boolean,
    spotlightIdx: Int,
    revealTrigger: Any?,
    reduceMotion: Boolean,
    hasDot: Boolean,
    wallDecks: List<CardDeck>,
    wallLocked: List<CardDeck>,
    favoriteIds: Set<String>,
    onOpenSettings: () -> Unit,
    onOpenFavorites: () -> Unit,
    onBack: () -> Unit,
    onTapCard: () -> Unit,
    onFavorite: (JalvaVik) -> Unit,
    onShare: (JalvaVik) -> Unit,
    onRedraw: () -> Unit,
) {
    // Colour tokens from the ink theme local, used for the hint text under the action strip.
    val tokens = LocalInk.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
    ) {
        /* 顶部 bar — 左返回 / 右更多 */
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 18.dp, vertical = 10.dp),
        ) {
            /* 左返回按钮 — 40dp 圆 */
            BackCircleButton(onClick = onBack)
            // The weighted spacer pushes the menu button to the right edge, opposite the back
            // button.
            Spacer(Modifier.weight(1f))
            MoreMenuButton(
                hasDot = hasDot,
                onOpenFavorites = onOpenFavorites,
                onOpenSettings = onOpenSettings,
            )
        }

        // Fixed gap between the top bar and the weighted stage box.
        Spacer(Modifier.height(8.dp))

        /* stage 容器 — 占满剩余高度，内容居中 */
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // The wall replaces the card for the whole shuffle. The shuffle animation reads the
            // same spotlightIdx that DrawScreen updates.
            if (isShuffling) {
                ShufflingWall(
                    unlockedDecks = wallDecks,
                    lockedPreviews = wallLocked,
                    spotlightIndex = spotlightIdx,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                /* 卡片容器：fillMaxWidth 0.85 + 2:3 比例 */
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .aspectRatio(2f / 3f),
                    contentAlignment = Alignment.Center,
                ) {
                    // This branch runs only when not shuffling. RitualStage is shown only outside
                    // idle mode, so card is non-null here, and phase comes straight from
                    // DrawScreen.
                    FlipCard(
                        deck = deck,
                        card = card,
                        phase = phase,
                        onTap = onTapCard,
                        modifier = Modifier.fillMaxSize(),
                    )
                    /* 翻卡闪光 — 减少动效时关闭 */
                    if (!reduceMotion) {
                        // The effect is keyed on revealTrigger. Each draw sets a fresh Any(),
                        // which gives a new key. Returning to idle or redrawing resets it to null.
                        FlipRevealEffect(
                            palette = DeckPalette.palette(deck.id),
                            triggerKey = revealTrigger,
                        )
                    }
                }
            }
        }

        /* 底部操作条 + 翻面提示 — 仅有卡且非洗牌 */
        if (card != null && !isShuffling) {
            // Read from the collected state, so the heart updates as soon as toggleFavorite
            // changes favoriteCardIds.
            val isFav = card.id in favoriteIds
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
            ) {
                // The callbacks capture this card. onRedraw clears the card and starts a new draw
                // through DrawScreen.
                CardActionStrip(
                    favorited = isFav,
                    onFavorite = { onFavorite(card) },
                    onShare = { onShare(card) },
                    onRedraw = onRedraw,
                )
                /* 翻面提示 — 跟随当前 phase 切文案 */
                Text(
                    text = when (phase) {
                        // FRONT invites flipping to the back. BACK, and any other phase, uses the
                        // flip-back text.
                        FlipPhase.FRONT -> "· 戳卡片看说明 ·"
                        else -> "· 戳卡片翻回正面 ·"
                    },
                    style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.sp),
                    color = tokens.tertiary,
                )
            }
        }
    }
}

/** 40dp 圆形返回按钮 */
@Composable
private fun BackCircleButton(onClick: () -> Unit) {
    // Colour tokens from the ink theme local, for the button background and icon tint.
    val tokens = LocalInk.current
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(tokens.cardPaper.copy(alpha = 0.9f))
            .clickable(onClick = onClick),
    ) {
        // The content description gives screen readers a label for the icon-only button.
        Icon(
            Icons.Filled.ChevronLeft,
            contentDescription = "回到首页",
            modifier = Modifier.size(24.dp),
            tint = tokens.secondary,
        )
    }
}

/** 更多按钮 + DropdownMenu — 折叠「我的收藏」/「设置」。
 *  hasDot 时在按钮右上角显示红点。 */
@Composable
private fun MoreMenuButton(
    hasDot: Boolean,
    onOpenFavorites: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Colour tokens from the ink theme local, for the button background and the menu icon tints.
    val tokens = LocalInk.current
    // Open state belongs to this button instance. The idle and ritual screens each create their
    // own menu.
    var open by remember { mutableStateOf(false) }

    // The outer Box is the anchor that DropdownMenu positions itself against.
    Box {
        // Clicking only opens the menu. The dot stays visible until hasDot changes upstream.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(tokens.cardPaper.copy(alpha = 0.9f))
                .clickable { open = true },
        ) {
            // The content description gives screen readers a label for the icon-only button.
            Icon(
                imageVector = Icons.Filled.MoreHoriz,
                contentDescription = "更多",
                modifier = Modifier.size(22.dp),
                tint = tokens.secondary,
            )
            // The dot is aligned to the top-end corner of the 40dp circle.
            if (hasDot) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(SoulPink)
                        .align(Alignment.TopEnd),
                )
            }
        }
        // Dismissing by tapping outside or pressing back only closes the menu.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
        ) {
            // The menu closes before the callback runs, so it is not left expanded behind the
            // sheet that opens.
            DropdownMenuItem(
                text = { Text("我的收藏") },
                onClick = { open = false; onOpenFavorites() },
                leadingIcon = {
                    Icon(Icons.Filled.Favorite, contentDescription = null, tint = tokens.secondary)
                },
            )
            // Same close-then-open order as the favorites item.
            DropdownMenuItem(
                text = { Text("设置") },
                onClick = { open = false; onOpenSettings() },
                leadingIcon = {
                    Icon(Icons.Filled.Settings, contentDescription = null, tint = tokens.secondary)
                },
            )
        }
    }
}

/** 回到空闲状态：卡背朝上、清空已抽卡与闪光触发器 */
private fun returnToIdle(
    setPhase: (FlipPhase) -> Unit,
    setDrawnId: (String?) -> Unit,
    setReveal: (Any?) -> Unit,
) {
    // Phase, card id and reveal key are reset together, so the next card starts face-down and does
    // not replay the reveal effect.
    setPhase(FlipPhase.DECK_BACK)
    setDrawnId(null)
    setReveal(null)
}

/* ───────────────────────────────────────────────────────
   抽卡仪式动画：随机选一种 ShuffleStyle，按逐渐变长的间隔在洗牌墙（最多 9 格）上移动高亮，
   最后停在当前牌组所在格，再关闭洗牌并抽卡。
   减少动效或墙上只有 1 格时直接抽卡。 */
private fun startShuffleAndDraw(
    view: View,
    scope: CoroutineScope,
    store: AppStore,
    activeDeck: CardDeck,
    selectedDeck: CardDeck?,
    unlocked: List<CardDeck>,
    reduceMotion: Boolean,
    setShuffling: (Boolean) -> Unit,
    setSpotlight: (Int) -> Unit,
    onCardDrawn: (JalvaVik) -> Unit,
    registerJob: (Job) -> Unit,
) {
    // A light haptic plays on every start, with or without the animation.
    hapticLight(view)
    // The wall holds up to nine cells and never fewer than one. For example, 0 unlocked decks
    // gives 1 and 12 gives 9.
    val wallSize = unlocked.take(9).size.coerceAtLeast(1)
    // The animation is skipped when reduced motion is on or there is only one cell to highlight.
    if (!reduceMotion && wallSize != 1) {
        setShuffling(true)
        // The job is registered before it runs. Cancelling it during any delay ends the coroutine
        // before store.draw, so back or dispose during a shuffle draws no card.
        registerJob(scope.launch {
            // A new style is picked at random on every draw.
            val style = ShuffleStyle.values().random()
            // The target is the active deck's position among the first nine unlocked decks. It is
            // 0 when the deck is absent, for example a locked fallback deck or one past the ninth.
            val targetIdx = unlocked.take(9)
                .indexOfFirst { it.id == activeDeck.id }
                .takeIf { it >= 0 } ?: 0
            // Each list has ten steps that grow longer to slow the spin. The totals are 1850 ms
            // for SLOT_MACHINE, 1480 ms for RANDOM_HOP and 1410 ms for the others, plus the final
            // 140 ms.
            val delays = when (style) {
                ShuffleStyle.SLOT_MACHINE -> listOf(60L, 75L, 85L, 95L, 115L, 145L, 195L, 260L, 360L, 460L)
                ShuffleStyle.RANDOM_HOP -> listOf(95L, 100L, 100L, 110L, 120L, 135L, 150L, 175L, 215L, 280L)
                else -> listOf(70L, 80L, 90L, 100L, 115L, 135L, 155L, 180L, 215L, 270L)
            }
            // The sequence is asked for delays.size hops, so delays[i] always has an entry for
            // each step.
            for ((i, idx) in buildSpotlightSequence(style, wallSize, delays.size).withIndex()) {
                setSpotlight(idx)
                hapticTick(view)
                delay(delays[i])
            }
            // The final landing on the target cell happens after the sequence ends, whatever cell
            // the last hop reached.
            setSpotlight(targetIdx)
            // A short pause so the landing cell stays visible before the wall is replaced by the
            // card.
            delay(140L)
            // The shuffle is switched off before drawing. onCardDrawn then sets the card id, the
            // FRONT phase and a new reveal key.
            setShuffling(false)
            // Runs on the scope from rememberCoroutineScope. A null selectedDeck means the store
            // chooses across decks.
            val card = store.draw(selectedDeck)
            hapticConfirm(view)
            // onCardDrawn is only reached if the coroutine was not cancelled during a delay.
            onCardDrawn(card)
        })
        return
    }
    // Even without animation, the draw runs in a registered coroutine, so the same cancel paths
    // apply.
    registerJob(scope.launch {
        val card = store.draw(selectedDeck)
        hapticConfirm(view)
        onCardDrawn(card)
    })
}

/** 生成 hops 步高亮位置序列（墙按每行 3 格排列） */
private fun buildSpotlightSequence(style: ShuffleStyle, wallSize: Int, hops: Int): List<Int> {
    // With one cell or fewer, every hop highlights cell 0.
    if (wallSize <= 1) return List(hops) { 0 }
    return when (style) {
        // Steps forward starting at cell 1 and wraps around. For example, wallSize 4 gives
        // 1,2,3,0,1,2,3,0,1,2.
        ShuffleStyle.SWEEP, ShuffleStyle.SLOT_MACHINE -> List(hops) { (it + 1) % wallSize }
        // Rows are groups of three indices. For example, wallSize 7 gives rows
        // {0,1,2},{3,4,5},{6}, which becomes the order 0,1,2,5,4,3,6.
        ShuffleStyle.SNAKE -> {
            // 逐行扫，奇数行反向
            val order = (0 until wallSize)
                .groupBy { it / 3 }
                .entries
                .sortedBy { it.key }
                .flatMapIndexed { row, entry ->
                    if (row % 2 == 0) entry.value.sorted() else entry.value.sortedDescending()
                }
            // The order is repeated cyclically when hops exceeds the number of cells.
            List(hops) { order[it % order.size] }
        }
        // Each hop picks a uniformly random cell.
        ShuffleStyle.RANDOM_HOP -> {
            // Collects the chosen cell for each of the hops.
            val seq = ArrayList<Int>()
            // Starts at -1, so the first pick is never re-rolled.
            var last = -1
            // Picks one cell per hop.
            repeat(hops) {
                // First pick for this hop.
                val next = (0 until wallSize).random()
                // 与上一格相同时重抽一次
                last = if (next == last && wallSize > 1) (0 until wallSize).random() else next
                // The re-roll is taken as it comes without a second check, so two identical cells
                // in a row are still possible.
                seq.add(last)
            }
            // The list has exactly hops entries.
            seq
        }
        // Cells are ordered from farthest to nearest to the wall's centre.
        ShuffleStyle.SPIRAL -> {
            // 由外向内：按到中心距离从远到近
            val cR = (wallSize - 1) / 3 / 2.0
            // Uses squared distance, and the stable sort keeps index order among ties.
            val order = (0 until wallSize).sortedByDescending { idx ->
                val dr = idx / 3 - cR
                // The centre column is fixed at 1.0. For wallSize 9 the order is corners 0,2,6,8,
                // then edges 1,3,5,7, then 4.
                val dc = idx % 3 - 1.0
                dr * dr + dc * dc
            }
            // Cycles through the order. For example, ten hops on nine cells end with 4 followed by
            // 0.
            List(hops) { order[it % order.size] }
        }
    }
}

/* 在 shareScope 的后台线程渲染分享图，再回主线程发起分享。 */
private fun shareCardAsImage(
    ctx: Context,
    deck: CardDeck,
    card: JalvaVik,
    store: AppStore,
) {
    // Runs on the store's scope, not the composable's scope, so leaving the screen does not cancel
    // rendering or sharing.
    store.shareScope.launch(Dispatchers.Default) {
        // Whether to include the QR code is read from the current state at share time.
        val includeQR = store.state.value.shareIncludesQR
        // Poster rendering runs on the Default dispatcher, and the resulting file is handed to the
        // share intent.
        val file = SharePoster.render(ctx, deck, card, includeQR)
        /* 回到主线程起 chooser */
        withContext(Dispatchers.Main) {
            // Starting the activity is switched back to the main dispatcher.
            launchShareIntent(ctx, file, card)
        }
    }
}

/** 发起系统分享；用户选定目标后由 ShareCreditReceiver 接收回调。 */
internal fun launchShareIntent(ctx: Context, file: File, card: JalvaVik) {
    // The authority is the package name plus ".fileprovider". It has to match a FileProvider the
    // app declares, and the file has to be under that provider's configured paths, or
    // getUriForFile throws.
    val uri = FileProvider.getUriForFile(
        ctx,
        "${ctx.packageName}.fileprovider",
        file,
    )
    // A single-image send.
    val send = Intent(Intent.ACTION_SEND).apply {
        // Declared as PNG so receiving apps know the stream's format.
        type = "image/png"
        // The content URI, not a file path, is sent as the stream.
        putExtra(Intent.EXTRA_STREAM, uri)
        // The text extra is the card's punchline followed by a fixed signature line.
        putExtra(Intent.EXTRA_TEXT, "${card.punchline}\n\n—— 心卡 JalvaVik")
        // Grants receiving apps temporary read access to the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // Explicit broadcast to ShareCreditReceiver, the class named as the share callback target.
    val creditIntent = Intent(ctx, ShareCreditReceiver::class.java)
    // The request code comes from the current time truncated to an Int, so separate shares usually
    // get separate PendingIntents. FLAG_MUTABLE lets the system fill in the chosen component when
    // the user picks a target.
    val creditPending = PendingIntent.getBroadcast(
        ctx,
        System.currentTimeMillis().toInt(),
        creditIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )
    // The IntentSender passed as the third argument is the chooser callback. The system sends it
    // after the user picks a target.
    val chooser = Intent.createChooser(send, "分享这张卡", creditPending.intentSender)
    // NEW_TASK is needed because startActivity may be called on a Context that is not an Activity.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Starts the chooser with the context passed in.
    ctx.startActivity(chooser)
}

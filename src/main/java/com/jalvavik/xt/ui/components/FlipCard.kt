/*
 * Draws a tappable card that spins about its vertical axis through three faces as the caller
 * changes the phase: the deck back, a front with title and punchline, and a back with the
 * explanation. FlipCard turns the phase into a target angle and animates it. It picks the face to
 * draw from the current animated angle, so the swap happens while the card is edge-on. A
 * LaunchedEffect watches the same angle and plays feedback whenever the visible face changes. Both
 * card faces share FrontBackLayeredBg for their layered background, and the back face sizes its
 * text with isLongExplanation; the caller owns the phase, and a tap only calls onTap.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvavik.xt.R
import com.jalvavik.xt.data.BackgroundCatalog
import com.jalvavik.xt.data.CardDeck
import com.jalvavik.xt.data.LocalReduceMotion
import com.jalvavik.xt.data.JalvaVik
import com.jalvavik.xt.data.formatPoeticLines
import com.jalvavik.xt.ui.theme.DeckPalette
import com.jalvavik.xt.ui.theme.LightInkForCards
import com.jalvavik.xt.ui.theme.LocalInk
import kotlinx.coroutines.flow.drop

/** 牌的朝向：牌堆背面 / 正面 / 背面（解释）。 */
enum class FlipPhase { DECK_BACK, FRONT, BACK }

/**
 * 翻转牌：牌堆背面（0°）→ 正面（180°）→ 背面（360°），两次点击沿同一轴连续转 360°。
 * 正面显示标题和金句，背面显示解释；两面都在 LocalInk = LightInkForCards 下绘制。
 *
 * 翻过 90° 之后，牌面上再叠一层纸纹理。
 */
@Composable
fun FlipCard(
    deck: CardDeck,
    card: JalvaVik?,
    phase: FlipPhase,
    onTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Angles are cumulative, so DECK_BACK→FRONT→BACK turns 0→180→360 and both flips spin the same
    // way; going from BACK straight to DECK_BACK animates 360→0, a reverse spin that passes
    // through the front again.
    val targetAngle = when (phase) {
        FlipPhase.DECK_BACK -> 0f
        FlipPhase.FRONT -> 180f
        FlipPhase.BACK -> 360f
    }
    // With reduce motion the tween lasts zero time, so rotation jumps to the target; a jump from 0
    // to 360 moves the face index straight from 0 to 2, so only the back thud fires and the front
    // one is skipped.
    val reduceMotion = LocalReduceMotion.current
    // This one animated value drives the feedback flow, the graphicsLayer turn and the face choice
    // below, so all three stay in step.
    val rotation by animateFloatAsState(
        targetValue = targetAngle,
        animationSpec = tween(durationMillis = if (reduceMotion) 0 else 620),
        label = "flip"
    )

    // 旋转角度变化时给出翻面反馈（跳过初始值）
    val view = LocalView.current
    // Keyed on Unit, so the effect starts once; snapshotFlow reads the delegated state and emits
    // only when the face shown changes, so each turn gives one thud. drop(1) skips the face present
    // at start, so no feedback fires on first display.
    LaunchedEffect(Unit) {
        // Face index is 0 below 90°, 1 from 90° up to 270°, and 2 from 270°; for example, 200°
        // gives 1, and snapshotFlow only emits when the index changes, so mid-animation frames add
        // no extra thuds.
        snapshotFlow { if (rotation >= 270f) 2 else if (rotation >= 90f) 1 else 0 }
            .drop(1)
            .collect { face ->
                if (face == 2) seThudBack(view)
                else if (face == 1) seThudFront(view)
            }
    }

    // The deck's palette colours the outer gradient here and the glows, pill and dot on the faces.
    val palette = DeckPalette.palette(deck.id)
    // graphicsLayer comes before shadow, clip and background, so the shadow, rounded corners and
    // gradient all turn with the card instead of staying flat.
    Box(
        modifier = modifier
            .padding(horizontal = 24.dp, vertical = 8.dp)
            .clickable(onClick = onTap)
            .graphicsLayer {
                rotationY = rotation
                // cameraDistance is scaled by the layer's density, so the perspective near 90°
                // looks alike on screens of different pixel density.
                cameraDistance = 20f * density
            }
            .shadow(
                elevation = 14.dp,
                shape = RoundedCornerShape(28.dp)
            )
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        palette.primary.copy(alpha = 0.92f),
                        palette.secondary.copy(alpha = 0.88f)
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The face is chosen from the animated angle, not from phase, so it swaps at 90° and 270°
        // when the card shows only its edge; only the two card faces get LightInkForCards, and
        // DeckBack uses fixed white instead.
        when {
            rotation < 90f -> DeckBack(deck, palette)
            rotation < 270f -> CompositionLocalProvider(LocalInk provides LightInkForCards) {
                CardFrontFace(deck, palette, card)
            }
            else -> CompositionLocalProvider(LocalInk provides LightInkForCards) {
                CardBackFace(deck, palette, card)
            }
        }

        // 翻过 90° 后叠加纸张颗粒（正面和背面都可见）
        if (rotation >= 90f) {
            // It is drawn after the face so it lies on top of it, and it is never drawn over the
            // deck back.
            PaperGrainOverlay()
        }
    }
}

/**
 * The deck back shows the palette symbol, the deck name and a tap prompt, all in white on the
 * outer gradient.
 */
@Composable
private fun DeckBack(deck: CardDeck, palette: DeckPalette) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = palette.centerSymbol,
                contentDescription = null,
                modifier = Modifier.size(46.dp),
                tint = Color.White
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = deck.name,
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "点这里抽一张",
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * When card is null, only the paper colour is drawn, with no text or background layers.
 */
@Composable
private fun CardFrontFace(deck: CardDeck, palette: DeckPalette, card: JalvaVik?) {
    val tokens = LocalInk.current
    // This face is shown while the outer angle is between 90° and 270°; its own 180° turn adds to
    // the outer one so the content reads the right way round.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.cardPaper)
            // 抵消外层翻转 180° 带来的镜像
            .graphicsLayer { rotationY = 180f },
        contentAlignment = Alignment.Center
    ) {
        if (card != null) {
            // Keyed on card.id so the cover is looked up again only when the card changes, not on
            // every frame of the flip.
            val cover = remember(card.id) { BackgroundCatalog.coverFor(card) }
            FrontBackLayeredBg(palette, cover, isFront = true)

            // The two weighted spacers split the leftover height 1 : 1.2; with 220dp free, 100dp
            // goes above the punchline and 120dp below, so it sits a little above the middle.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(start = 28.dp, top = 30.dp, end = 28.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 顶部 deck 胶囊
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // The deck pill hugs its content and is centred by the full-width Row around
                    // it.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(22.dp))
                            .background(palette.deepAccent)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = palette.centerSymbol,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = Color.White
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            text = deck.name,
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))

                // 居中标题，两侧各一条细线
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The two short lines either side of the title are fixed at 22dp, so a long
                    // title takes the width from the centre.
                    Box(
                        Modifier
                            .width(22.dp)
                            .height(1.dp)
                            .background(tokens.tertiary.copy(alpha = 0.35f))
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = card.title,
                        color = tokens.secondary,
                        style = MaterialTheme.typography.titleLarge.copy(fontSize = 16.sp)
                    )
                    Spacer(Modifier.width(10.dp))
                    Box(
                        Modifier
                            .width(22.dp)
                            .height(1.dp)
                            .background(tokens.tertiary.copy(alpha = 0.35f))
                    )
                }

                // 金句上下按权重留白，左侧内缩 32dp
                Spacer(modifier = Modifier.weight(1f))

                // The punchline goes through formatPoeticLines before display, just like the
                // explanation on the back face.
                Text(
                    text = formatPoeticLines(card.punchline),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 32.dp),
                    color = tokens.primary,
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 32.sp
                    )
                )

                Spacer(modifier = Modifier.weight(1.2f))

                // 底部提示
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This hint has no click handler of its own; tapping anywhere on the card goes
                    // to the outer clickable and onTap.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(tokens.cardVeil.copy(alpha = 0.55f))
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "想看解释 →",
                            color = tokens.primary,
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Like the front, it draws only paper when card is null.
 */
@Composable
private fun CardBackFace(deck: CardDeck, palette: DeckPalette, card: JalvaVik?) {
    val tokens = LocalInk.current
    // No counter-rotation is needed here because this face is shown from 270° on, where the outer
    // turn is near a full 360° and does not mirror the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.cardPaper),
        contentAlignment = Alignment.Center
    ) {
        if (card != null) {
            // Same lookup as on the front, so both faces of a card show the same cover.
            val cover = remember(card.id) { BackgroundCatalog.coverFor(card) }
            FrontBackLayeredBg(palette, cover, isFront = false)

            Column(
                Modifier
                    .fillMaxSize()
                    .padding(start = 24.dp, top = 30.dp, end = 24.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 细字标题条
                Text(
                    text = "· 这一张说的是 ·",
                    modifier = Modifier.fillMaxWidth(),
                    color = tokens.tertiary,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 3.sp
                    ),
                    textAlign = TextAlign.Center
                )

                // Weights 0.6 above and 1 below set the explanation high; with 160dp free, 60dp
                // goes above and 100dp below.
                Spacer(modifier = Modifier.weight(0.6f))

                // Long text drops the size from 18sp/28sp to 16sp/25sp so more of the explanation
                // fits on the card.
                val longText = isLongExplanation(card.explanation)
                Text(
                    text = formatPoeticLines(card.explanation),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 28.dp),
                    color = tokens.primary,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = if (longText) 16.sp else 18.sp,
                        lineHeight = if (longText) 25.sp else 28.sp
                    )
                )

                Spacer(modifier = Modifier.weight(1f))

                // 背面底部 deck 标识
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 6dp box clipped with a 3dp corner radius is a full circle, tinted with the
                    // deck's primary colour.
                    Box(
                        Modifier
                            .size(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(palette.primary)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = deck.name,
                        color = tokens.secondary,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 2.sp
                        )
                    )
                }
            }
        }
    }
}

/**
 * 正/背面共用的底层背景：低透明度的封面图 + 两团径向色光 + 顶部略深的 veil 渐变。
 * 两面的色光位置不同。
 */
@Composable
private fun FrontBackLayeredBg(palette: DeckPalette, coverName: String, isFront: Boolean) {
    // The layers are drawn in order: cover image, then colour glows, then veil; each one lies over
    // the last, and the caller's text column comes on top of all three.
    val tokens = LocalInk.current
    val context = LocalContext.current
    // getIdentifier resolves the drawable by name at runtime and returns 0 when none matches; it
    // is remembered per coverName so the lookup doesn't rerun on each frame of the flip.
    val resId = remember(coverName) {
        context.resources.getIdentifier(coverName, "drawable", context.packageName)
    }
    // 找到封面 drawable 时以低透明度铺满
    if (resId != 0) {
        // At 0.42 alpha and cropped to fill, the cover tints the paper without hiding the glows or
        // the text.
        Image(
            painter = painterResource(resId),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .alpha(0.42f),
            contentScale = ContentScale.Crop
        )
    }
    // Each circle's radius matches its gradient radius, so the glow fades to transparent just at
    // the circle's edge; on a 300×500px face, minDimension is 300, so the primary glow has radius
    // 330 and sits at (72, 90) on the front.
    Canvas(modifier = Modifier.fillMaxSize()) {
        // 两团径向渐变色光，位置随正/背面变化
        drawCircle(
            brush = Brush.radialGradient(
                listOf(palette.primary.copy(alpha = 0.45f), Color.Transparent),
                center = if (isFront) Offset(size.width * 0.24f, size.height * 0.18f)
                else Offset(size.width * 0.78f, size.height * 0.22f),
                radius = size.minDimension * 1.1f
            ),
            radius = size.minDimension * 1.1f,
            center = if (isFront) Offset(size.width * 0.24f, size.height * 0.18f)
            else Offset(size.width * 0.78f, size.height * 0.22f)
        )
        // The secondary glow is smaller (0.9 × minDimension) and lies bottom-right on the front
        // and bottom-left on the back, so the back mirrors the front's layout.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(palette.secondary.copy(alpha = 0.32f), Color.Transparent),
                center = if (isFront) Offset(size.width * 0.82f, size.height * 0.88f)
                else Offset(size.width * 0.22f, size.height * 0.82f),
                radius = size.minDimension * 0.9f
            ),
            radius = size.minDimension * 0.9f,
            center = if (isFront) Offset(size.width * 0.82f, size.height * 0.88f)
            else Offset(size.width * 0.22f, size.height * 0.82f)
        )
    }
    // 顶部的 veil 略深，向下渐隐
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        tokens.cardVeil.copy(alpha = if (isFront) 0.32f else 0.22f),
                        tokens.cardVeil.copy(alpha = 0.1f),
                        tokens.cardVeil.copy(alpha = 0.0f)
                    )
                )
            )
    )
}

/**
 * 解释文是否按长文处理（使用更小的字号和行高）：
 *   1) 整体字数 > 60；或
 *   2) 按停顿分出的段数达到 7。停顿包括逗号/分号/顿号/冒号、
 *      不在末尾的句号/感叹号/问号，以及后面还有文字的双破折号。
 */
private fun isLongExplanation(raw: String): Boolean {
    // length counts UTF-16 chars, so each CJK character counts once; 61 or more chars return true
    // without scanning for pauses.
    if (raw.length > 60) return true
    val punctMarks = setOf('，', '；', '、', '：')
    val sentEnds = setOf('。', '！', '？')
    // Starts at 1 because text with no pauses is still one segment, so segments equal pauses plus
    // one.
    var breakable = 1
    var i = 0
    while (i < raw.length) {
        val ch = raw[i]
        // A dash pair is consumed as a unit; a single dash never counts, and a pair at the very
        // end adds nothing.
        if (ch == '—' && i + 1 < raw.length && raw[i + 1] == '—') {
            // 双破折号整体跳过，后面还有文字时算一次停顿
            i += 2
            if (i < raw.length) breakable++
            continue
        }
        // A sentence end in the last position is not counted, so a closing full stop doesn't make
        // an empty segment; "a，b，c。d；e、f：g。" has six counted pauses, giving 7.
        if (ch in punctMarks || (ch in sentEnds && i != raw.lastIndex)) breakable++
        i++
    }
    // Short text with seven or more segments is still treated as long, since many line breaks take
    // height even at low character counts.
    return breakable >= 7
}

/** 纸张颗粒：把 paper_grain 以低透明度铺满所在的 Box。 */
@Composable
fun PaperGrainOverlay(alpha: Float = 0.12f) {
    // It fills its parent Box and crops to cover it; the FlipCard call keeps the default 0.12
    // alpha.
    Image(
        painter = painterResource(R.drawable.paper_grain),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        alpha = alpha
    )
}

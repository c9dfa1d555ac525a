/*
 * Draws a one-shot reveal overlay each time triggerKey changes to a non-null value: a two-colour
 * halo flashes in and fades, a diagonal white band sweeps across, and seven plus-shaped sparkles
 * pop in one after another. A single LaunchedEffect keyed on triggerKey drives every animation at
 * once. Three stacked Canvas layers read the animated values while drawing, so each frame redraws
 * as those values change. A new key cancels the previous run and snaps the values back to their
 * start.
 */
package com.jalvavik.xt.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import com.jalvavik.xt.ui.theme.DeckPalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each triple holds x and y as fractions of the box, then a base half-length in pixels; list order
 * also sets each sparkle's start delay.
 */
private val particlePositions = listOf(
    Triple(0.22f, 0.18f, 18f),
    Triple(0.78f, 0.24f, 14f),
    Triple(0.66f, 0.82f, 16f),
    Triple(0.18f, 0.78f, 12f),
    Triple(0.88f, 0.58f, 13f),
    Triple(0.38f, 0.10f, 10f),
    Triple(0.50f, 0.92f, 11f)
)

/** 一颗闪光：位置（盒子宽高的比例）、基础半长（像素）和 0→1→0 的生命值。 */
class SparkleAnimState(val x: Float, val y: Float, val baseSize: Float) {
    // Not remembered on its own; each trigger builds fresh instances that replace the old ones in
    // the list.
    val life = Animatable(0f)
}

@Composable
fun FlipRevealEffect(
    palette: DeckPalette,
    triggerKey: Any?,
    modifier: Modifier = Modifier
) {
    // Goes 0 to 1 in 160 ms, then back to 0 in 440 ms, so the flash lasts 600 ms.
    val halo = remember { Animatable(0f) }
    // Starting at -0.4 puts the band left of the box: with width w, its left edge is at -0.55w and
    // its right edge at -0.25w.
    val sweep = remember { Animatable(-0.4f) }
    val sparkles = remember { mutableStateListOf<SparkleAnimState>() }

    LaunchedEffect(triggerKey) {
        // With a null key nothing runs, so the halo stays at 0 and the sparkle list stays empty.
        if (triggerKey == null) return@LaunchedEffect
        launch {
            halo.snapTo(0f)
            halo.animateTo(1f, tween(160, easing = LinearEasing))
            halo.animateTo(0f, tween(440))
        }
        launch {
            sweep.snapTo(-0.4f)
            sweep.animateTo(1.4f, tween(620, easing = LinearEasing))
        }
        launch {
            // Clearing first keeps repeated triggers from piling up old sparkles.
            sparkles.clear()
            sparkles.addAll(particlePositions.map { (x, y, size) -> SparkleAnimState(x, y, size) })
            // Stagger each sparkle by 60 ms per index
            sparkles.forEachIndexed { index, burst ->
                launch {
                    // The seventh sparkle, index 6, starts at 360 ms and ends at 360 + 220 + 360 =
                    // 940 ms.
                    delay(index * 60L)
                    burst.life.animateTo(1f, tween(220, easing = LinearEasing))
                    burst.life.animateTo(0f, tween(360))
                }
            }
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // While the halo is 0, for example before the first trigger or after the fade, this layer
        // is not drawn.
        if (halo.value > 0f) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Both glows use 0.75 of the shorter side. The second glow is 0.85 of that and
                // sits right of and below the first. At the peak their alphas reach 0.6 and 0.42.
                val radius = size.minDimension * 0.75f
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(
                            palette.primary.copy(alpha = 0.6f * halo.value),
                            palette.primary.copy(alpha = 0f)
                        ),
                        center = Offset(size.width * 0.42f, size.height * 0.45f),
                        radius = radius
                    ),
                    radius = radius,
                    center = Offset(size.width * 0.42f, size.height * 0.45f)
                )
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(
                            palette.secondary.copy(alpha = 0.42f * halo.value),
                            palette.secondary.copy(alpha = 0f)
                        ),
                        center = Offset(size.width * 0.62f, size.height * 0.55f),
                        radius = radius * 0.85f
                    ),
                    radius = radius * 0.85f,
                    center = Offset(size.width * 0.62f, size.height * 0.55f)
                )
            }
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            val progress = sweep.value
            if (progress in -0.4f..1.4f) {
                withTransform({
                    // The 20° turn about the centre tilts the band, and the rect's doubled height
                    // starting at -0.5h fills the corners the turn exposes.
                    rotate(20f, pivot = center)
                }) {
                    // The band's centre sits at width × progress. For example, width 200 and
                    // progress 0.5 give x = 70, so the band spans 70 to 130.
                    val x = size.width * progress - size.width * 0.15f
                    drawRect(
                        brush = Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.35f),
                                Color.Transparent
                            )
                        ),
                        topLeft = Offset(x, -size.height * 0.5f),
                        size = Size(size.width * 0.3f, size.height * 2f)
                    )
                }
            }
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            sparkles.forEach { burst ->
                val alpha = burst.life.value
                if (alpha > 0f) {
                    val cx = size.width * burst.x
                    val cy = size.height * burst.y
                    // The arm length grows from 0.6 to 1.0 of the base as alpha rises; base 18 at
                    // alpha 0.5 gives 14.4.
                    val s = burst.baseSize * (0.6f + 0.4f * alpha)
                    // This horizontal bar and the vertical one below share a centre at (cx, cy)
                    // and form a plus 2s long and 0.36s thick.
                    drawRect(
                        color = Color.White.copy(alpha = alpha * 0.85f),
                        topLeft = Offset(cx - s, cy - s * 0.18f),
                        size = Size(s * 2f, s * 0.36f)
                    )
                    drawRect(
                        color = Color.White.copy(alpha = alpha * 0.85f),
                        topLeft = Offset(cx - s * 0.18f, cy - s),
                        size = Size(s * 0.36f, s * 2f)
                    )
                }
            }
        }
    }
}

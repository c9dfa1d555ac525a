/*
 * Defines app-wide Compose colors as opaque 0xAARRGGBB literals: five pastel accent colors, then
 * text, surface, card and warm-accent colors in Light and Dark pairs.
 */
package com.jalvavik.xt.ui.theme

import androidx.compose.ui.graphics.Color

// 基础色板：奶油底 + 柔粉主色，深浅双套
val SoulPink = Color(0xFFF5A7C0)
val MintPop = Color(0xFFA8DCC4)
val SkyGlass = Color(0xFFB6D4EE)
val PeachFizz = Color(0xFFF7C8AA)
val LimeSpark = Color(0xFFD5E29C)

// --- semantic text（非纯黑）---
val InkPrimaryLight = Color(0xFF282222)
/**
 * Each Dark variant flips lightness against its Light twin, so light ink such as this one is meant
 * to sit on dark surfaces such as SurfaceBaseDark.
 */
val InkPrimaryDark = Color(0xFFF2EDE1)
val InkSecondaryLight = Color(0xFF676060)
val InkSecondaryDark = Color(0xFFE0DAC7)
val InkTertiaryLight = Color(0xFF99918D)
val InkTertiaryDark = Color(0xFFBAB19E)

// --- structure ---
val SurfaceBaseLight = Color(0xFFFBF7F1)
val SurfaceBaseDark = Color(0xFF181412)
val CardPaperLight = Color(0xFFFDF9F2)
val CardPaperDark = Color(0xFF403832)
val CardVeilLight = Color(0xFFFFFAF1)
val CardVeilDark = Color(0xFF302826)
val PeachInkLight = Color(0xFFB46352) // 暖调强调色
val PeachInkDark = Color(0xFFE5A491)

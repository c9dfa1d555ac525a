/*
 * Builds the app's Compose theme. It picks a set of seven ink and surface colors according to dark
 * mode and derives a Material 3 color scheme from that set. It then provides the set through
 * LocalInk, so composables below can read colors that Material's scheme has no slot for.
 * Typography takes every default Material style and gives it the LXGW font and the primary ink
 * color.
 */
package com.jalvavik.xt.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.jalvavik.xt.R

/**
 * Light tokens are the default, so reads outside JalvaVikTheme get light ink rather than failing.
 */
val LocalInk = staticCompositionLocalOf {
    SoulInkTokens(
        InkPrimaryLight,
        InkSecondaryLight,
        InkTertiaryLight,
        SurfaceBaseLight,
        CardPaperLight,
        CardVeilLight,
        PeachInkLight
    )
}

/**
 * Holds the same light values as LocalInk's default. Unlike LocalInk, it stays light even when
 * JalvaVikTheme runs in dark mode.
 */
val LightInkForCards = SoulInkTokens(
    InkPrimaryLight,
    InkSecondaryLight,
    InkTertiaryLight,
    SurfaceBaseLight,
    CardPaperLight,
    CardVeilLight,
    PeachInkLight
)

/**
 * darkMode follows the system setting unless a caller passes a value, which lets previews or
 * settings force a mode.
 */
@Composable
fun JalvaVikTheme(
    darkMode: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The arguments are positional, so their order must match the SoulInkTokens constructor. Only
    // primary and surfaceBase are read in this file.
    val inkTokens = if (darkMode) {
        SoulInkTokens(
            InkPrimaryDark,
            InkSecondaryDark,
            InkTertiaryDark,
            SurfaceBaseDark,
            CardPaperDark,
            CardVeilDark,
            PeachInkDark
        )
    } else {
        SoulInkTokens(
            InkPrimaryLight,
            InkSecondaryLight,
            InkTertiaryLight,
            SurfaceBaseLight,
            CardPaperLight,
            CardVeilLight,
            PeachInkLight
        )
    }

    // Background and surface both take surfaceBase, and their "on" colors take the primary ink, so
    // Material components match LocalInk. Primary is SoulPink in both modes, and every other slot
    // keeps Material's default.
    val colorScheme = if (darkMode) {
        darkColorScheme(
            primary = SoulPink,
            background = inkTokens.surfaceBase,
            surface = inkTokens.surfaceBase,
            onBackground = inkTokens.primary,
            onSurface = inkTokens.primary
        )
    } else {
        lightColorScheme(
            primary = SoulPink,
            background = inkTokens.surfaceBase,
            surface = inkTokens.surfaceBase,
            onBackground = inkTokens.primary,
            onSurface = inkTokens.primary
        )
    }

    // LocalInk wraps MaterialTheme, so content sees both the ink tokens and the Material theme.
    // Because the local is static, a change to inkTokens recomposes the whole content tree.
    CompositionLocalProvider(LocalInk provides inkTokens) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = LxgwTypography(inkTokens.primary),
            content = content
        )
    }
}

/** Material 3 的整套字体样式，改用 LXGW 文楷，文字用给定的墨色。 */
fun LxgwTypography(color: Color): Typography {
    val family = FontFamily(Font(R.font.lxgw_wenkai))
    // The local extension keeps each style's size, weight and spacing and replaces only the font
    // family and color.
    fun TextStyle.ink() = copy(fontFamily = family, color = color)
    val base = Typography()
    // Each of the fifteen styles is listed by hand. Any style that is not passed here keeps
    // Material's default font and color.
    return Typography(
        displayLarge = base.displayLarge.ink(),
        displayMedium = base.displayMedium.ink(),
        displaySmall = base.displaySmall.ink(),
        headlineLarge = base.headlineLarge.ink(),
        headlineMedium = base.headlineMedium.ink(),
        headlineSmall = base.headlineSmall.ink(),
        titleLarge = base.titleLarge.ink(),
        titleMedium = base.titleMedium.ink(),
        titleSmall = base.titleSmall.ink(),
        bodyLarge = base.bodyLarge.ink(),
        bodyMedium = base.bodyMedium.ink(),
        bodySmall = base.bodySmall.ink(),
        labelLarge = base.labelLarge.ink(),
        labelMedium = base.labelMedium.ink(),
        labelSmall = base.labelSmall.ink(),
    )
}

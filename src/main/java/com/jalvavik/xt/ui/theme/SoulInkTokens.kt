package com.jalvavik.xt.ui.theme

import androidx.compose.ui.graphics.Color

/** Light/Dark 双套语义颜色 token。 */
data class SoulInkTokens(
    val primary: Color,
    val secondary: Color,
    val tertiary: Color,
    val surfaceBase: Color,
    val cardPaper: Color,
    val cardVeil: Color,
    val peachInk: Color,
)

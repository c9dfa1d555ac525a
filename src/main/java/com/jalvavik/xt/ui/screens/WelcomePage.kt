/*
 * Shows a first-launch onboarding flow that steps forward through a fixed list of pages, one at a
 * time. The current position is a saved integer index. Each page supplies its own text, icon and
 * colours, and these tint the background, the icon circle and the button. The button moves to the
 * next page until the last page is reached, and there it calls onComplete instead. There is no way
 * back to an earlier page.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalvavik.xt.ui.theme.LocalInk
import com.jalvavik.xt.ui.theme.MintPop
import com.jalvavik.xt.ui.theme.PeachFizz
import com.jalvavik.xt.ui.theme.SkyGlass
import com.jalvavik.xt.ui.theme.SoulPink

/**
 * Holds the content for one page. primary and secondary form the icon circle's gradient, primary
 * also tints the screen background, and deepAccent fills the button.
 */
private data class WelcomePage(
    val title:     String,
    val body:      String,
    val primary:   Color,
    val secondary: Color,
    val deepAccent: Color,
    val icon:      ImageVector,
)

/**
 * List order is display order. The list size drives both the page counter and the last-page test.
 * The list must not be empty, because index 0 is read on first composition.
 */
private val welcomePages = listOf(
    WelcomePage("心里有点乱？", "来抽一张心卡，一句话陪你缓一缓。", SkyGlass, PeachFizz, Color(0xFF4D8CDB), Icons.Filled.AutoAwesome),
    WelcomePage("戳一下，翻过来", "正面是一句话，背面藏着它想说的事。", SoulPink, PeachFizz, Color(0xFFD6528C), Icons.Filled.Favorite),
    WelcomePage("攒点数，开隐藏卡组", "收藏和分享都会 +1，攒够了就解锁新卡组。", MintPop, SoulPink, Color(0xFF2D9482), Icons.Filled.Lock),
)

/** 首次启动的欢迎页：逐页向前，最后一页的按钮调用 [onComplete]。 */
@Composable
fun WelcomeScreen(onComplete: () -> Unit) {
    /**
     * rememberSaveable keeps the current page across configuration changes such as rotation, so
     * the flow does not restart at the first page.
     */
    var index by rememberSaveable { mutableIntStateOf(0) }
    /**
     * The index only grows while the page is not the last, so it stays within 0..lastIndex.
     */
    val page = welcomePages[index]
    val isLast = index == welcomePages.lastIndex
    val tokens = LocalInk.current
    /**
     * The background fades from page.primary at 35% alpha down to the theme surface, so the tint
     * changes with each page.
     */
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(page.primary.copy(alpha = 0.35f), tokens.surfaceBase)))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(page.primary, page.secondary))),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative, so it has no content description.
            Icon(page.icon, contentDescription = null, modifier = Modifier.size(44.dp), tint = Color.White)
        }
        Spacer(Modifier.height(28.dp))
        Text(page.title, color = tokens.primary, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        Text(page.body, color = tokens.secondary, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(32.dp))
        // The counter is 1-based, so index 0 of three pages reads "1 / 3".
        Text("${index + 1} / ${welcomePages.size}", color = tokens.tertiary, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(16.dp))
        // On the last page the click calls onComplete and leaves the index unchanged. On any other
        // page it increments the index, which recomposes the screen with the next page's content.
        Button(
            onClick = { if (isLast) onComplete() else index++ },
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = page.deepAccent, contentColor = Color.White),
        ) { Text(if (isLast) "开始抽卡" else "下一步") }
    }
}

/*
 * Renders a row of three tappable icon-and-label actions beneath a card, and hands each tap to a
 * callback supplied by the caller. CardActionStrip reads the ink tokens from the composition local
 * and passes each item's icon, tint, label and spoken description to the private ActionItem.
 * ActionItem draws the icon in a fixed 32dp slot above its label. The caller owns all state:
 * favorited only chooses what is shown, and the strip never toggles it itself.
 */
package com.jalvavik.xt.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalvavik.xt.ui.theme.LocalInk
import com.jalvavik.xt.ui.theme.SoulInkTokens
import com.jalvavik.xt.ui.theme.SoulPink

/**
 * 卡下的操作条（图标 + 细字），收藏 / 分享 / 再抽 三个动作。
 *
 * 高亮色用 [SoulPink]；未激活图标用主题 tokens.secondary；标签用 tokens.tertiary。
 * 每个操作提供自己的 contentDescription，图标本身不朗读。
 */
@Composable
fun CardActionStrip(
    favorited: Boolean,
    onFavorite: () -> Unit,
    onShare: () -> Unit,
    onRedraw: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens: SoulInkTokens = LocalInk.current
    // The caller's modifier is applied first, ahead of fillMaxWidth and the 28dp side padding.
    // SpaceEvenly then gives the three items equal gaps within the remaining width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon, tint, label and description all switch on the same flag. The caller must
        // update favorited after onFavorite for the item to change.
        ActionItem(
            icon = if (favorited) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            iconTint = if (favorited) SoulPink else tokens.secondary,
            label = if (favorited) "已收藏" else "收藏",
            description = if (favorited) "取消收藏这张卡" else "收藏这张卡",
            primary = false,
            onClick = onFavorite,
        )
        ActionItem(
            icon = Icons.Filled.Share,
            iconTint = tokens.secondary,
            label = "分享",
            description = "把这张卡分享给朋友",
            primary = false,
            onClick = onShare,
        )
        // Only this item passes primary = true, so only it gets the pink halo. Its tint is pink in
        // every state.
        ActionItem(
            icon = Icons.Filled.AutoAwesome,
            iconTint = SoulPink,
            label = "再抽",
            description = "再抽一张",
            primary = true,
            onClick = onRedraw,
        )
    }
}

@Composable
private fun ActionItem(
    icon: ImageVector,
    iconTint: Color,
    label: String,
    description: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    val tokens: SoulInkTokens = LocalInk.current
    // Clip comes before clickable, so the press ripple stays inside the rounded 12dp shape.
    // Padding comes after clickable, so the padded area is also tappable.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .semantics {
                role = Role.Button
                // The description is set on the whole column, and the Icon passes null, so the
                // icon adds no spoken text of its own.
                contentDescription = description
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The fixed 32dp box keeps each icon slot the same size whether or not a halo is drawn.
        // This keeps the labels level across the row.
        Box(
            modifier = Modifier.size(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (primary) {
                // It is declared before the Icon, so it draws behind it as an 18% alpha pink
                // circle filling the slot.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(SoulPink.copy(alpha = 0.18f)),
                )
            }
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = iconTint,
            )
        }
        // Every label uses tokens.tertiary, including when the item is favorited.
        Text(
            text = label,
            color = tokens.tertiary,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
        )
    }
}

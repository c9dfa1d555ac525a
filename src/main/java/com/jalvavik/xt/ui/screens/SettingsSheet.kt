/*
 * Shows the settings bottom sheet. It reads the store's state flow for appearance, the QR switch
 * and draw history, and writes every change back through store calls. Opening it clears the
 * settings dot once. A manual update check runs through the store with a callback that holds the
 * sheet's checking flag and result holder. The result line appears only after a check was started
 * and the flag is off again, and tapping a history row passes its card to pick.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvavik.xt.data.AppStore
import com.jalvavik.xt.data.AppearancePreference
import com.jalvavik.xt.data.JalvaVik
import com.jalvavik.xt.data.UpdateResult
import com.jalvavik.xt.ui.theme.LocalInk

/**
 * 设置：外观、分享图二维码、抽卡记录（点一张看详情）、手动检查更新。打开时清掉设置光点。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    store: AppStore,
    onSelect: (JalvaVik) -> Unit = SettingsSheetCardIgnore,
    onDismiss: () -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val tokens = LocalInk.current
    val state by store.state.collectAsState()
    val isChecking = remember { mutableStateOf(false) }
    // The UpToDate default is never shown before the first check, because the message also needs
    // hasChecked.
    val result = remember { mutableStateOf<UpdateResult>(UpdateResult.UpToDate) }
    var hasChecked by remember { mutableStateOf(false) }
    // Rebuilt only when onSelect or onDismiss change, so history rows keep one instance across
    // recompositions.
    val pick = remember(onSelect, onDismiss) { SettingsSheetPickAndDismiss(onSelect, onDismiss) }

    // Keyed on Unit, so it runs once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { store.dismissSettingsDot() }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = tokens.surfaceBase,
    ) {
        // Padding sits outside the scroll, so the margins stay put while the content inside
        // scrolls when the history grows long.
        Column(
            modifier = Modifier
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text("设置", color = tokens.primary, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(14.dp))

            Text("外观", color = tokens.secondary, style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip equal to the stored appearance shows as selected; a tap stores the new
                // choice and the state flow recomposes the chips.
                listOf(
                    AppearancePreference.SYSTEM to "跟随系统",
                    AppearancePreference.LIGHT to "亮色",
                    AppearancePreference.DARK to "暗色",
                ).forEach { (pref, label) ->
                    FilterChip(
                        selected = state.appearance == pref,
                        onClick = { store.setAppearance(pref) },
                        label = { Text(label) },
                    )
                }
            }
            Spacer(Modifier.height(10.dp))

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "分享图带二维码",
                    color = tokens.secondary,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // checked comes from store state, so the switch shows whatever the store holds
                // after setShareIncludesQR.
                Switch(checked = state.shareIncludesQR, onCheckedChange = store::setShareIncludesQR)
            }
            Spacer(Modifier.height(10.dp))

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "检查更新",
                    color = tokens.secondary,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // Disabled while a check runs, so repeated taps cannot start overlapping checks
                // from this sheet.
                TextButton(
                    enabled = !isChecking.value,
                    onClick = {
                        isChecking.value = true
                        hasChecked = true
                        store.checkForUpdatesManually(SettingsSheetUpdateCheckCallback(isChecking, result))
                    },
                ) { Text(if (isChecking.value) "检查中…" else "立即检查") }
            }
            // Hides the message before the first check and while one is running, so an old result
            // never sits next to the 检查中… label.
            if (hasChecked && !isChecking.value) {
                Text(
                    when (val r = result.value) {
                        UpdateResult.UpToDate -> "已是最新"
                        is UpdateResult.CardsApplied -> "卡片已更新，重启 App 后生效"
                        is UpdateResult.ApkAvailable -> "发现新版本 ${r.manifest.apkVersionName}"
                        is UpdateResult.Failed -> "检查失败：${r.error}"
                    },
                    color = tokens.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(14.dp))

            Text("抽卡记录", color = tokens.secondary, style = MaterialTheme.typography.titleMedium)
            if (state.drawHistory.isEmpty()) {
                Text("还没有抽过卡", color = tokens.tertiary, style = MaterialTheme.typography.bodySmall)
            }
            state.drawHistory.forEach { item ->
                val card = store.library.card(item.cardId) ?: return@forEach
                Text(
                    "${card.title} · ${store.library.deck(card.deckId)?.name.orEmpty()}",
                    color = tokens.primary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { pick(card) }
                        .padding(vertical = 8.dp),
                )
            }
        }
    }
}

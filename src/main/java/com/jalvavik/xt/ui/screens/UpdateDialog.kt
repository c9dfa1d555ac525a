/*
 * Shows an alert dialog announcing a newer APK described by a RemoteManifest. The confirm button
 * hands manifest.apkUrl to the system with an ACTION_VIEW intent and then closes the dialog
 * through onDismiss, while the dismiss button and outside taps only call onDismiss. The body shows
 * the release notes when they have text, followed by a download hint with an optional size suffix.
 */
package com.jalvavik.xt.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalvavik.xt.data.RemoteManifest
import com.jalvavik.xt.ui.theme.LocalInk

/**
 * 应用内更新入口：弹窗显示 release notes + "去更新"按钮。
 * 按下会用系统浏览器打开 apkUrl 直接下载。
 */
@Composable
fun ApkUpdateDialog(
    manifest: RemoteManifest,
    onDismiss: () -> Unit,
) {
    // The composition's context is captured here because the click lambda below must start an
    // activity from it.
    val context = LocalContext.current
    val tokens = LocalInk.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(manifest.apkUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                onDismiss()
            }) { Text("去更新") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("下次再说", color = tokens.tertiary)
            }
        },
        title = {
            Text(
                "新版本 ${manifest.apkVersionName} 已发布",
                color = tokens.primary,
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            Column {
                // Blank notes skip both the text and its spacer, so the hint then sits at the top
                // with no gap above it.
                if (manifest.releaseNotes.isNotBlank()) {
                    Text(
                        manifest.releaseNotes,
                        color = tokens.secondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Bytes become MB by dividing by 1024 twice, so 5242880 bytes gives " · 约 5.0 MB".
                // A size of zero or less gives an empty suffix, leaving the hint without a size.
                // The format uses the default locale, so some locales show a comma as the decimal
                // mark.
                val mb = if (manifest.apkSizeBytes > 0)
                    " · 约 ${"%.1f".format(manifest.apkSizeBytes / 1024.0 / 1024.0)} MB" else ""
                Text(
                    "点'去更新'会跳出浏览器，下载完成后请在通知栏点开 APK 安装。$mb",
                    color = tokens.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/*
 * Records a share in the app's store when the system chooser reports which target the user picked.
 * The chosen package counts as social if it equals, or is a sub-package of, an entry in a fixed
 * set.
 */
package com.jalvavik.xt.data

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.jalvavik.xt.JalvaVikApplication

/**
 * 监听系统分享目标被选中的回调（`EXTRA_CHOSEN_COMPONENT`）。
 */
class ShareCreditReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // From API 33 the typed extra getter is used; older releases fall back to the deprecated
        // untyped one.
        val cn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        // With no chosen component, nothing is recorded.
        val pkg = cn?.packageName ?: return
        // The dot keeps matches to sub-packages: com.tencent.mm.x matches, but com.tencent.mmx
        // does not.
        val isSocial = SOCIAL_TARGETS.any { pkg == it || pkg.startsWith("$it.") }
        // If the application is not a JalvaVikApplication, the share is silently dropped.
        val store = (context.applicationContext as? JalvaVikApplication)?.store ?: return
        store.recordShare(isSocial)
    }

    companion object {
        private val SOCIAL_TARGETS = setOf(
            "com.tencent.mm",                  // 微信
            "com.sina.weibo",                  // 微博
            "com.xingin.xhs",                  // 小红书
            "com.tencent.mobileqq",            // QQ
            "com.ss.android.ugc.aweme",        // 抖音
            "com.smile.gifmaker",              // 快手
            "com.taou.maimai",                 // 脉脉
            "com.android.mms",                 // 短信
            "com.google.android.gm",           // 邮件 Gmail
            "com.google.android.apps.messaging" // Messages
        )
    }
}

/*
 * Reports reduced motion when the system animator duration scale is zero, and exposes the flag
 * through a static CompositionLocal defaulting to false.
 */
package com.jalvavik.xt.data

import android.content.Context
import android.provider.Settings

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// 用 CompositionLocal 传递
// true 表示“简化动效”
val LocalReduceMotion = staticCompositionLocalOf { false }

/** 系统动画时长缩放为 0 时视为开启简化动效 */
fun Context.isReduceMotionEnabled(): Boolean =
    try {
        // A missing setting defaults to 1.0, meaning normal motion.
        val scale = Settings.Global.getFloat(
            contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1.0f
        )
        scale == 0.0f
    } catch (_: Settings.SettingNotFoundException) {
        false
    }

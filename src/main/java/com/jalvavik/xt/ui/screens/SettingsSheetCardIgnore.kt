/*
 * No-op card callback, usable as a default pick handler.
 */
package com.jalvavik.xt.ui.screens

import com.jalvavik.xt.data.JalvaVik

// 选中 JalvaVik 时不做任何事（默认回调）
internal object SettingsSheetCardIgnore : (JalvaVik) -> Unit {
    override fun invoke(card: JalvaVik) {}
}

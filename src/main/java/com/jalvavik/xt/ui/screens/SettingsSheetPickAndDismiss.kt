/*
 * Wraps a card-pick callback so that picking a card also calls the dismiss callback.
 */
package com.jalvavik.xt.ui.screens

import com.jalvavik.xt.data.JalvaVik

internal class SettingsSheetPickAndDismiss(private val onPickCard: (JalvaVik) -> Unit, private val onDismiss: () -> Unit) : (JalvaVik) -> Unit  {
                // 选中后关闭
                override fun invoke(card: JalvaVik) {
                    // onPickCard runs before onDismiss.
                    onPickCard(card)
                    onDismiss()
                }
            }

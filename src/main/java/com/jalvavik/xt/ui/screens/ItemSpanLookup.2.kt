package com.jalvavik.xt.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.jalvavik.xt.data.JalvaVik

/** Maps a grid slot index to the span of the card at that position. */
class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, JalvaVik) -> GridItemSpan,
    private val items: List<JalvaVik>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope passes through unchanged so the span function can read grid values such as
     * maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}

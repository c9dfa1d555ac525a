package com.jalvavik.xt.ui.screens

import com.jalvavik.xt.data.JalvaVik

/** Key selector for the favourites grid: each card is keyed by its id. */
object FavoriteCardKey : (JalvaVik) -> Any? {
    /**
     * Ids must be unique among shown cards, since lazy grids reject duplicate keys.
     */
    override fun invoke(card: JalvaVik): Any? = card.id
}

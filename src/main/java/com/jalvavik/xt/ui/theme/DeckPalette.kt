/*
 * Maps a deck id string to a DeckPalette made of two pastel colors, a darker accent and a Material
 * filled icon. Lookup is an exact match against twenty known ids. Any other string, including an
 * empty or differently cased id, falls back to the shared `all` palette. Because DeckPalette is a
 * data class, palettes compare by value. A known id builds a new instance on each call, while
 * every unknown id returns the same `all` instance.
 */
package com.jalvavik.xt.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.EnergySavingsLeaf
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.House
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** 按牌组 id 取的强调色与中心图标。 */
data class DeckPalette(
    val primary: Color,
    val secondary: Color,
    val deepAccent: Color,
    val centerSymbol: ImageVector
) {
    /**
     * Callers reach both members through the type, as DeckPalette.palette(id) or DeckPalette.all,
     * with no instance. `all` is declared after `palette`, but it is set when the companion loads,
     * so it is ready before any outside call to `palette` can reach the fallback branch.
     */
    companion object {
        /**
         * Matching is case-sensitive. For example, "quiet_room" yields an inline 0xFF7B8AB8
         * primary, PeachFizz, a 0xFF475688 accent and Bedtime, while "Quiet_Room" gets `all`.
         * Icons repeat: four ids use AutoAwesome, as does the default, so the icon alone cannot
         * identify a deck. Three ids (social_battery, quiet_room, sleep_softly) use inline primary
         * colors instead of the shared constants.
         */
        fun palette(deckId: String): DeckPalette = when (deckId) {
            "today_mood" -> DeckPalette(SkyGlass, PeachFizz, Color(0xFF4D8CDB), Icons.Filled.AutoAwesome)
            "slow_growing" -> DeckPalette(MintPop, PeachFizz, Color(0xFF529452), Icons.Filled.EnergySavingsLeaf)
            "love_cooldown" -> DeckPalette(SoulPink, PeachFizz, Color(0xFFD6528C), Icons.Filled.Favorite)
            "family_distance" -> DeckPalette(PeachFizz, SoulPink, Color(0xFFB87352), Icons.Filled.House)
            "secret_reward" -> DeckPalette(SoulPink, LimeSpark, Color(0xFFC74780), Icons.Filled.Star)
            "rare_emotion" -> DeckPalette(MintPop, SoulPink, Color(0xFF2D9482), Icons.Filled.AutoAwesome)
            "survive_today" -> DeckPalette(LimeSpark, PeachFizz, Color(0xFF85A632), Icons.Filled.LocalFireDepartment)
            "soft_comfort" -> DeckPalette(PeachFizz, SoulPink, Color(0xFFE56B5C), Icons.Filled.Spa)
            "work_cooldown" -> DeckPalette(MintPop, SkyGlass, Color(0xFF2D8075), Icons.Filled.Coffee)
            "social_battery" -> DeckPalette(Color(0xFF9D94D6), SkyGlass, Color(0xFF66529E), Icons.Filled.BatteryAlert)
            "secret_menu" -> DeckPalette(LimeSpark, SkyGlass, Color(0xFF7A992E), Icons.Filled.AutoAwesome)
            "weekend_request" -> DeckPalette(PeachFizz, SkyGlass, Color(0xFFE68561), Icons.Filled.Hotel)
            "you_unlocked" -> DeckPalette(SoulPink, MintPop, Color(0xFFD14E8C), Icons.Filled.AutoAwesome)
            "quiet_room" -> DeckPalette(Color(0xFF7B8AB8), PeachFizz, Color(0xFF475688), Icons.Filled.Bedtime)
            "extra_comfort" -> DeckPalette(PeachFizz, LimeSpark, Color(0xFFE16652), Icons.Filled.Favorite)
            "share_people" -> DeckPalette(SkyGlass, SoulPink, Color(0xFF4780D1), Icons.Filled.Send)
            "sleep_softly" -> DeckPalette(Color(0xFF6B75B8), SkyGlass, Color(0xFF3D478F), Icons.Filled.NightsStay)
            "favored_once" -> DeckPalette(PeachFizz, MintPop, Color(0xFFEA7366), Icons.Filled.FavoriteBorder)
            "money_dignity" -> DeckPalette(LimeSpark, PeachFizz, Color(0xFF94802E), Icons.Filled.CreditCard)
            "overthinking_pause" -> DeckPalette(MintPop, SkyGlass, Color(0xFF389E8C), Icons.Filled.PauseCircle)
            else -> all
        }

        /** 未知牌组时使用的默认色板。 */
        val all: DeckPalette = DeckPalette(
            primary = SoulPink,
            secondary = SkyGlass,
            deepAccent = Color(0xFFC75289),
            centerSymbol = Icons.Filled.AutoAwesome
        )
    }
}

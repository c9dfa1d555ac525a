/*
 * Deck kinds, serialized as the strings "basic" and "hidden".
 */
package com.jalvavik.xt.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DeckType {
    @SerialName("basic") BASIC,
    @SerialName("hidden") HIDDEN
}

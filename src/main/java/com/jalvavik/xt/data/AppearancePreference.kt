/*
 * Converts the appearance choice to and from lowercase strings, and toRaw output round-trips
 * through fromRaw.
 */
package com.jalvavik.xt.data

/** 外观：默认跟随系统，可选亮色 / 暗色 */
enum class AppearancePreference {
    SYSTEM,
    LIGHT,
    DARK,
    ;

    fun toRaw(): String = when (this) {
        SYSTEM -> "system"
        LIGHT -> "light"
        DARK -> "dark"
    }

    companion object {
        /**
         * Null or unknown strings fall back to SYSTEM.
         */
        fun fromRaw(s: String?): AppearancePreference = when (s) {
            "system", null -> SYSTEM
            "light" -> LIGHT
            "dark" -> DARK
            else -> SYSTEM
        }
    }
}

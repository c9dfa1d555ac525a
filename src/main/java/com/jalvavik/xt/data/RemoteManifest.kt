package com.jalvavik.xt.data

import kotlinx.serialization.Serializable

/** 远端 manifest 内容 —— 描述最新 APK 与牌库路径/版本。 */
@Serializable
data class RemoteManifest(
    val apkVersionCode: Int,
    val apkVersionName: String,
    val apkUrl: String,
    val apkSizeBytes: Long = 0,
    val cardsSha256: String,
    val cardsUrl: String,
    val releaseNotes: String = ""
)

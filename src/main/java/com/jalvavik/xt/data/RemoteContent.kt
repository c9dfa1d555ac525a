/*
 * Caches card JSON bytes in the app's files directory by writing a temporary file and then moving
 * it over the final file, so readers of cardsFile normally see whole old or whole new content.
 */
package com.jalvavik.xt.data

import android.content.Context

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * 远程内容缓存工具（原子写）
 * ① 写入 tmp 文件；② 原子重命名；③ 若失败则回退（尽力）。
 */
object RemoteContent {
    private const val CARDS_FILENAME = "cards.cached.json"

    fun cardsFile(context: Context): File =
        File(context.filesDir, CARDS_FILENAME)

    @Throws(IOException::class)
    fun writeCardsAtomic(context: Context, bytes: ByteArray) {
        val finalFile = cardsFile(context)
        val tmpFile = File(context.filesDir, "$CARDS_FILENAME.tmp")

        // ① 写 tmp
        tmpFile.writeBytes(bytes)
        // ② 原子重命名：ATOMIC_MOVE + REPLACE_EXISTING
        try {
            // Any throwable from the move, including an unsupported atomic move, leads to the
            // non-atomic copy fallback.
            Files.move(
                tmpFile.toPath(),
                finalFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (_: Throwable) {
            // 兜底：直接复制并删除 tmp（非原子但尽力而为，避免崩溃）
            finalFile.writeBytes(tmpFile.readBytes())
            tmpFile.delete()
        }
    }
}

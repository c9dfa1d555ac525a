package com.jalvavik.xt.data

/**
 * 标点断行助手（纯函数，无 Compose 依赖）
 * 规则：
 * 1) “——” 视为整体，不在其中断行；
 * 2) 软断：，；、： 之后断行；
 * 3) 。！？ 之后断行，但位于末尾时不断。
 * 适用输出：用于卡面文本折行（Text 自动换行前置增强）。
 */
fun formatPoeticLines(raw: String): String {
    val soft = setOf('，', '；', '、', '：') // ②
    val end = setOf('。', '！', '？')       // ③
    val out = StringBuilder(raw.length + 16) // 预留容量，避免频繁扩容
    val chars = raw.toCharArray()
    var i = 0
    while (i < chars.size) {
        val c = chars[i]
        // ① “——” 整体处理：吃掉两个破折号为一组
        if (c == '—' && i + 1 < chars.size && chars[i + 1] == '—') {
            out.append("——")
            i += 2
            // 破折号后若仍有文本则断行
            if (i < chars.size) out.append('\n')
            continue
        }
        out.append(c)
        val isEnd = (i == chars.size - 1)
        // ② 软断：在常规标点后换行
        if (c in soft) {
            out.append('\n')
        } else if (c in end && !isEnd) {
            // ③ 句中出现的句尾标点后断行（句尾不多余）
            out.append('\n')
        }
        i++
    }
    return out.toString()
}
